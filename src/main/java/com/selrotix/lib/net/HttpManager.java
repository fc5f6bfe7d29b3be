/*
 * Holds one HttpClient for the process; initialise creates it and every execute call uses it.
 * initialise must run before the first execute, because until then sClient is null and execute
 * throws a NullPointerException. Later initialise calls keep the first client.
 */
package com.selrotix.lib.net;

import android.content.Context;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * One HttpClient shared by every request of the process; its pooled connection manager makes it
 * safe to use from several threads at once.
 */
public class HttpManager {

	private static HttpClient sClient;

	public static synchronized void initialise(Context context) {
		if (sClient == null) {
			sClient = new DefaultHttpClient(new PoolingClientConnectionManager());
		}
	}

	public static HttpResponse execute(HttpUriRequest request) throws IOException {
		return sClient.execute(request);
	}
}
