/*
 * Runs one JSON API request off the main thread as an AsyncTask and returns an AsyncResult holding
 * either the parsed response or the failure. The constructor fixes the URI, body, verb and
 * response processor. doInBackground passes these to a fresh HttpRequestExecutor, which sends the
 * call and runs the processor on the response stream. The class is abstract, so a subclass is
 * needed to create one.
 */
package com.selrotix.lib.api;

import android.os.AsyncTask;

import com.selrotix.lib.net.HttpRequestExecutor;
import com.selrotix.lib.net.HttpStatusException;
import com.selrotix.lib.net.Processor;
import com.selrotix.lib.util.AsyncResult;
import com.selrotix.lib.util.LogUtil;

import java.io.IOException;

public abstract class ApiAsyncTask<T> extends AsyncTask<Void, Void, AsyncResult<T>> {
    private static final String TAG = LogUtil.makeLogTag("ApiAsyncTask");

    private final String mUri;
    private final ApiRequestVerb mVerb;
    private final HttpRequestExecutor<T> mRequestExecutor;
    private final Processor<T> mResponseProcessor;
    private final String mEntityBody;

    public ApiAsyncTask(String uri, String entityBody, ApiRequestVerb verb, Class<T> responseTypeClass) {

        this.mUri = uri;
        this.mEntityBody = entityBody;
        this.mVerb = verb;
        this.mRequestExecutor = new HttpRequestExecutor<T>();

        // Builds a processor that maps the JSON body onto responseTypeClass. Use the other
        // constructor for types a Class cannot describe, such as generic lists.
        mResponseProcessor = new ApiResponseProcessor<T>(responseTypeClass);
        LogUtil.d(TAG, "ApiAsyncTask() URI %s BODY %s", mUri, mEntityBody);
    }

    public ApiAsyncTask(String uri, String entityBody, ApiRequestVerb verb, Processor<T> processor) {

        this.mUri = uri;
        this.mEntityBody = entityBody;
        this.mVerb = verb;
        this.mRequestExecutor = new HttpRequestExecutor<T>();
        mResponseProcessor = processor;
        LogUtil.d(TAG, "ApiAsyncTask() URI %s BODY %s", mUri, mEntityBody);
    }

    @Override
    protected AsyncResult<T> doInBackground(Void... args) {
        AsyncResult<T> result = null;

        try {
            switch (mVerb) {
                case GET:
                    // A response without an entity gives a null value inside a successful
                    // AsyncResult, not an error.
                    T getResult = mRequestExecutor.executeGet(mResponseProcessor, mUri);
                    result = new AsyncResult<T>(getResult);
                    break;
                case POST:
                    // The entity body is sent only for POST and is ignored for GET.
                    T postResult = mRequestExecutor.executePost(mResponseProcessor, mUri, mEntityBody);
                    result = new AsyncResult<T>(postResult);
                    break;
            }
        } catch (IOException ioe) {
            // Network failures and non-200/204 statuses come back as a result rather than being
            // thrown, so callers must check the result for an error.
            result = new AsyncResult<T>(ioe);
        } catch (HttpStatusException e) {
            result = new AsyncResult<T>(e);
        }

        return result;
    }
}
