/*
 * Binds the library ApiResponseProcessor to ReportModel, so callers need not pass a type.
 */
package com.elrovik.android.choosetap.api;

import com.elrovik.android.choosetap.model.ReportModel;
import com.selrotix.lib.api.ApiResponseProcessor;

public class FaultReportProcessor extends ApiResponseProcessor<ReportModel> {

	public FaultReportProcessor() {
		super(ReportModel.class);
	}
	
}
