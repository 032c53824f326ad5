/*
 * Holds one check-in session of an event: its name, whether a badge is printed, a status flag, a
 * location string, a validity range and the beacon values tied to the session (UUID, major, minor,
 * proximity). The accessors are plain and do no validation.
 */
package com.raltalix.digivents.dto;

import java.util.Date;

public class SessioneCheckin {
	private long Id;
	private long IdEvento;
	private String Nome;
	private boolean StampaBadge;
	private String BeaconsUuid;
	/**
	 * Major, minor and proximity are stored as int and accepted as given; no range is enforced
	 * here.
	 */
	private int BeaconsMajor;
	private int BeaconsMinor;
	private int BeaconsProximity;
	/**
	 * Boolean status flag, false by default until set.
	 */
	private boolean Stato;
	private String Location;
	
	/**
	 * ValidoDal and ValidoAl are set separately; nothing checks that the start precedes the end or
	 * that either is non-null.
	 */
	private Date ValidoDal;
	private Date ValidoAl;
	
	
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
	public boolean isStampaBadge() {
		return StampaBadge;
	}
	public void setStampaBadge(boolean stampaBadge) {
		StampaBadge = stampaBadge;
	}
	public String getBeaconsUuid() {
		return BeaconsUuid;
	}
	public void setBeaconsUuid(String beaconsUuid) {
		BeaconsUuid = beaconsUuid;
	}
	public int getBeaconsMajor() {
		return BeaconsMajor;
	}
	public void setBeaconsMajor(int beaconsMajor) {
		BeaconsMajor = beaconsMajor;
	}
	public int getBeaconsMinor() {
		return BeaconsMinor;
	}
	public void setBeaconsMinor(int beaconsMinor) {
		BeaconsMinor = beaconsMinor;
	}
	public long getId() {
		return Id;
	}
	public void setId(long id) {
		Id = id;
	}
	public int getBeaconsProximity() {
		return BeaconsProximity;
	}
	public void setBeaconsProximity(int beaconsProximity) {
		BeaconsProximity = beaconsProximity;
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
	public String getLocation() {
		return Location;
	}
	public void setLocation(String location) {
		Location = location;
	}

}
