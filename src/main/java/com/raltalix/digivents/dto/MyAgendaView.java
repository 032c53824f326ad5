/*
 * Describes one entry of a user's personal agenda, tied to an object by IdObject and tagged with a
 * kind code. Start and end are kept both as Dates and as time strings, plus two
 * insertion-timestamp strings.
 */
package com.raltalix.digivents.dto;

import java.util.Date;

public class MyAgendaView {
	/**
	 * Codes meant for TypeMyAgenda: 1 for an agenda item, 2 for a booking.
	 */
	public static final long TYPE_AGENDA = 1;
	public static final long TYPE_BOOKING = 2;	
	private Date StartDate;
	private Date EndDate;
	private long IdObject;
	private long IdUtente;
	private long TypeMyAgenda;
	private String Note;
	private String StartTime;
	private String EndTime;
	/**
	 * Both timestamp fields are plain strings stored as given, with no parsing.
	 */
	private String TmstInsOrd;
	private String TmstInsToString;
	
	public Date getStartDate() {
		return StartDate;
	}
	public void setStartDate(Date startDate) {
		StartDate = startDate;
	}
	public Date getEndDate() {
		return EndDate;
	}
	public void setEndDate(Date endDate) {
		EndDate = endDate;
	}
	public long getIdUtente() {
		return IdUtente;
	}
	public void setIdUtente(long idUtente) {
		IdUtente = idUtente;
	}
	public long getIdObject() {
		return IdObject;
	}
	public void setIdObject(long idObject) {
		IdObject = idObject;
	}
	public long getTypeMyAgenda() {
		return TypeMyAgenda;
	}
	/**
	 * Accepts any long; nothing here limits it to TYPE_AGENDA or TYPE_BOOKING.
	 */
	public void setTypeMyAgenda(long typeMyAgenda) {
		TypeMyAgenda = typeMyAgenda;
	}
	public String getNote() {
		return Note;
	}
	public void setNote(String note) {
		Note = note;
	}
	public String getStartTime() {
		return StartTime;
	}
	public void setStartTime(String startTime) {
		StartTime = startTime;
	}
	public String getEndTime() {
		return EndTime;
	}
	public void setEndTime(String endTime) {
		EndTime = endTime;
	}
	public String getTmstInsOrd() {
		return TmstInsOrd;
	}
	public void setTmstInsOrd(String tmstInsOrd) {
		TmstInsOrd = tmstInsOrd;
	}
	public String getTmstInsToString() {
		return TmstInsToString;
	}
	public void setTmstInsToString(String tmstInsToString) {
		TmstInsToString = tmstInsToString;
	}
	
}
