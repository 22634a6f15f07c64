/*
 * Holds one display row of a repair shop or place list. Name, address and distance each have two
 * setters, a numbered one and a named one, that write the same field, while reads go only through
 * value1 to value3.
 */
package com.pelderio.smartvideophone.ansheng.model;

/** 修理厂/地点列表的显示行（名称、地址、距离） */
public class FlaggedTriple {
	private String name;
	private String address;
	private String distance;

	public String getValue1() { return name; }
	public void setValue1(String value1) { name = value1; }
	public String getValue2() { return address; }
	public void setValue2(String value2) { address = value2; }
	public String getValue3() { return distance; }
	public void setValue3(String value3) { distance = value3; }
	public void setName(String name) { this.name = name; }
	public void setAddress(String address) { this.address = address; }
	public void setDistance(String distance) { this.distance = distance; }
}
