/*
 * Links an event user to an agenda entry with a type id and a note. Every field has @Expose, so a
 * Gson instance built to require that annotation still writes and reads all four.
 */
package com.raltalix.digivents.dto;

import com.google.gson.annotations.Expose;

public class EvtUserAgenda {
	@Expose
	private long idEvtUser;
	@Expose
	private long idAgenda;
	@Expose
	private long idTipoMyAgenda;
	@Expose
	private String note;
	
	public long getIdEvtUser() {
		return idEvtUser;
	}
	public void setIdEvtUser(long idEvtUser) {
		this.idEvtUser = idEvtUser;
	}
	public long getIdAgenda() {
		return idAgenda;
	}
	public void setIdAgenda(long idAgenda) {
		this.idAgenda = idAgenda;
	}
	public long getIdTipoMyAgenda() {
		return idTipoMyAgenda;
	}
	public void setIdTipoMyAgenda(long idTipoMyAgenda) {
		this.idTipoMyAgenda = idTipoMyAgenda;
	}
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}

}
