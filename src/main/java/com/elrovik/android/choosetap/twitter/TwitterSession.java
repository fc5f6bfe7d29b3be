/*
 * Signs a user in to Twitter in two background steps, then posts statuses with the resulting
 * token. TwitterLoginTokenTask fetches a request token into the consumer and opens the browser.
 * When the callback URI comes back, RetrieveAccessTokenTask must get the same consumer and
 * provider so the verifier can be exchanged; it then writes the token and secret to the
 * preferences. isAuthenticated and sendTweet read those two entries, so they work only after that
 * write.
 */
package com.elrovik.android.choosetap.twitter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import com.selrotix.lib.net.HttpManager;
import com.selrotix.lib.net.HttpStatusException;
import com.selrotix.lib.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Twitter sign-in (OAuth 1.0a through signpost) and status updates. The access token is kept in
 * the preferences passed in.
 */
public class TwitterSession {

	private static final String TAG = LogUtil.makeLogTag("TwitterSession");

	public static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	/**
	 * The request token is fetched with this callback, and the browser returns here with the
	 * verifier as a query parameter.
	 */
	public static final String CALLBACK_URL = "x-oauthflow-twitter://callback";

	/**
	 * Twitter's sign-in and API addresses; the setting app.twitter.base (a Java system
	 * property) points both at another server.
	 */
	public static String getSignInUri() {
		return System.getProperty("app.twitter.base", "https://twitter.com/");
	}

	public static String getApiUri() {
		return System.getProperty("app.twitter.base", "https://api.twitter.com/");
	}

	/**
	 * True only when both token and secret are stored; it does not check with Twitter whether they
	 * still work.
	 */
	public static boolean isAuthenticated(SharedPreferences prefs) {
		return prefs.getString(OAuth.OAUTH_TOKEN, null) != null
				&& prefs.getString(OAuth.OAUTH_TOKEN_SECRET, null) != null;
	}

	/**
	 * Posts the status signed with the stored access token; any answer but 200 throws.
	 */
	public static void sendTweet(SharedPreferences prefs, String msg) throws Exception {
		OAuthConsumer consumer = new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		// Missing preferences give a null token and secret, so isAuthenticated should be true
		// before this is called.
		consumer.setTokenWithSecret(prefs.getString(OAuth.OAUTH_TOKEN, null),
				prefs.getString(OAuth.OAUTH_TOKEN_SECRET, null));

		HttpPost post = new HttpPost(getApiUri() + "1.1/statuses/update.json");
		List<NameValuePair> values = new ArrayList<NameValuePair>();
		values.add(new BasicNameValuePair("status", msg));
		// The status goes in a UTF-8 form body. The entity is set before signing because OAuth
		// 1.0a includes form parameters in the signature.
		post.setEntity(new UrlEncodedFormEntity(values, "UTF-8"));
		consumer.sign(post);

		HttpResponse response = HttpManager.execute(post);
		int statusCode = response.getStatusLine().getStatusCode();
		// The body is consumed even on failure, so the connection goes back to the shared client's
		// pool.
		EntityUtils.consume(response.getEntity());
		if (statusCode != HttpStatus.SC_OK) {
			throw new HttpStatusException(statusCode, "Tweet refused: " + statusCode);
		}
	}

	/**
	 * Gets a request token and opens the authorize page in the browser; the page sends the user
	 * back to CALLBACK_URL.
	 */
	public static class TwitterLoginTokenTask extends AsyncTask<Void, Void, Void> {

		private final Context mContext;
		private final OAuthConsumer mConsumer;
		private final OAuthProvider mProvider;

		public TwitterLoginTokenTask(Context context, OAuthConsumer consumer, OAuthProvider provider) {
			mContext = context;
			mConsumer = consumer;
			mProvider = provider;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// retrieveRequestToken stores the request token and secret in mConsumer and
				// returns the authorize URL. That same consumer object must later reach
				// RetrieveAccessTokenTask.
				String url = mProvider.retrieveRequestToken(mConsumer, CALLBACK_URL);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// mContext is any Context, and starting an activity from a non-Activity context
				// without NEW_TASK throws.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			} catch (Exception e) {
				// On failure nothing is opened and the caller is not told; the error is only
				// logged.
				LogUtil.e(TAG, "Error getting the request token", e);
			}
			return null;
		}
	}

	/**
	 * Exchanges the verifier in the callback URI for an access token and stores it.
	 */
	public static class RetrieveAccessTokenTask extends AsyncTask<Uri, Void, Void> {

		private final OAuthConsumer mConsumer;
		private final OAuthProvider mProvider;
		private final SharedPreferences mPrefs;

		public RetrieveAccessTokenTask(Context context, OAuthConsumer consumer, OAuthProvider provider,
				SharedPreferences prefs) {
			mConsumer = consumer;
			mProvider = provider;
			mPrefs = prefs;
		}

		@Override
		protected Void doInBackground(Uri... params) {
			try {
				// params[0] is the callback URI; a URI without oauth_verifier gives null here.
				String verifier = params[0].getQueryParameter(OAuth.OAUTH_VERIFIER);
				// Replaces the request token in mConsumer with the access token and secret read
				// below.
				mProvider.retrieveAccessToken(mConsumer, verifier);
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putString(OAuth.OAUTH_TOKEN, mConsumer.getToken());
				editor.putString(OAuth.OAUTH_TOKEN_SECRET, mConsumer.getTokenSecret());
				// Both entries go in one commit, so this write never leaves just one of them for
				// isAuthenticated to see.
				editor.commit();
				LogUtil.i(TAG, "Twitter access token stored");
			} catch (Exception e) {
				// On failure nothing is stored, and any values saved before stay in place.
				LogUtil.e(TAG, "Error getting the access token", e);
			}
			return null;
		}
	}
}
