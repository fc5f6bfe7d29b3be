// Stand-in for the Facebook Android SDK (a sign-in service, not reachable here): session token in memory, login as a plain activity request, dialogs recorded.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * authorize starts an activity for result with AUTHORIZE_ACTION; a run answers it through
 * authorizeCallback with RESULT_OK and extras "access_token" and "expires_in" (seconds, "0" for
 * never), RESULT_OK with an "error" extra, or RESULT_CANCELED. dialog only records its call.
 */
public class Facebook {

    public static final int DEFAULT_AUTH_ACTIVITY_CODE = 32665;
    public static final String AUTHORIZE_ACTION = "com.facebook.android.AUTHORIZE";

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private final String appId;
    private String accessToken;
    private long accessExpires;
    private DialogListener authorizeListener;
    private String lastDialogAction;
    private Bundle lastDialogParams;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    /** Milliseconds since the epoch; 0 means the token never expires. */
    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        authorizeListener = listener;
        // The permissions argument is ignored here, whereas the SDK requests those permissions at
        // login.
        activity.startActivityForResult(new Intent(AUTHORIZE_ACTION), DEFAULT_AUTH_ACTIVITY_CODE);
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        if (requestCode != DEFAULT_AUTH_ACTIVITY_CODE || authorizeListener == null) {
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            authorizeListener.onCancel();
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        Bundle extras = data != null && data.getExtras() != null ? data.getExtras() : new Bundle();
        String error = extras.getString("error");
        String token = extras.getString("access_token");
        if (error != null) {
            authorizeListener.onError(new DialogError(error, -1, null));
        } else if (token != null) {
            setAccessToken(token);
            String expiresIn = extras.getString("expires_in");
            long seconds = expiresIn == null ? 0 : Long.parseLong(expiresIn);
            setAccessExpires(seconds == 0 ? 0 : System.currentTimeMillis() + seconds * 1000);
            authorizeListener.onComplete(extras);
        } else {
            authorizeListener.onFacebookError(new FacebookError("Failed to receive access token."));
        }
    }

    /** Records the call in place of showing the web dialog; the listener is not called. */
    public void dialog(Context context, String action, Bundle params, DialogListener listener) {
        lastDialogAction = action;
        lastDialogParams = params == null ? null : new Bundle(params);
    }

    public String getLastDialogAction() {
        return lastDialogAction;
    }

    public Bundle getLastDialogParams() {
        return lastDialogParams;
    }

    /** No token service here: nothing to extend. */
    public boolean extendAccessTokenIfNeeded(Context context, Object serviceListener) {
        return false;
    }
}
