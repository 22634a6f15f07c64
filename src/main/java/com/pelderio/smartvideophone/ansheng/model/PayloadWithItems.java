/*
 * Carries a claim progress reply: the claim status and its time, approved amounts for the insured
 * and the third party, closure and payment details, a success string and the missing documents as
 * ItemRecords. Payment status and last payment time are read back through getPaidFlag and
 * getPaymentTime, whose names differ from the fields they return.
 */
package com.pelderio.smartvideophone.ansheng.model;

import java.util.List;

/** CaseInfoSearch 接口返回（理赔进度） */
public class PayloadWithItems {
	private String claimStatus;
	private String claimStatusTime;
	/**
	 * Amounts are strings, so no arithmetic or rounding happens here, and totals need parsing
	 * first.
	 */
	private String approvedAmount;
	private String thirdApprovedAmount;
	private String isClaimClosed;
	private String paymentAmount;
	private String paymentStatus;
	private String lastPaymentTime;
	private String succeed;
	/**
	 * Null until setMissingDocs is called, which is a different state from an empty list.
	 */
	private List<ItemRecord> missingDocs;

	public void setClaimStatus(String claimStatus) { this.claimStatus = claimStatus; }
	public void setClaimStatusTime(String claimStatusTime) { this.claimStatusTime = claimStatusTime; }
	public String getApprovedAmount() { return approvedAmount; }
	public void setApprovedAmount(String approvedAmount) { this.approvedAmount = approvedAmount; }
	public String getThirdApprovedAmount() { return thirdApprovedAmount; }
	public void setThirdApprovedAmount(String thirdApprovedAmount) { this.thirdApprovedAmount = thirdApprovedAmount; }
	public void setIsClaimClosed(String isClaimClosed) { this.isClaimClosed = isClaimClosed; }
	public String getPaymentAmount() { return paymentAmount; }
	public void setPaymentAmount(String paymentAmount) { this.paymentAmount = paymentAmount; }
	public void setPaymentStatus(String paymentStatus) { this.paymentStatus = paymentStatus; }
	/**
	 * Returns paymentStatus, the value written by setPaymentStatus.
	 */
	public String getPaidFlag() { return paymentStatus; }
	public void setLastPaymentTime(String lastPaymentTime) { this.lastPaymentTime = lastPaymentTime; }
	/**
	 * Returns lastPaymentTime, the value written by setLastPaymentTime.
	 */
	public String getPaymentTime() { return lastPaymentTime; }
	public void setSucceed(String succeed) { this.succeed = succeed; }
	public List<ItemRecord> getMissingDocs() { return missingDocs; }
	public void setMissingDocs(List<ItemRecord> missingDocs) { this.missingDocs = missingDocs; }
}
