/*
 * Links an event user id to a session id, with a Date and an int session type, as a check-in
 * record. Accessors only; nothing is validated, and Data may be null.
 */
package com.raltalix.digivents.dto;

import java.util.Date;

public class CheckinMovimento {
	private long Id;
	private long IdEvtUser;
	private long IdSessione;
	private Date Data;
	private int IdTipoSessione;
	
	public long getIdEvtUser() {
		return IdEvtUser;
	}
	public void setIdEvtUser(long idEvtUser) {
		IdEvtUser = idEvtUser;
	}
	public long getIdSessione() {
		return IdSessione;
	}
	public void setIdSessione(long idSessione) {
		IdSessione = idSessione;
	}
	public Date getData() {
		return Data;
	}
	public void setData(Date data) {
		Data = data;
	}
	public int getIdTipoSessione() {
		return IdTipoSessione;
	}
	public void setIdTipoSessione(int idTipoSessione) {
		IdTipoSessione = idTipoSessione;
	}
	public long getId() {
		return Id;
	}
	public void setId(long id) {	
		Id = id;
	}
}
