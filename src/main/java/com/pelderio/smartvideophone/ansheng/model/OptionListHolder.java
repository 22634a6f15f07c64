/*
 * Groups the policies that share one policy state: value1 is that state and value2 the
 * TripleRecord list, kept by reference as set.
 */
package com.pelderio.smartvideophone.ansheng.model;

import java.util.List;

/** 保单列表中按保单状态分的一组 */
public class OptionListHolder {
	private String policyState;
	private List<TripleRecord> policies;

	public String getValue1() { return policyState; }
	public void setValue1(String value1) { policyState = value1; }
	public List<TripleRecord> getValue2() { return policies; }
	public void setValue2(List<TripleRecord> value2) { policies = value2; }
}
