/*
 * Gives map screens one reusable spinner dialog and two toast helpers. The dialog is created in
 * onCreate, so showProgress and dismissProgress only work after that has run.
 */
package com.elrovik.android.choosetap.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

/**
 * Base of the screens that hold a map fragment: the support FragmentActivity with the progress
 * dialog and toasts that BaseActivity gives the other screens.
 */
public abstract class BaseMapActivity extends FragmentActivity {

	private ProgressDialog mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mProgress = new ProgressDialog(this);
		mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}

	public void showToast(final String msg) {
		// Uses the application context, so the toast does not keep this activity referenced.
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}

	public void showLongToast(final String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Any dialog already showing is dismissed first; back press cannot cancel it.
	 */
	public void showProgress(String message) {
		// Any exception while dismissing or showing is swallowed, so a call at a bad moment in the
		// activity's life shows nothing instead of crashing.
		try {
			dismissProgress();
			mProgress.setMessage(message);
			mProgress.setCancelable(false);
			mProgress.show();
		} catch (Exception e) {
		}
	}

	public void dismissProgress() {
		try {
			if (mProgress.isShowing())
				mProgress.dismiss();
		} catch (Exception e) {
		}
	}
}
