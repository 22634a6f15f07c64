/*
 * Carries a CaseReport result in five strings behind numbered accessors: value1 is success, value2
 * the case number, value3 the surveyor's name, value4 the cell phone and value5 the error message.
 */
package com.pelderio.smartvideophone.ansheng.model;

/** CaseReport 接口返回（报案结果） */
public class FiveFieldRecord {
	/**
	 * Stored as text; nothing in this class turns it into a boolean.
	 */
	private String success;
	private String caseNumber;
	private String surveyorName;
	private String cellPhone;
	private String errorMessage;

	public String getValue1() { return success; }
	public void setValue1(String value1) { success = value1; }
	public String getValue2() { return caseNumber; }
	public void setValue2(String value2) { caseNumber = value2; }
	public String getValue3() { return surveyorName; }
	public void setValue3(String value3) { surveyorName = value3; }
	public String getValue4() { return cellPhone; }
	public void setValue4(String value4) { cellPhone = value4; }
	public String getValue5() { return errorMessage; }
	public void setValue5(String value5) { errorMessage = value5; }
}
