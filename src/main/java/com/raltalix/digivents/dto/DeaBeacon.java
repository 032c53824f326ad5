/*
 * Android Parcelable holding one detected beacon's udid, major, minor and proximity, so it can
 * travel inside Intents or Bundles. The setter lowercases the udid and the getter lowercases it
 * again, so callers always read it in lowercase.
 */
package com.raltalix.digivents.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class DeaBeacon implements Parcelable {
	private String udid;
	private int major;
	private int minor;
	private int proximity;
	
	public DeaBeacon(){
		super();
	}
	
	@Override
	public int describeContents() {		
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order is udid, major, minor, proximity; the Parcel constructor reads in this same
		// order, so both must change together.
		dest.writeString(udid);
		dest.writeInt(major);
		dest.writeInt(minor);
		dest.writeInt(proximity);
	}
	
	/**
	 * The platform looks up this static CREATOR to rebuild instances through the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public DeaBeacon createFromParcel(Parcel in) {
            return new DeaBeacon(in);
        }

        public DeaBeacon[] newArray(int size) {
            return new DeaBeacon[size];
        }
    };
    
    public DeaBeacon(Parcel in) {
    	// Stored as read, without lowercasing; getUdid lowercases it on the way out.
    	udid = in.readString();
    	major = in.readInt();
    	minor = in.readInt();
        proximity = in.readInt();
    }
    
	public String getUdid() {
		//sempre lowercase
		return (udid == null)? udid: udid.toLowerCase();
	}
	public void setUdid(String udid) {
		//sempre lowercase
		if (udid == null){
			this.udid = udid;
		} else {
			this.udid = udid.toLowerCase();
		}		
	}
	
	public int getMajor() {
		return major;
	}
	public void setMajor(int major) {
		this.major = major;
	}
	public int getMinor() {
		return minor;
	}
	public void setMinor(int minor) {
		this.minor = minor;
	}
	
	public int getProximity() {
		return proximity;
	}

	public void setProximity(int proximity) {
		this.proximity = proximity;
	}

	@Override
	public String toString() {
		if (udid != null){
			return "DeaBeacon [udid=" + udid.toLowerCase() + ", major=" + major + ", minor=" + minor + "]";
		} else {
			return "DeaBeacon [udid=" + udid + ", major=" + major + ", minor=" + minor + "]";
		}
		
	}
	
	

	
}
