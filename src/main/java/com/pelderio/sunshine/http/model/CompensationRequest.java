/*
 * Simple XML model written as a request element with three child elements. Values are set only
 * through the constructor, and Simple reads the private fields directly.
 */
package com.pelderio.sunshine.http.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/** 闪赔协议查询请求 */
@Root(name = "request")
public class CompensationRequest {
	@Element(name = "requestType")
	private String requestType;
	@Element(name = "driverPhone")
	private String driverPhone;
	@Element(name = "caseNo")
	private String caseNo;

	public CompensationRequest(String requestType, String driverPhone, String caseNo) {
		this.requestType = requestType;
		this.driverPhone = driverPhone;
		this.caseNo = caseNo;
	}
}
