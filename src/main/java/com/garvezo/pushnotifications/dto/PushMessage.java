/*
 * A value the provider stores for a push message. readOn is its only mutable field, and isRead is
 * derived from it, so setting readOn back to null makes the message unread again. Gson stores it
 * field by field.
 */
package com.garvezo.pushnotifications.dto;

import java.util.Date;

/**
 * A push message kept by the provider: subject and text (may hold HTML), when it was sent and
 * when it was read (null while unread).
 */
public class PushMessage {
	private long id;
	private String subject;
	private String text;
	private Date createdAt;
	private Date readOn;

	public PushMessage(long id, String subject, String text, Date createdAt, Date readOn) {
		this.id = id;
		this.subject = subject;
		this.text = text;
		this.createdAt = createdAt;
		this.readOn = readOn;
	}

	public long getId() {
		return id;
	}

	public String getSubject() {
		return subject;
	}

	public String getText() {
		return text;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public Date getReadOn() {
		return readOn;
	}

	public void setReadOn(Date readOn) {
		this.readOn = readOn;
	}

	public boolean isRead() {
		return readOn != null;
	}
}
