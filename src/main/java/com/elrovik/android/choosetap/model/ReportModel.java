/*
 * Holds one integer id, bound from the JSON key reportId; other keys are ignored.
 */
package com.elrovik.android.choosetap.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ReportModel {

	private int mReportId;

	public int getReportId() {
		return mReportId;
	}

	public void setReportId(int reportId) {
		this.mReportId = reportId;
	}
	
}
