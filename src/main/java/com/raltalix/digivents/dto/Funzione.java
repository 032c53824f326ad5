/*
 * Holds one function entry of an event, with its name, image, type, order and the list of object
 * types grouped under it; the accessors are plain and do no checks.
 */
package com.raltalix.digivents.dto;

import java.util.ArrayList;
import java.util.List;

public class Funzione {
	private long Id;
	private long IdEvento;
	private String Immagine;
	private String Nome;
	private long Ordine;
	private String Tipo;
	
	/**
	 * Starts as an empty list, so the getter returns non-null until a caller sets null; the getter
	 * hands back this same list, so changes made through it alter this object.
	 */
	private List<TipoOggetto> TipiOggetto = new ArrayList<TipoOggetto>();
	public long getIdEvento() {
		return IdEvento;
	}
	public void setIdEvento(long idEvento) {
		IdEvento = idEvento;
	}
	public String getNome() {
		return Nome;
	}
	public void setNome(String nome) {
		Nome = nome;
	}
	public String getImmagine() {
		return Immagine;
	}
	public void setImmagine(String immagine) {
		Immagine = immagine;
	}
	public long getId() {
		return Id;
	}
	public void setId(long id) {
		Id = id;
	}
	public List<TipoOggetto> getTipiOggetto() {
		return TipiOggetto;
	}
	public void setTipiOggetto(List<TipoOggetto> tipiOggetto) {
		TipiOggetto = tipiOggetto;
	}
	public String getTipo() {
		return Tipo;
	}
	public void setTipo(String tipo) {
		Tipo = tipo;
	}
	public long getOrdine() {
		return Ordine;
	}
	public void setOrdine(long ordine) {
		Ordine = ordine;
	}
}
