/*
 * Describes one case in a case list by six strings behind numbered accessors: value1 is the case
 * number, value2 the place, value3 the time, value4 the status, value5 the plate number and value6
 * the type.
 */
package com.pelderio.smartvideophone.ansheng.model;

/** 案件列表中的一条案件 */
public class SixFieldRecord {
	private String caseNo;
	private String place;
	/**
	 * Time and status are free text; nothing here parses or orders them.
	 */
	private String time;
	private String status;
	private String plateNo;
	private String type;

	public String getValue1() { return caseNo; }
	public void setValue1(String value1) { caseNo = value1; }
	public String getValue2() { return place; }
	public void setValue2(String value2) { place = value2; }
	public String getValue3() { return time; }
	public void setValue3(String value3) { time = value3; }
	public String getValue4() { return status; }
	public void setValue4(String value4) { status = value4; }
	public String getValue5() { return plateNo; }
	public void setValue5(String value5) { plateNo = value5; }
	public String getValue6() { return type; }
	public void setValue6(String value6) { type = value6; }
}
