/*
 * Holds a PolicyCheck reply in ten strings behind numbered accessors: value1 is success and value2
 * the error message, value3 and value4 are the two policy numbers, and value5 to value10 hold the
 * insured name, brand model, agent code, goodCustomer, isJoinGoodCustomer and localPeccancyZize.
 */
package com.pelderio.smartvideophone.ansheng.model;

/** PolicyCheck 接口返回（保单校验结果） */
public class TenFieldRecord {
	private String success;
	private String errorMessage;
	/**
	 * voluntaryPolicyNumber and ctplPolicyNumber are kept separately, and either stays null if it
	 * was never set.
	 */
	private String voluntaryPolicyNumber;
	private String ctplPolicyNumber;
	private String insuredName;
	private String insuredBrandModel;
	private String agentCode;
	/**
	 * goodCustomer and isJoinGoodCustomer are strings, not booleans, and nothing here interprets
	 * them.
	 */
	private String goodCustomer;
	private String isJoinGoodCustomer;
	private String localPeccancyZize;

	public String getValue1() { return success; }
	public void setValue1(String value1) { success = value1; }
	public String getValue2() { return errorMessage; }
	public void setValue2(String value2) { errorMessage = value2; }
	public String getValue3() { return voluntaryPolicyNumber; }
	public void setValue3(String value3) { voluntaryPolicyNumber = value3; }
	public String getValue4() { return ctplPolicyNumber; }
	public void setValue4(String value4) { ctplPolicyNumber = value4; }
	public String getValue5() { return insuredName; }
	public void setValue5(String value5) { insuredName = value5; }
	public String getValue6() { return insuredBrandModel; }
	public void setValue6(String value6) { insuredBrandModel = value6; }
	public String getValue7() { return agentCode; }
	public void setValue7(String value7) { agentCode = value7; }
	public String getValue8() { return goodCustomer; }
	public void setValue8(String value8) { goodCustomer = value8; }
	public String getValue9() { return isJoinGoodCustomer; }
	public void setValue9(String value9) { isJoinGoodCustomer = value9; }
	public String getValue10() { return localPeccancyZize; }
	public void setValue10(String value10) { localPeccancyZize = value10; }
}
