/*
 * Describes one document a claim still lacks, by category, type and the incident id it belongs to;
 * PayloadWithItems holds a list of these.
 */
package com.pelderio.smartvideophone.ansheng.model;

/** 理赔缺少的单证 */
public class ItemRecord {
	private String docCategory;
	private String docType;
	private String incidentId;

	public String getDocCategory() { return docCategory; }
	public void setDocCategory(String docCategory) { this.docCategory = docCategory; }
	public void setDocType(String docType) { this.docType = docType; }
	public void setIncidentId(String incidentId) { this.incidentId = incidentId; }
}
