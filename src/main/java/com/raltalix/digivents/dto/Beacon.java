/*
 * Describes a beacon set up for an event: its Uuid, Major and Minor identifiers, proximity,
 * message, link, state flag and validity window. Apart from plain accessors, getPreferenceSaveTag
 * builds an underscore-separated key from the id, major, minor and validity times, so a beacon
 * whose window changes gets a different key.
 */
package com.raltalix.digivents.dto;

import com.raltalix.digivents.Utility;

import java.util.Date;

public class Beacon {
	private long Id;
	private String Titolo;
	private long IdEvento;
	private String Nome;
	private String Url;
	private long Proximity;
	private String Uuid;
	private long Major;
	private long Minor;
	private boolean Stato;
	private Date ValidoDal;
	private Date ValidoAl;
	private String Messaggio;
	private long TmstInsOrd;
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
	public String getUrl() {
		return Url;
	}
	public void setUrl(String url) {
		Url = url;
	}
	public long getProximity() {
		return Proximity;
	}
	public void setProximity(long proximity) {
		Proximity = proximity;
	}
	public String getUuid() {
		return Uuid;
	}
	public void setUuid(String uuid) {
		Uuid = uuid;
	}
	public long getMajor() {
		return Major;
	}
	public void setMajor(long major) {
		Major = major;
	}
	public long getMinor() {
		return Minor;
	}
	public void setMinor(long minor) {
		Minor = minor;
	}
	public boolean isStato() {
		return Stato;
	}
	public void setStato(boolean stato) {
		Stato = stato;
	}
	public Date getValidoDal() {
		return ValidoDal;
	}
	public void setValidoDal(Date validoDal) {
		ValidoDal = validoDal;
	}
	public Date getValidoAl() {
		return ValidoAl;
	}
	public void setValidoAl(Date validoAl) {
		ValidoAl = validoAl;
	}
	public String getMessaggio() {
		return Messaggio;
	}
	public void setMessaggio(String messaggio) {
		Messaggio = messaggio;
	}
	public String getTitolo() {
		return Titolo;
	}
	public void setTitolo(String titolo) {
		Titolo = titolo;
	}
	public long getId() {
		return Id;
	}
	public void setId(long id) {
		Id = id;
	}
	public long getTmstInsOrd() {
		return TmstInsOrd;
	}
	public void setTmstInsOrd(long tmstInsOrd) {
		TmstInsOrd = tmstInsOrd;
	}
	
	/*
	 * chiave univoca salvata nelle preferences
	 */
	public String getPreferenceSaveTag(){
		// The validity times go into the key only when the value Utility.dammiAnno gives for
		// ValidoAl is above 2000; otherwise both time parts stay 0.
		long anno = Utility.dammiAnno(this.ValidoAl);
		long startms = 0L;
		long stopms = 0L;
		if(anno > 2000){
			// ValidoDal is read only on this branch and must be non-null whenever ValidoAl passes
			// the test.
			startms = this.ValidoDal.getTime(); 
			stopms = this.ValidoAl.getTime();
		}
		
		// Example: Id 7, Major 100, Minor 2 with no times taken gives "_7_100_2_0_0_". Changing
		// the field order or separators changes every key built before.
		return "_" + this.Id + "_" + this.Major + "_" + this.Minor + "_" + startms + "_" + stopms + "_";
	}
}
