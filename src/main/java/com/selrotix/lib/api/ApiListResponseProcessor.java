/*
 * Parses a JSON response into a type given by a Jackson TypeReference, which keeps generic
 * arguments such as a list of a model class that a plain Class object loses to erasure.
 */
package com.selrotix.lib.api;

import com.selrotix.lib.net.Processor;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.type.TypeReference;

public class ApiListResponseProcessor<T> implements Processor<T> {

    private final TypeReference<T> mTypeReference;

    public ApiListResponseProcessor(TypeReference<T> typeReference) {
        mTypeReference = typeReference;
    }

    public T processResponse(InputStream in) throws IOException {
        JsonParser<T> parser = new JsonParser<T>();
        return parser.parseToModel(in, mTypeReference);
    }
}
