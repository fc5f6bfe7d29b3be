// Stand-in for the Facebook Android SDK (a sign-in service, not reachable here): the background request runner, which sends nothing.
package com.facebook.android;

public class AsyncFacebookRunner {

    private final Facebook facebook;

    public AsyncFacebookRunner(Facebook facebook) {
        this.facebook = facebook;
    }

    public Facebook getFacebook() {
        return facebook;
    }
}
