package com.garvezo.pushnotifications.dto;

/**
 * A chat message between two users; only passed through PushProvider so far.
 */
public class ChatMessage {
}
