/*
 * Stores the reply in three strings behind numbered accessors: value1 is success, value2 the error
 * message and value3 the result.
 */
package com.pelderio.smartvideophone.ansheng.model;

/** 批改 / 电子保单接口返回（value3 为批单号或电子保单地址） */
public class FourFieldRecord {
	private String success;
	private String errorMessage;
	private String result;

	public String getValue1() { return success; }
	public void setValue1(String value1) { success = value1; }
	public String getValue2() { return errorMessage; }
	public void setValue2(String value2) { errorMessage = value2; }
	public String getValue3() { return result; }
	public void setValue3(String value3) { result = value3; }
}
