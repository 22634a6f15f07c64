/*
 * Wraps a Groomrepair reply as a success string, an error message and a list of NineFieldRecord
 * shops, one per row.
 */
package com.pelderio.smartvideophone.ansheng.model;

import java.util.List;

/** Groomrepair 接口返回（推荐修理厂列表） */
public class GroupWithItems {
	private String success;
	private String errorMessage;
	/**
	 * Kept by reference as passed to setRecords, and null until that call.
	 */
	private List<NineFieldRecord> records;

	public String getSuccess() { return success; }
	public void setSuccess(String success) { this.success = success; }
	public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
	public List<NineFieldRecord> getRecords() { return records; }
	public void setRecords(List<NineFieldRecord> records) { this.records = records; }
}
