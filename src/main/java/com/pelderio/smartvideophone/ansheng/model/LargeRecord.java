/*
 * Carries a policy lookup, signature or OCR reply in twenty-three strings covering status,
 * insurer, applicant, vehicle owner, vehicle and policy details. Each field has a named getter and
 * setter, and three fields also have numbered aliases at the end of the class.
 */
package com.pelderio.smartvideophone.ansheng.model;

/** 保单信息查询 / 签名 / OCR 接口返回 */
public class LargeRecord {
	/**
	 * Kept as a String rather than a boolean; nothing in this class reads its content.
	 */
	private String isSuccess;
	private String errorMessage;
	/**
	 * The insurer block has five fields, one more than the applicant and owner blocks, because
	 * only the insurer carries an address.
	 */
	private String insurerName;
	private String insurerMobile;
	private String insurerEmail;
	private String insurerAddress;
	private String insurerCertificateNo;
	/**
	 * Applicant fields mirror the vehicle owner fields name for name: name, mobile, email and
	 * certificate number.
	 */
	private String applicantName;
	private String applicantMobile;
	private String applicantEmail;
	private String applicantCertificateNo;
	private String vehicleOwnerName;
	private String vehicleOwnerMobile;
	private String vehicleOwnerEmail;
	private String vehicleOwnerCertificateNo;
	/**
	 * Vehicle identity is held as licence code, engine number, frame number and model name, all
	 * plain text with no format check here.
	 */
	private String vehicleLicenceCode;
	private String engineNo;
	private String vehicleFrameNo;
	private String autoModelName;
	private String departmentCode;
	private String policyNo;
	/**
	 * A String, so its format is whatever the setter was given; no date parsing happens in this
	 * class.
	 */
	private String registerTime;
	/**
	 * Text as well, not a boolean.
	 */
	private String isGroup;

	public String getIsSuccess() { return isSuccess; }
	public void setIsSuccess(String isSuccess) { this.isSuccess = isSuccess; }
	public String getErrorMessage() { return errorMessage; }
	public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
	public String getInsurerName() { return insurerName; }
	public void setInsurerName(String insurerName) { this.insurerName = insurerName; }
	public String getInsurerMobile() { return insurerMobile; }
	public void setInsurerMobile(String insurerMobile) { this.insurerMobile = insurerMobile; }
	public String getInsurerEmail() { return insurerEmail; }
	public void setInsurerEmail(String insurerEmail) { this.insurerEmail = insurerEmail; }
	public String getInsurerAddress() { return insurerAddress; }
	public void setInsurerAddress(String insurerAddress) { this.insurerAddress = insurerAddress; }
	public String getInsurerCertificateNo() { return insurerCertificateNo; }
	public void setInsurerCertificateNo(String insurerCertificateNo) { this.insurerCertificateNo = insurerCertificateNo; }
	public String getApplicantName() { return applicantName; }
	public void setApplicantName(String applicantName) { this.applicantName = applicantName; }
	public String getApplicantMobile() { return applicantMobile; }
	public void setApplicantMobile(String applicantMobile) { this.applicantMobile = applicantMobile; }
	public String getApplicantEmail() { return applicantEmail; }
	public void setApplicantEmail(String applicantEmail) { this.applicantEmail = applicantEmail; }
	public String getApplicantCertificateNo() { return applicantCertificateNo; }
	public void setApplicantCertificateNo(String applicantCertificateNo) { this.applicantCertificateNo = applicantCertificateNo; }
	public String getVehicleOwnerName() { return vehicleOwnerName; }
	public void setVehicleOwnerName(String vehicleOwnerName) { this.vehicleOwnerName = vehicleOwnerName; }
	public String getVehicleOwnerMobile() { return vehicleOwnerMobile; }
	public void setVehicleOwnerMobile(String vehicleOwnerMobile) { this.vehicleOwnerMobile = vehicleOwnerMobile; }
	public String getVehicleOwnerEmail() { return vehicleOwnerEmail; }
	public void setVehicleOwnerEmail(String vehicleOwnerEmail) { this.vehicleOwnerEmail = vehicleOwnerEmail; }
	public String getVehicleOwnerCertificateNo() { return vehicleOwnerCertificateNo; }
	public void setVehicleOwnerCertificateNo(String vehicleOwnerCertificateNo) { this.vehicleOwnerCertificateNo = vehicleOwnerCertificateNo; }
	public String getVehicleLicenceCode() { return vehicleLicenceCode; }
	public void setVehicleLicenceCode(String vehicleLicenceCode) { this.vehicleLicenceCode = vehicleLicenceCode; }
	public String getEngineNo() { return engineNo; }
	public void setEngineNo(String engineNo) { this.engineNo = engineNo; }
	public String getVehicleFrameNo() { return vehicleFrameNo; }
	public void setVehicleFrameNo(String vehicleFrameNo) { this.vehicleFrameNo = vehicleFrameNo; }
	public String getAutoModelName() { return autoModelName; }
	public void setAutoModelName(String autoModelName) { this.autoModelName = autoModelName; }
	public String getDepartmentCode() { return departmentCode; }
	public void setDepartmentCode(String departmentCode) { this.departmentCode = departmentCode; }
	public String getPolicyNo() { return policyNo; }
	public void setPolicyNo(String policyNo) { this.policyNo = policyNo; }
	public String getRegisterTime() { return registerTime; }
	public void setRegisterTime(String registerTime) { this.registerTime = registerTime; }
	public String getIsGroup() { return isGroup; }
	public void setIsGroup(String isGroup) { this.isGroup = isGroup; }
	/**
	 * getValue8 and setValue8 use vehicleOwnerName, the same field as getVehicleOwnerName and
	 * setVehicleOwnerName, so a value written through either pair reads back through both.
	 */
	public String getValue8() { return vehicleOwnerName; }
	public void setValue8(String value8) { vehicleOwnerName = value8; }
	/**
	 * getValue22 and setValue22 alias isSuccess in the same way.
	 */
	public String getValue22() { return isSuccess; }
	public void setValue22(String value22) { isSuccess = value22; }
	/**
	 * getValue23 and setValue23 alias errorMessage, the same field that getErrorMessage returns.
	 */
	public String getValue23() { return errorMessage; }
	public void setValue23(String value23) { errorMessage = value23; }
}
