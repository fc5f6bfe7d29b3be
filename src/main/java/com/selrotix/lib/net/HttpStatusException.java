/*
 * Checked exception for an HTTP reply other than 200 or 204, carrying the numeric status code so
 * callers can tell failures apart.
 */
package com.selrotix.lib.net;

import org.apache.http.HttpException;

public class HttpStatusException extends HttpException {

	private static final long serialVersionUID = 100L;

	private final int mStatusCode;

	public HttpStatusException(int statusCode, String message) {
		super(message);
		this.mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}
}
