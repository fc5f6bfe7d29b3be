/*
 * Specialises ApiResponseProcessor for a list of StationModel, with the caller supplying the Class
 * object.
 */
package com.elrovik.android.choosetap.api;

import com.elrovik.android.choosetap.model.StationModel;
import com.selrotix.lib.api.ApiResponseProcessor;

import java.util.ArrayList;

public class StationProcessor extends ApiResponseProcessor<ArrayList<StationModel>> {

	/**
	 * ArrayList.class has type Class<ArrayList>, so callers need an unchecked cast to produce this
	 * argument.
	 */
	public StationProcessor(Class<ArrayList<StationModel>> typeClass) {
		super(typeClass);
	}

}
