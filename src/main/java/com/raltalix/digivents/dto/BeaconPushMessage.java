/*
 * Filled through the setters and addChannel, then sent as JSON where each field name is its key,
 * so beacon_ID keeps its underscore.
 */
package com.raltalix.digivents.dto;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of DigiventsApiService.sendPush: a push to the given channels, raised by a beacon.
 */
public class BeaconPushMessage {
	/**
	 * Starts empty and only grows; addChannel keeps duplicates and their order.
	 */
	@Expose
	private List<String> channels = new ArrayList<String>();
	@Expose
	private String subject;
	@Expose
	private String text;
	@Expose
	private long beacon_ID;

	public void addChannel(String channel) {
		channels.add(channel);
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setBeacon_ID(long beacon_ID) {
		this.beacon_ID = beacon_ID;
	}
}
