/*
 * Gives activities a shared base: a spinner progress dialog created in onCreate, an RGBA_8888
 * window format once the window is attached, and a short-toast helper. Subclasses call
 * showProgress and dismissProgress, which reuse the one dialog and swallow any exception thrown
 * while showing or dismissing it.
 */
package com.elrovik.android.choosetap.ui;

import android.app.ProgressDialog;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selrotix.lib.util.LogUtil;

public abstract class BaseActivity extends SherlockActivity {

	private static final String TAG = LogUtil.makeLogTag("BaseActivity");
	private ProgressDialog mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Created only in onCreate; before that, mProgress is null and the progress methods do
		// nothing because the catch blocks absorb the exception.
		mProgress = new ProgressDialog(this);
		mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		return super.onOptionsItemSelected(item);
	}

	
	/**
	 * Shows a short toast.
	 *
	 * @param msg The message to be displayed within a toast.
	 */
	public void showToast(final String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();		
	}
	
	public void showProgress(String message) {

		// Defaults to non-cancelable, so Back does not close the dialog.
		showProgress(message, false);
	}

	public void showProgress(String message, boolean cancelOnBackPress) {

		try {
			// Dismissing first means a dialog already on screen is closed before its message and
			// cancel setting change, then shown again.
			dismissProgress();
			mProgress.setMessage(message);
			mProgress.setCancelable(cancelOnBackPress);
			mProgress.show();
		} catch (Exception e) {
		}
	}

	
	public void dismissProgress() {

		try {
			// Dismisses only a showing dialog, so calling this when nothing is shown has no
			// effect.
			if (mProgress.isShowing())
				mProgress.dismiss();
		} catch (Exception e) {
		}
	}
}
