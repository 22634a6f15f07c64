/*
 * Holds the repair-shop query reply: a success flag, an error message, a list of ExtendedRecord
 * shop entries and a list of NineFieldRecord entries. The numbered and named accessors share these
 * same fields.
 */
package com.pelderio.smartvideophone.ansheng.model;

import java.util.List;

/** repairshopQuery 接口返回（附近修理厂查询结果） */
public class CompositeRecord {
	private String errorMessage;
	private String success;
	private List<ExtendedRecord> extendedRecords;
	private List<NineFieldRecord> records;

	/**
	 * value1 maps to errorMessage and value2 to success, so setValue2 and setSuccess write the
	 * same field.
	 */
	public String getValue1() { return errorMessage; }
	public void setValue1(String value1) { errorMessage = value1; }
	public String getValue2() { return success; }
	public void setValue2(String value2) { success = value2; }
	/**
	 * value3 is the same list that setExtendedRecords sets. The NineFieldRecord list is reached
	 * only through getRecords and setRecords.
	 */
	public List<ExtendedRecord> getValue3() { return extendedRecords; }
	public void setValue3(List<ExtendedRecord> value3) { extendedRecords = value3; }
	public String getSuccess() { return success; }
	public void setSuccess(String success) { this.success = success; }
	public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
	public void setExtendedRecords(List<ExtendedRecord> extendedRecords) { this.extendedRecords = extendedRecords; }
	public List<NineFieldRecord> getRecords() { return records; }
	public void setRecords(List<NineFieldRecord> records) { this.records = records; }
}
