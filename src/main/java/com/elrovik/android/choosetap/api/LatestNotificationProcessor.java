/*
 * Specialises ApiResponseProcessor for NotificationModel; unlike FaultReportProcessor, the caller
 * must supply the class object itself.
 */
package com.elrovik.android.choosetap.api;

import com.elrovik.android.choosetap.model.NotificationModel;
import com.selrotix.lib.api.ApiResponseProcessor;

public class LatestNotificationProcessor extends ApiResponseProcessor<NotificationModel>{

	public LatestNotificationProcessor(Class<NotificationModel> typeClass) {
		super(typeClass);
	}

}
