/*
 * An immutable value that the provider stores and returns for chat. It has no setters, so marking
 * one as read means replacing it with a copy whose read flag is true. Gson stores it by field
 * name, so renaming a field leaves stored data unread.
 */
package com.garvezo.pushnotifications.dto;

import java.util.Date;

/**
 * A chat message between two users, kept by the provider: who sent it to whom, its text, when it
 * was sent or arrived, and whether it was read (a sent message counts as read).
 */
public class ChatMessage {
	private long id;
	private long idSender;
	private long idRecipient;
	private String text;
	private Date date;
	private boolean read;

	public ChatMessage(long id, long idSender, long idRecipient, String text, Date date, boolean read) {
		this.id = id;
		this.idSender = idSender;
		this.idRecipient = idRecipient;
		this.text = text;
		this.date = date;
		this.read = read;
	}

	public long getId() {
		return id;
	}

	public long getIdSender() {
		return idSender;
	}

	public long getIdRecipient() {
		return idRecipient;
	}

	public String getText() {
		return text;
	}

	public Date getDate() {
		return date;
	}

	public boolean isRead() {
		return read;
	}
}
