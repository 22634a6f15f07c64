package com.example.chattest.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A case's chat group as the server describes it: its number, its name (the case number) and
 * its members.
 */
public class GroupInfo implements Serializable {
	private int groupNum;
	private String groupName;
	/**
	 * A string flag. dispatch sets "true" for a group the server created. ChatDatabase does not
	 * store it.
	 */
	private String succeed;
	/**
	 * Never null by default. dispatch adds members to this list directly.
	 */
	private List<GroupMember> members = new ArrayList<GroupMember>();

	public int getGroupNum() {
		return groupNum;
	}

	public void setGroupNum(int groupNum) {
		this.groupNum = groupNum;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getSucceed() {
		return succeed;
	}

	public void setSucceed(String succeed) {
		this.succeed = succeed;
	}

	public List<GroupMember> getMembers() {
		return members;
	}

	public void setMembers(List<GroupMember> members) {
		this.members = members;
	}
}
