// Stand-in for the outside JSON mapping library: static JSON conversion through a factory's codec.
package com.jalmenex.life.jsonmapping;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.io.InputStream;

public final class JsonMapper {

    private JsonMapper() {
    }

    private static ObjectMapper mapper(JsonFactory factory) {
        return factory.getCodec() instanceof ObjectMapper m ? m : new ObjectMapper(factory);
    }

    public static String toJson(JsonFactory factory, Object value) throws IOException {
        return mapper(factory).writeValueAsString(value);
    }

    public static <T> T fromJson(JsonFactory factory, byte[] json, Class<T> type) throws IOException {
        return mapper(factory).readValue(json, type);
    }

    public static <T> T fromJson(JsonFactory factory, String json, Class<T> type) throws IOException {
        return mapper(factory).readValue(json, type);
    }

    public static <T> T fromJson(JsonFactory factory, InputStream json, Class<T> type) throws IOException {
        return mapper(factory).readValue(json, type);
    }

    public static JsonNode rawFromJson(JsonFactory factory, String json) throws IOException {
        return mapper(factory).readTree(json);
    }
}
