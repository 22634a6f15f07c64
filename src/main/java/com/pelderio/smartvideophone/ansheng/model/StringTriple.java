/*
 * One vehicle in a video survey: value1 is the car type, value2 the plate and value3 the label
 * shown for it.
 */
package com.pelderio.smartvideophone.ansheng.model;

/** 视频查勘中的一辆车（车辆类型、车牌、显示名） */
public class StringTriple {
	private String carType;
	private String plate;
	private String label;

	public String getValue1() { return carType; }
	public void setValue1(String value1) { carType = value1; }
	public String getValue2() { return plate; }
	public void setValue2(String value2) { plate = value2; }
	public String getValue3() { return label; }
	public void setValue3(String value3) { label = value3; }
}
