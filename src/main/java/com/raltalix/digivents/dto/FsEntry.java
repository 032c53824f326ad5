/*
 * Describes one node of an event's file tree: ids, type, description, several paths, a code, an
 * order number and child entries, so nodes nest through Entries. Three long constants name the
 * codes 2, 3 and 4 as PDF, DIRECTORY and VIDEO. All other members are plain accessors with no
 * checks.
 */
package com.raltalix.digivents.dto;

import java.util.ArrayList;
import java.util.List;

public class FsEntry {
	public static final long PDF = 2;
	public static final long DIRECTORY = 3;
	public static final long VIDEO = 4;
	
	private long Id;
	private long IdTipo;
	private long IdEvento;
	private String Descrizione;
	private String PathCompleto;
	private String Tipo;
	private String Path;
	private String Codice;
	private String PathFisico;
	private String MsgCartellaVuota;
	/**
	 * Starts empty, so a node with no children returns an empty list rather than null until
	 * setEntries stores a different reference, which it keeps without copying.
	 */
	private List<FsEntry> Entries = new ArrayList<FsEntry>();
	/**
	 * A plain number; nothing here sorts Entries by it.
	 */
	private long Ordine;

	public long getId() {
		return Id;
	}
	public void setId(long id) {
		Id = id;
	}
	public long getIdTipo() {
		return IdTipo;
	}
	public void setIdTipo(long idTipo) {
		IdTipo = idTipo;
	}
	public long getIdEvento() {
		return IdEvento;
	}
	public void setIdEvento(long idEvento) {
		IdEvento = idEvento;
	}
	public String getDescrizione() {
		return Descrizione;
	}
	public void setDescrizione(String descrizione) {
		Descrizione = descrizione;
	}
	public String getPathCompleto() {
		return PathCompleto;
	}
	public void setPathCompleto(String pathCompleto) {
		PathCompleto = pathCompleto;
	}
	public String getTipo() {
		return Tipo;
	}
	public void setTipo(String tipo) {
		Tipo = tipo;
	}
	public String getPath() {
		return Path;
	}
	public void setPath(String path) {
		Path = path;
	}
	
	public String getCodice() {
		return Codice;
	}
	public void setCodice(String codice) {
		Codice = codice;
	}
	/**
	 * Returns the live child list, so additions made by callers change this node's subtree.
	 */
	public List<FsEntry> getEntries() {
		return Entries;
	}
	public void setEntries(List<FsEntry> entries) {
		Entries = entries;
	}
	public long getOrdine() {
		return Ordine;
	}
	public void setOrdine(long ordine) {
		Ordine = ordine;
	}
	public String getPathFisico() {
		return PathFisico;
	}
	public void setPathFisico(String pathFisico) {
		PathFisico = pathFisico;
	}
	public String getMsgCartellaVuota() {
		return MsgCartellaVuota;
	}
	public void setMsgCartellaVuota(String msgCartellaVuota) {
		MsgCartellaVuota = msgCartellaVuota;
	}
}
