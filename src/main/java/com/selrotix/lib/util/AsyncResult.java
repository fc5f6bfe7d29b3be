/*
 * Carries either a value or an exception out of background work. Each constructor sets one field
 * and leaves the other null, so getError tells which case holds.
 */
package com.selrotix.lib.util;

/**
 * The outcome of background work: either its result or the error that stopped it.
 */
public class AsyncResult<T> {

	private final T mResult;
	private final Exception mError;

	public AsyncResult(T result) {
		mResult = result;
		mError = null;
	}

	public AsyncResult(Exception error) {
		mResult = null;
		mError = error;
	}

	public T getResult() {
		return mResult;
	}

	public Exception getError() {
		return mError;
	}
}
