// Stand-in for the Facebook Android SDK (a sign-in service, not reachable here): an error reported by Facebook.
package com.facebook.android;

public class FacebookError extends RuntimeException {

    public FacebookError(String message) {
        super(message);
    }
}
