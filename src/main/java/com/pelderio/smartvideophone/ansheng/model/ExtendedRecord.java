/*
 * One repair-shop entry made of ten strings. value1 to value5 map in order to contactPhone, name,
 * latitude, longitude and address, and each of these also has a named setter.
 */
package com.pelderio.smartvideophone.ansheng.model;

/** repairshopQuery 接口返回的修理厂记录 */
public class ExtendedRecord {
	private String contactPhone;
	private String name;
	private String latitude;
	private String longitude;
	private String address;
	private String id;
	private String county;
	private String city;
	private String state;
	private String distance;

	public String getValue1() { return contactPhone; }
	public void setValue1(String value1) { contactPhone = value1; }
	public String getValue2() { return name; }
	public void setValue2(String value2) { name = value2; }
	public String getValue3() { return latitude; }
	public void setValue3(String value3) { latitude = value3; }
	public String getValue4() { return longitude; }
	public void setValue4(String value4) { longitude = value4; }
	public String getValue5() { return address; }
	public void setValue5(String value5) { address = value5; }
	public void setContactPhone(String contactPhone) { this.contactPhone = contactPhone; }
	public void setName(String name) { this.name = name; }
	public void setLatitude(String latitude) { this.latitude = latitude; }
	public void setLongitude(String longitude) { this.longitude = longitude; }
	public void setAddress(String address) { this.address = address; }
	/**
	 * id, county, city, state and distance have setters only; in this class no getter returns
	 * them.
	 */
	public void setId(String id) { this.id = id; }
	public void setCounty(String county) { this.county = county; }
	public void setCity(String city) { this.city = city; }
	public void setState(String state) { this.state = state; }
	/**
	 * distance is kept as the text that was set, with no unit or number type attached.
	 */
	public void setDistance(String distance) { this.distance = distance; }
}
