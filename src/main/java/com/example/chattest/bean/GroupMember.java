/*
 * Holds one member's name, serialized along with its GroupInfo.
 */
package com.example.chattest.bean;

import java.io.Serializable;

public class GroupMember implements Serializable {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
