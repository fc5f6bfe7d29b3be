/*
 * Wraps a Facebook SDK client and its async runner for the app. The constructor restores a saved
 * session, registers an auth listener with SessionEvents, and clears the token and expiry when the
 * restored session is not valid. FacebookLoginDialogListener reports each login dialog outcome to
 * SessionEvents as a success or an error message. The inner auth listener saves the session on
 * success and shows a toast on failure. App creates one instance in onCreate from the application
 * context.
 */
package com.elrovik.android.choosetap.facebook;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.selrotix.lib.util.LogUtil;

public class FacebookSession {
	
	public final static String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * Empty array, so no permissions are listed here.
	 */
	public final static String[] FB_PERMISSIONS = new String[] {  };
	private static final String TAG = "FacebookSession";
	/**
	 * Shared by onCancel and onAuthFail: onCancel sends this exact text, and onAuthFail compares
	 * against it to suppress the error toast.
	 */
	private static final String FB_CANCEL_ACTION = "Action Canceled";
	
	private Context mContext;
	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;
	
	public FacebookSession(Context context) {
		
		mContext = context;
		mFacebook = new Facebook(FACEBOOK_APP_ID);
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		// Restore runs before the validity check below, so a stored token is taken into account
		// when deciding whether to clear it.
		SessionStore.restore(mFacebook, mContext);
		SessionEvents.addAuthListener(new FacebookAuthListener());
		LogUtil.d(TAG, "mFacebook is Session Active " + mFacebook.isSessionValid());
		// An invalid restored session gets a null token and zero expiry, so stale values are not
		// reused.
		if (!mFacebook.isSessionValid()) {
			mFacebook.setAccessExpires(0);
			mFacebook.setAccessToken(null);
		}
	}
	
	public Facebook getFacebook() {
		
		return mFacebook;
	}
	
	public AsyncFacebookRunner getFacebookRunner() {
		
		return mAsyncRunner;
	}

	class FacebookAuthListener implements SessionEvents.AuthListener {

		@Override
		public void onAuthSucceed() {
			
			LogUtil.d(TAG, "onAuthSucceed");
			// Saves only on success; the failure path below never writes the session.
			SessionStore.save(mFacebook, mContext);
			Toast.makeText(mContext, "Facebook Authorized", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onAuthFail(String error) {
			LogUtil.d(TAG, "onAuthFail " + error);
			// A message equal to FB_CANCEL_ACTION, as sent by onCancel, is only logged, with no
			// toast.
			if (!error.equals(FB_CANCEL_ACTION)) {
				Toast.makeText(mContext, "Facebook Authentication Error: " + error, Toast.LENGTH_SHORT).show();
			}
		}
	}

	
	/**
	 * Static, so it needs no FacebookSession instance. Only onComplete reports success; errors,
	 * dialog errors and cancel all go to onLoginError.
	 */
	public static class FacebookLoginDialogListener implements Facebook.DialogListener {

	    @Override
	    public void onComplete(Bundle values) {
	        LogUtil.d(TAG, "LoginDialogListener onComplete");
	        SessionEvents.onLoginSuccess();
	    }

	    @Override
	    public void onFacebookError(FacebookError error) {
	        LogUtil.d(TAG, "LoginDialogListener onFacebookError " + error.getMessage());
	        SessionEvents.onLoginError(error.getMessage());
	    }

	    @Override
	    public void onError(DialogError error) {
	        LogUtil.d(TAG, "LoginDialogListener onError " + error.getMessage());
	    	SessionEvents.onLoginError(error.getMessage());    
	    }

	    @Override
	    public void onCancel() {
	        LogUtil.d(TAG, "LoginDialogListener onCancel");
	        SessionEvents.onLoginError(FB_CANCEL_ACTION);
	    }
	}
}
