/*
 * One policy in an OptionListHolder group: value1 is the validity period, value2 the policy number
 * and value3 the policy type, all as text.
 */
package com.pelderio.smartvideophone.ansheng.model;

/** 保单列表中的一张保单 */
public class TripleRecord {
	private String validityPeriod;
	private String policyNumber;
	private String policyType;

	public String getValue1() { return validityPeriod; }
	public void setValue1(String value1) { validityPeriod = value1; }
	public String getValue2() { return policyNumber; }
	public void setValue2(String value2) { policyNumber = value2; }
	public String getValue3() { return policyType; }
	public void setValue3(String value3) { policyType = value3; }
}
