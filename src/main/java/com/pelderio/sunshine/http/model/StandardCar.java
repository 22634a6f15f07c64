/*
 * Simple XML model for one vehicle party in the compensation response. Non-strict mapping and
 * optional elements mean missing children leave nulls. ThirdCar inherits every field unchanged and
 * only maps a different root name.
 */
package com.pelderio.sunshine.http.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/** 闪赔协议中的标的车一方 */
@Root(name = "standardCar", strict = false)
public class StandardCar {
	@Element(name = "name", required = false)
	private String name;
	@Element(name = "licenseNo", required = false)
	private String licenseNo;
	@Element(name = "plateNo", required = false)
	private String plateNo;
	@Element(name = "telephone", required = false)
	private String telephone;
	@Element(name = "responsibility", required = false)
	private String responsibility;
	/**
	 * Kept as the text sent, so parsing it and handling an empty or absent value fall to the
	 * caller.
	 */
	@Element(name = "lossAmount", required = false)
	private String lossAmount;

	public String getName() { return name; }
	public String getLicenseNo() { return licenseNo; }
	public String getPlateNo() { return plateNo; }
	public String getTelephone() { return telephone; }
	public String getResponsibility() { return responsibility; }
	public String getLossAmount() { return lossAmount; }
}
