/*
 * Sends the same GET or POST request as ApiAsyncTask, but as a support-library loader whose result
 * is cached between starts. loadInBackground performs the call and wraps the parsed value, or the
 * IOException or HttpStatusException, in an AsyncResult. deliverResult stores the latest result.
 * onStartLoading redelivers it and reloads only when needed, and onReset drops it.
 */
package com.selrotix.lib.api;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.selrotix.lib.net.HttpRequestExecutor;
import com.selrotix.lib.net.HttpStatusException;
import com.selrotix.lib.util.AsyncResult;
import com.selrotix.lib.util.LogUtil;

import java.io.IOException;

public class ApiLoader<T> extends AsyncTaskLoader<AsyncResult<T>> {
    public final static String TAG = LogUtil.makeLogTag("ApiLoader");

    private final String mUri;
    private final ApiRequestVerb mVerb;
    private final HttpRequestExecutor<T> mRequestExecutor;
    private final ApiResponseProcessor<T> mResponseProcessor;
    private final String mEntityBody;

    private AsyncResult<T> mResult;

    public ApiLoader(Context context, String uri, String entityBody, ApiRequestVerb verb, Class<T> responseTypeClass) {
        super(context);

        mUri = uri;
        mEntityBody = entityBody;
        mVerb = verb;
        mRequestExecutor = new HttpRequestExecutor<T>();

        // Only Class-based parsing is available here, since no constructor takes a custom
        // processor.
        mResponseProcessor = new ApiResponseProcessor<T>(responseTypeClass);
    }

    @Override
    public AsyncResult<T> loadInBackground() {

        LogUtil.d(TAG, "loadInBackground %s - %s", mVerb.toString(), mUri);

        AsyncResult<T> result = null;

        try {
            switch (mVerb) {
                case GET:
                    T getResult = mRequestExecutor.executeGet(mResponseProcessor, mUri);
                    result = new AsyncResult<T>(getResult);
                    break;
                case POST:
                    T postResult = mRequestExecutor.executePost(mResponseProcessor, mUri, mEntityBody);
                    result = new AsyncResult<T>(postResult);
                    break;
            }
        } catch (IOException ioe) {
            LogUtil.e(TAG, "loadInBackground error", ioe);
            result = new AsyncResult<T>(ioe);
        } catch (HttpStatusException e) {
            LogUtil.e(TAG, "loadInBackground error", e);
            result = new AsyncResult<T>(e);
        }

        return result;
    }

    @Override
    public void deliverResult(AsyncResult<T> result) {

        // A result that arrives after reset is discarded, so a reset loader neither caches nor
        // delivers it.
        if (!isReset()) {
            mResult = result;
            super.deliverResult(result);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mResult != null)
            deliverResult(mResult);

        // On the first start nothing is cached, so a load is forced. Later starts reuse the cached
        // result unless a content change was signalled in the meantime.
        if (takeContentChanged() || mResult == null)
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // Clearing the cache makes the next start fetch again instead of redelivering old data.
        mResult = null;
    }
}
