/*
 * Defines a View subclass with only a context constructor and no drawing of its own.
 */
package com.elrovik.android.choosetap.ui;

import android.content.Context;
import android.view.View;

public class DottedCircleView extends View {
	
	private static final float DASH_INTERVAL = 0f;

	public DottedCircleView(Context context) {
		super(context);
	}
	
}
