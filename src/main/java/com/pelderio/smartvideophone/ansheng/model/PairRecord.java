/*
 * Holds an Evaluate reply as two strings: value1 is the error message and value2 the success flag,
 * named succeed.
 */
package com.pelderio.smartvideophone.ansheng.model;

/** Evaluate 接口返回（提交评价结果） */
public class PairRecord {
	private String errorMessage;
	private String succeed;

	public String getValue1() { return errorMessage; }
	public void setValue1(String value1) { errorMessage = value1; }
	public String getValue2() { return succeed; }
	public void setValue2(String value2) { succeed = value2; }
}
