/*
 * Simple XML model read from the response element of the compensation query. strict=false lets
 * unmapped elements and attributes pass without error. Every field is optional, so a missing
 * element leaves its field null. The vehicle data comes as one standardCar element plus a
 * thirdCars list whose thirdCar entries reuse StandardCar's fields.
 */
package com.pelderio.sunshine.http.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/** 闪赔协议查询应答：001 单方，002 双方 */
@Root(name = "response", strict = false)
public class CompensationResponse {
	@Element(name = "responseType", required = false)
	private String responseType;
	@Element(name = "caseNo", required = false)
	private String caseNo;
	@Element(name = "time", required = false)
	private String time;
	@Element(name = "location", required = false)
	private String location;
	@Element(name = "process", required = false)
	private String process;
	@Element(name = "reason", required = false)
	private String reason;
	@Element(name = "standardCar", required = false)
	private StandardCar standardCar;
	/**
	 * When no thirdCars element is present, the list stays null rather than empty, which is why
	 * toString checks for null.
	 */
	@ElementList(name = "thirdCars", entry = "thirdCar", required = false)
	private List<ThirdCar> thirdCars;

	public String getResponseType() { return responseType; }
	public String getCaseNo() { return caseNo; }
	public String getTime() { return time; }
	public String getLocation() { return location; }
	public String getProcess() { return process; }
	public String getReason() { return reason; }
	public StandardCar getStandardCar() { return standardCar; }
	public List<ThirdCar> getThirdCars() { return thirdCars; }

	@Override
	public String toString() {
		// Prints only the type, the case number and the third-car count, using 0 when the list is
		// absent.
		return "CompensationResponse{" + responseType + ", " + caseNo + ", third cars: "
				+ (thirdCars == null ? 0 : thirdCars.size()) + "}";
	}
}
