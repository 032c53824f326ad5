/*
 * An id and text pair that Android can flatten into a Parcel and rebuild; writeToParcel is the
 * write side, the private Parcel constructor and CREATOR the read side.
 */
package com.raltalix.digivents.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One choice of a pick list: an id and the text shown for it. Parcelable, so a list of them can go
 * to the list screen in an Intent and the chosen one can come back.
 */
public class ListItem implements Parcelable {
	private String id;
	private String value;

	public ListItem() {
		super();
	}

	/**
	 * Reads in the order writeToParcel writes, so a new field must go into both at the same place.
	 */
	private ListItem(Parcel in) {
		id = in.readString();
		value = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same order as ListItem(Parcel).
		dest.writeString(id);
		dest.writeString(value);
	}

	/**
	 * Android finds this static field by name to rebuild items and arrays of them.
	 */
	public static final Parcelable.Creator<ListItem> CREATOR = new Parcelable.Creator<ListItem>() {
		public ListItem createFromParcel(Parcel in) {
			return new ListItem(in);
		}

		public ListItem[] newArray(int size) {
			return new ListItem[size];
		}
	};

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
