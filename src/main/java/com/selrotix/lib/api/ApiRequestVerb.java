/*
 * HTTP methods that ApiAsyncTask and ApiLoader switch on to pick the request.
 */
package com.selrotix.lib.api;

public enum ApiRequestVerb {
    GET, POST;
}
