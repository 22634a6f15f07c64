/*
 * Describes one photo queued for upload: value1 is the file path, value2 the case number, value3
 * the photo type and value4 whether it has been uploaded.
 */
package com.pelderio.smartvideophone.ansheng.model;

/** 待上传的照片（路径、案件号、照片类型、是否已上传） */
public class FlaggedRecord {
	private String filePath;
	private String caseNo;
	private String picType;
	/**
	 * Starts as false until setValue4 marks the photo uploaded.
	 */
	private boolean uploaded;

	public String getValue1() { return filePath; }
	public void setValue1(String value1) { filePath = value1; }
	public String getValue2() { return caseNo; }
	public void setValue2(String value2) { caseNo = value2; }
	public String getValue3() { return picType; }
	public void setValue3(String value3) { picType = value3; }
	public boolean getValue4() { return uploaded; }
	public void setValue4(boolean value4) { uploaded = value4; }
}
