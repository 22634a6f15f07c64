/*
 * Describes one service branch in seven strings behind numbered accessors: value1 is the name,
 * value2 the address, value3 the service content, value4 the work time and value5 the telephone.
 */
package com.pelderio.smartvideophone.ansheng.model;

/** 服务网点信息 */
public class SevenFieldRecord {
	private String branchName;
	private String branchAddress;
	private String serviceContent;
	private String workTime;
	private String telephone;
	/**
	 * The numbering puts longitude before latitude, value6 then value7, which is the reverse of
	 * the field order in NineFieldRecord.
	 */
	private String longitude;
	private String latitude;

	public String getValue1() { return branchName; }
	public void setValue1(String value1) { branchName = value1; }
	public String getValue2() { return branchAddress; }
	public void setValue2(String value2) { branchAddress = value2; }
	public String getValue3() { return serviceContent; }
	public void setValue3(String value3) { serviceContent = value3; }
	public String getValue4() { return workTime; }
	public void setValue4(String value4) { workTime = value4; }
	public String getValue5() { return telephone; }
	public void setValue5(String value5) { telephone = value5; }
	public String getValue6() { return longitude; }
	public void setValue6(String value6) { longitude = value6; }
	public String getValue7() { return latitude; }
	public void setValue7(String value7) { latitude = value7; }
}
