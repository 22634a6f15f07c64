/*
 * Holds a policy list reply whose value3 list groups the policies into OptionListHolder entries,
 * one per policy state.
 */
package com.pelderio.smartvideophone.ansheng.model;

import java.util.List;

/** 保单列表查询接口返回 */
public class NestedGroup {
	/**
	 * The order differs from most replies here: value1 is the error message and value2 the success
	 * flag.
	 */
	private String errorMessage;
	private String success;
	private List<OptionListHolder> groups;

	public String getValue1() { return errorMessage; }
	public void setValue1(String value1) { errorMessage = value1; }
	public String getValue2() { return success; }
	public void setValue2(String value2) { success = value2; }
	public List<OptionListHolder> getValue3() { return groups; }
	public void setValue3(List<OptionListHolder> value3) { groups = value3; }
}
