/*
 * Carries one message for an event: title, text, image, link, a validity window kept both as date
 * and time strings and as Date values, and version or OS filters held as strings, with no parsing
 * or cross-checks between them. It can also hold a Parse object, which serves only as a fallback
 * source of the Parse object id.
 */
package com.raltalix.digivents.dto;

import com.parse.ParseObject;

import java.util.Date;

public class Messaggio {
	private long Id;
	private long IdEvento;
	/**
	 * Read timestamp; it stays null until setDataLettura is called.
	 */
	private Date DataLettura;

	

	
	/**
	 * The string and Date forms of the validity window are separate fields; setting one does not
	 * update the other, so callers must keep them consistent.
	 */
	private String DataInizioValidita;
	private String DataFineValidita;
	private Date DataOraInizioValidita;
	private Date DataOraFineValidita;
	
	private String OraInizioValidita;
	private String OraFineValidita;
	private String TempoValidita;
	
	private String Titolo;
	private String Testo;
	private String Immagine;
	private String PathRelativeImmagine;
	
	private String Versione;
	private String RangeVersione;
	private String Os;
	private String VerOs;
	
	private String url;
	private String messageObjectId;
	/**
	 * Written by setMessageProperty and read only inside getParseObjectId; there is no getter for
	 * it.
	 */
	private ParseObject messageProperty;
	private String parseObjectId;
	
	
	public long getIdEvento() {
		return IdEvento;
	}
	public void setIdEvento(long idEvento) {
		IdEvento = idEvento;
	}
	public Date getDataOraInizioValidita() {
		return DataOraInizioValidita;
	}
	public void setDataOraInizioValidita(Date dataOraInizioValidita) {
		DataOraInizioValidita = dataOraInizioValidita;
	}
	public Date getDataOraFineValidita() {
		return DataOraFineValidita;
	}
	public void setDataOraFineValidita(Date dataOraFineValidita) {
		DataOraFineValidita = dataOraFineValidita;
	}
	public String getTitolo() {
		return Titolo;
	}
	public void setTitolo(String titolo) {
		Titolo = titolo;
	}
	public String getImmagine() {
		return Immagine;
	}
	public void setImmagine(String immagine) {
		Immagine = immagine;
	}
	public String getPathRelativeImmagine() {
		return PathRelativeImmagine;
	}
	public void setPathRelativeImmagine(String pathRelativeImmagine) {
		PathRelativeImmagine = pathRelativeImmagine;
	}
	public String getVersione() {
		return Versione;
	}
	public void setVersione(String versione) {
		Versione = versione;
	}
	public String getOs() {
		return Os;
	}
	public void setOs(String os) {
		Os = os;
	}
	public String getVerOs() {
		return VerOs;
	}
	public void setVerOs(String verOs) {
		VerOs = verOs;
	}
	public String getDataInizioValidita() {
		return DataInizioValidita;
	}
	public void setDataInizioValidita(String dataInizioValidita) {
		DataInizioValidita = dataInizioValidita;
	}
	public String getOraInizioValidita() {
		return OraInizioValidita;
	}
	public void setOraInizioValidita(String oraInizioValidita) {
		OraInizioValidita = oraInizioValidita;
	}
	public String getTempoValidita() {
		return TempoValidita;
	}
	public void setTempoValidita(String tempoValidita) {
		TempoValidita = tempoValidita;
	}
	public String getDataFineValidita() {
		return DataFineValidita;
	}
	public void setDataFineValidita(String dataFineValidita) {
		DataFineValidita = dataFineValidita;
	}
	public String getOraFineValidita() {
		return OraFineValidita;
	}
	public void setOraFineValidita(String oraFineValidita) {
		OraFineValidita = oraFineValidita;
	}
	public String getRangeVersione() {
		return RangeVersione;
	}
	public void setRangeVersione(String rangeVersione) {
		RangeVersione = rangeVersione;
	}
	public long getId() {
		return Id;
	}
	public void setId(long id) {
		Id = id;
	}
	public String getTesto() {
		return Testo;
	}
	public void setTesto(String testo) {
		Testo = testo;
	}
	/**
	 * Stores the caller's Date as the read time; no current time is taken here.
	 */
	public void setDataLettura(Date now) { 
		DataLettura = now;		
	}
	public Date getDataLettura() {
		return  DataLettura;
	}
	/**
	 * An explicitly set id wins; only when it is null does this fall back to the attached
	 * ParseObject's objectId, and with neither set it returns null. Example: no explicit id plus a
	 * property whose objectId is "x" yields "x".
	 */
	public String getParseObjectId() {
		return  parseObjectId == null && messageProperty != null ? messageProperty.getObjectId() : parseObjectId;
	}
	public void setParseObjectId(String parseObjectId) {
		this.parseObjectId = parseObjectId;
	}
	/**
	 * A ParseObject set here changes what getParseObjectId returns only while no explicit id is
	 * stored.
	 */
	public void setMessageProperty(ParseObject po) {
		messageProperty = po;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getMessageObjectId() {
		return messageObjectId;
	}
	public void setMessageObjectId(String messageObjectId) {
		this.messageObjectId = messageObjectId;
	}

	
}
