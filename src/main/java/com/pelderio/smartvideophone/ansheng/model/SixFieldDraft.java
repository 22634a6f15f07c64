/*
 * One address from a QueryAddressList reply. value1 reads and writes the address, and value2 to
 * value6 set county, state, longitude, latitude and city, in that order.
 */
package com.pelderio.smartvideophone.ansheng.model;

/** QueryAddressList 返回的一条地址 */
public class SixFieldDraft {
	private String address;
	private String county;
	private String state;
	private String longitude;
	private String latitude;
	private String city;

	public String getValue1() { return address; }
	public void setValue1(String value1) { address = value1; }
	public void setValue2(String value2) { county = value2; }
	public void setValue3(String value3) { state = value3; }
	public void setValue4(String value4) { longitude = value4; }
	public void setValue5(String value5) { latitude = value5; }
	public void setValue6(String value6) { city = value6; }
}
