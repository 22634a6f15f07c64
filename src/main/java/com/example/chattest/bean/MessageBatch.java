package com.example.chattest.bean;

import java.util.ArrayList;
import java.util.List;

/** The messages sent or received together in one chat frame. */
public class MessageBatch {
	/**
	 * Starts empty and must stay mutable, because decode and dispatch work on this list directly.
	 */
	private List<ChatMessage> messages = new ArrayList<ChatMessage>();

	public List<ChatMessage> getMessages() {
		return messages;
	}

	public void setMessages(List<ChatMessage> messages) {
		this.messages = messages;
	}
}
