/*
 * One repair shop row in a GroupWithItems list, held as nine strings with named accessors.
 */
package com.pelderio.smartvideophone.ansheng.model;

/** 修理厂列表中的一行 */
public class NineFieldRecord {
	private String name;
	private String address;
	/**
	 * Latitude and longitude are strings, so anyone plotting the shop has to parse them and handle
	 * a null or malformed value.
	 */
	private String latitude;
	private String longitude;
	/**
	 * A String identifier with no uniqueness check in this class.
	 */
	private String id;
	/**
	 * Distance is text as delivered, so it is not sorted or compared numerically here.
	 */
	private String distance;
	private String county;
	private String city;
	private String state;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public String getLatitude() { return latitude; }
	public void setLatitude(String latitude) { this.latitude = latitude; }
	public String getLongitude() { return longitude; }
	public void setLongitude(String longitude) { this.longitude = longitude; }
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getDistance() { return distance; }
	public void setDistance(String distance) { this.distance = distance; }
	public void setCounty(String county) { this.county = county; }
	public void setCity(String city) { this.city = city; }
	public void setState(String state) { this.state = state; }
}
