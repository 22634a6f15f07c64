package com.example.chattest.bean;

import java.io.Serializable;

/**
 * One chat message of a group: text, audio or picture. side 1 is the user's own message (right),
 * 0 a received one (left). For media, title is the server's file name and path the local file
 * (empty until downloaded).
 */
public class ChatMessage implements Serializable {
	/**
	 * The database row id, set by insertMessage. It is 0 until the message is stored, and -1 if
	 * the insert failed.
	 */
	private int id;
	/**
	 * "text", "audio" or "pic". ChatMessageAdapter renders any other value as an empty row.
	 */
	private String type;
	private String channel;
	private int groupId;
	private String targetId;
	private String content;
	private String title;
	private String path;
	private int side;
	/**
	 * In seconds. It is written to the XML and the database, but chat rows compute the shown
	 * duration from the file size instead.
	 */
	private float duration;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getSide() {
		return side;
	}

	public void setSide(int side) {
		this.side = side;
	}

	public float getDuration() {
		return duration;
	}

	public void setDuration(float duration) {
		this.duration = duration;
	}
}
