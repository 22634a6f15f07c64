/*
 * Holds a place-check reply as eight strings. value1 to value8 map in order to success,
 * errorMessage, place, county, state, longitude, latitude and city. The named accessors write the
 * same fields, so each field can be set either way.
 */
package com.pelderio.smartvideophone.ansheng.model;

/** CheckPlace 接口返回（地点查询结果） */
public class EightFieldRecord {
	private String success;
	private String errorMessage;
	private String place;
	private String county;
	private String state;
	private String longitude;
	private String latitude;
	private String city;

	/**
	 * A numbered accessor and its named twin share one field; for example, setValue1 and
	 * setSuccess overwrite each other.
	 */
	public String getValue1() { return success; }
	public void setValue1(String value1) { success = value1; }
	public String getValue2() { return errorMessage; }
	public void setValue2(String value2) { errorMessage = value2; }
	public String getValue3() { return place; }
	public void setValue3(String value3) { place = value3; }
	public String getValue4() { return county; }
	public void setValue4(String value4) { county = value4; }
	public String getValue5() { return state; }
	public void setValue5(String value5) { state = value5; }
	public String getValue6() { return longitude; }
	public void setValue6(String value6) { longitude = value6; }
	public String getValue7() { return latitude; }
	public void setValue7(String value7) { latitude = value7; }
	public String getValue8() { return city; }
	public void setValue8(String value8) { city = value8; }
	public String getSuccess() { return success; }
	public void setSuccess(String success) { this.success = success; }
	public String getErrorMessage() { return errorMessage; }
	public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
	public String getPlace() { return place; }
	public void setPlace(String place) { this.place = place; }
	/**
	 * county, state and city have named setters but no named getters, so getValue4, getValue5 and
	 * getValue8 read them back.
	 */
	public void setCounty(String county) { this.county = county; }
	public void setState(String state) { this.state = state; }
	/**
	 * The coordinates are kept as strings, in the form they were received.
	 */
	public String getLongitude() { return longitude; }
	public void setLongitude(String longitude) { this.longitude = longitude; }
	public String getLatitude() { return latitude; }
	public void setLatitude(String latitude) { this.latitude = latitude; }
	public void setCity(String city) { this.city = city; }
}
