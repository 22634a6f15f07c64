/*
 * One row of a policy picker, either a policy state header or a policy. It is fixed at
 * construction because it has no setters.
 */
package com.pelderio.smartvideophone.ansheng.model;

/** 保单选择列表中的一行（保单状态标题行或保单行） */
public class PolicyItem {
	private String type;
	private String date;
	private String number;
	private String title;
	private boolean selectionRequired;

	public PolicyItem(String type, String date, String number, String title, boolean selectionRequired) {
		this.type = type;
		this.date = date;
		this.number = number;
		this.title = title;
		this.selectionRequired = selectionRequired;
	}

	public String getType() { return type; }
	public String getDate() { return date; }
	public String getNumber() { return number; }
	public String getTitle() { return title; }
	public boolean isSelectionRequired() { return selectionRequired; }
	/**
	 * getValue3 and getPolicyNo are further names for getNumber, and all three return the same
	 * field.
	 */
	public String getValue3() { return number; }
	public String getPolicyNo() { return number; }
}
