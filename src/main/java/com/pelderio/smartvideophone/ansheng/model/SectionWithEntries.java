/*
 * Holds a QueryAddressList reply: value1 is success, value2 the error message and value3 the
 * SixFieldDraft addresses.
 */
package com.pelderio.smartvideophone.ansheng.model;

import java.util.List;

/** QueryAddressList 接口返回（地址列表） */
public class SectionWithEntries {
	private String success;
	private String errorMessage;
	/**
	 * Kept by reference, and null until setValue3 is called.
	 */
	private List<SixFieldDraft> addresses;

	public String getValue1() { return success; }
	public void setValue1(String value1) { success = value1; }
	public String getValue2() { return errorMessage; }
	public void setValue2(String value2) { errorMessage = value2; }
	public List<SixFieldDraft> getValue3() { return addresses; }
	public void setValue3(List<SixFieldDraft> value3) { addresses = value3; }
}
