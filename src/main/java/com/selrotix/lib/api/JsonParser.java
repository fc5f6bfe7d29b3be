/*
 * Wraps a Jackson ObjectMapper that converts JSON to model objects and back, reading from a stream
 * or a string, with either a Class or a TypeReference as the target type.
 */
package com.selrotix.lib.api;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.PropertyNamingStrategy;
import org.codehaus.jackson.type.TypeReference;

public class JsonParser<T> {

    private final ObjectMapper mMapper = new ObjectMapper();

    public JsonParser() {
        // Maps Java property names to lower case with underscores in both directions, so a field
        // userName reads and writes the JSON key user_name.
        mMapper.setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);
    }

    public T parseToModel(InputStream in, Class<T> classOfType) throws JsonParseException, JsonMappingException,
            IOException {
        return mMapper.readValue(in, classOfType);
    }

    public T parseToModel(String in, Class<T> classOfType) throws JsonParseException, JsonMappingException,
            IOException {
        return mMapper.readValue(in, classOfType);
    }

    public T parseToModel(String in, TypeReference<T> typeReference) throws JsonParseException, JsonMappingException,
            IOException {
        return mMapper.readValue(in, typeReference);
    }

    public T parseToModel(InputStream in, TypeReference<T> typeReference) throws JsonParseException, JsonMappingException,
            IOException {
        return mMapper.readValue(in, typeReference);
    }

    /**
     * Serialises with the same naming rule, so its output matches what parseToModel expects.
     */
    public String writeFromModel(T model) throws IOException {
        return mMapper.writeValueAsString(model);
    }
}
