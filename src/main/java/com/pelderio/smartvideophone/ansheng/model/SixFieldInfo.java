/*
 * Holds a vehicle licence OCR reply in six strings. Each field is reachable through two accessor
 * pairs, a numbered one and a named one, that write the same field.
 */
package com.pelderio.smartvideophone.ansheng.model;

/** 行驶证 OCR 接口返回 */
public class SixFieldInfo {
	/**
	 * value1 shares this field with the named isSuccess pair, as do value2 with errorMessage,
	 * value3 with plateNo, value4 with engineNo, value5 with frameNo and value6 with ownerName, so
	 * a value set through either pair reads back through both.
	 */
	private String isSuccess;
	private String errorMessage;
	private String plateNo;
	private String engineNo;
	private String frameNo;
	private String ownerName;

	public String getValue1() { return isSuccess; }
	public void setValue1(String value1) { isSuccess = value1; }
	public String getValue2() { return errorMessage; }
	public void setValue2(String value2) { errorMessage = value2; }
	public String getValue3() { return plateNo; }
	public void setValue3(String value3) { plateNo = value3; }
	public String getValue4() { return engineNo; }
	public void setValue4(String value4) { engineNo = value4; }
	public String getValue5() { return frameNo; }
	public void setValue5(String value5) { frameNo = value5; }
	public String getValue6() { return ownerName; }
	public void setValue6(String value6) { ownerName = value6; }
	/**
	 * The named accessors mirror the numbered ones above field for field, so a change to how any
	 * field is stored has to update both pairs.
	 */
	public String getIsSuccess() { return isSuccess; }
	public void setIsSuccess(String isSuccess) { this.isSuccess = isSuccess; }
	public String getErrorMessage() { return errorMessage; }
	public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
	public String getPlateNo() { return plateNo; }
	public void setPlateNo(String plateNo) { this.plateNo = plateNo; }
	public String getEngineNo() { return engineNo; }
	public void setEngineNo(String engineNo) { this.engineNo = engineNo; }
	public String getFrameNo() { return frameNo; }
	public void setFrameNo(String frameNo) { this.frameNo = frameNo; }
	public String getOwnerName() { return ownerName; }
	public void setOwnerName(String ownerName) { this.ownerName = ownerName; }
}
