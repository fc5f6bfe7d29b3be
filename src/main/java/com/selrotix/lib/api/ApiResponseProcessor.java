/*
 * Parses a JSON response stream into an instance of one concrete class, with a new JsonParser per
 * response so its underscore naming rule applies.
 */
package com.selrotix.lib.api;

import com.selrotix.lib.net.Processor;

import java.io.IOException;
import java.io.InputStream;

public class ApiResponseProcessor<T> implements Processor<T> {

    final Class<T> mTypeClass;

    public ApiResponseProcessor(Class<T> typeClass) {
        mTypeClass = typeClass;
    }

    public T processResponse(InputStream in) throws IOException {
        JsonParser<T> parser = new JsonParser<T>();
        return parser.parseToModel(in, mTypeClass);
    }
}
