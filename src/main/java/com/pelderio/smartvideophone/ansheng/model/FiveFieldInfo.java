/*
 * Holds the five string fields of an IsEvaluate reply behind numbered accessors only: value1 to
 * value5 read and write serviceAttitude, qualityOfService, experience, additionalFeedBack and
 * isEvaluate, in that order.
 */
package com.pelderio.smartvideophone.ansheng.model;

/** IsEvaluate 接口返回（服务评价内容） */
public class FiveFieldInfo {
	private String serviceAttitude;
	private String qualityOfService;
	private String experience;
	private String additionalFeedBack;
	/**
	 * Kept as a String like the other fields; nothing here turns it into a flag.
	 */
	private String isEvaluate;

	public String getValue1() { return serviceAttitude; }
	public void setValue1(String value1) { serviceAttitude = value1; }
	public String getValue2() { return qualityOfService; }
	public void setValue2(String value2) { qualityOfService = value2; }
	public String getValue3() { return experience; }
	public void setValue3(String value3) { experience = value3; }
	public String getValue4() { return additionalFeedBack; }
	public void setValue4(String value4) { additionalFeedBack = value4; }
	public String getValue5() { return isEvaluate; }
	public void setValue5(String value5) { isEvaluate = value5; }
}
