/*
 * Holds a branch query reply: value1 is success, value2 the error message, value3 a single
 * SevenFieldRecord and value4 a list of them.
 */
package com.pelderio.smartvideophone.ansheng.model;

import java.util.List;

/** 服务网点查询接口返回 */
public class UnitCollection {
	private String success;
	private String errorMessage;
	/**
	 * The single record and the list are separate fields, so setting one leaves the other
	 * untouched.
	 */
	private SevenFieldRecord record;
	private List<SevenFieldRecord> records;

	public String getValue1() { return success; }
	public void setValue1(String value1) { success = value1; }
	public String getValue2() { return errorMessage; }
	public void setValue2(String value2) { errorMessage = value2; }
	public SevenFieldRecord getValue3() { return record; }
	public void setValue3(SevenFieldRecord value3) { record = value3; }
	public List<SevenFieldRecord> getValue4() { return records; }
	public void setValue4(List<SevenFieldRecord> value4) { records = value4; }
}
