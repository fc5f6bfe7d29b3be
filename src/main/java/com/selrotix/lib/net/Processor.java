/*
 * Turns a response body stream into a typed result. HttpRequestExecutor consumes the stream after
 * it returns.
 */
package com.selrotix.lib.net;

import java.io.IOException;
import java.io.InputStream;

public interface Processor<T> {

	T processResponse(InputStream in) throws IOException;

}
