/*
 * Carries one agenda entry tied to an event by IdEvento: its title, text, agenda label, start and
 * end times, type ids and the objects linked to it. Every member is a plain getter or setter with
 * no checks, so any value, null included, is stored and returned as is. Linked objects appear
 * twice, as a count plus an id string and as the oggetti list of key-value maps, and nothing here
 * keeps the two forms in step.
 */
package com.raltalix.digivents.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Appuntamento {
	private long Id;
	private long IdEvento;
	private long IdTipoIncontro;
	private String Agenda;
	private String Titolo;
	private String Testo;
	private long NumeroOggettiAssociati;
	private String IdOggettiAssociati;
	private long IdTipoOggetto;
	private Date DataOra;
	/**
	 * Starts as an empty list, so getOggetti can be added to right away; setOggetti keeps the
	 * given reference, null included, without copying it.
	 */
	private List<Map<String, Object>> oggetti = new ArrayList<Map<String, Object>>();
	/**
	 * Both flags are false until a setter changes them.
	 */
	private boolean EventoPrincipale;
	private boolean MostraOra;
	/**
	 * Independent of DataOra; no check here makes the end come after the start.
	 */
	private Date DataOraFine;
	private String Dettaglio;
	
	public long getIdEvento() {
		return IdEvento;
	}
	public void setIdEvento(long idEvento) {
		IdEvento = idEvento;
	}
	public long getIdTipoIncontro() {
		return IdTipoIncontro;
	}
	public void setIdTipoIncontro(long idTipoIncontro) {
		IdTipoIncontro = idTipoIncontro;
	}
	public Date getDataOra() {
		return DataOra;
	}
	public void setDataOra(Date dataOra) {
		DataOra = dataOra;
	}
	public String getTesto() {
		return Testo;
	}
	public void setTesto(String testo) {
		Testo = testo;
	}
	public String getTitolo() {
		return Titolo;
	}
	public void setTitolo(String titolo) {
		Titolo = titolo;
	}
	public String getAgenda() {
		return Agenda;
	}
	public void setAgenda(String agenda) {
		Agenda = agenda;
	}
	public long getNumeroOggettiAssociati() {
		return NumeroOggettiAssociati;
	}
	public void setNumeroOggettiAssociati(long numeroOggettiAssociati) {
		NumeroOggettiAssociati = numeroOggettiAssociati;
	}
	public String getIdOggettiAssociati() {
		return IdOggettiAssociati;
	}
	public void setIdOggettiAssociati(String idOggettiAssociati) {
		IdOggettiAssociati = idOggettiAssociati;
	}
	public long getIdTipoOggetto() {
		return IdTipoOggetto;
	}
	public void setIdTipoOggetto(long idTipoOggetto) {
		IdTipoOggetto = idTipoOggetto;
	}
	public long getId() {
		return Id;
	}
	public void setId(long id) {
		Id = id;
	}
	/**
	 * Returns the live list, so changes a caller makes to it are seen by this object.
	 */
	public List<Map<String, Object>> getOggetti() {
		return oggetti;
	}
	public void setOggetti(List<Map<String, Object>> oggetti) {
		this.oggetti = oggetti;
	}
	public boolean isEventoPrincipale() {
		return EventoPrincipale;
	}
	public void setEventoPrincipale(boolean eventoPrincipale) {
		EventoPrincipale = eventoPrincipale;
	}
	public boolean isMostraOra() {
		return MostraOra;
	}
	public void setMostraOra(boolean mostraOra) {
		MostraOra = mostraOra;
	}
	public Date getDataOraFine() {
		return DataOraFine;
	}
	public void setDataOraFine(Date dataOraFine) {
		DataOraFine = dataOraFine;
	}
	public String getDettaglio() {
		return Dettaglio;
	}
	public void setDettaglio(String dettaglio) {
		Dettaglio = dettaglio;
	}
}
