// Stand-in for the outside JSON mapping library: JSON factories whose codec is a (tolerant) mapping.
package com.jalmenex.life.jsonmapping;

import com.fasterxml.jackson.core.JsonFactory;

public final class JsonMappingFactory {

    // ObjectMapper builds its own MappingJsonFactory with itself as codec; mappers are thread-safe once set up.
    private static final JsonFactory TOLERANT = new TolerantJsonMapping().getFactory();
    private static final JsonFactory DEFAULT = new JsonMapping().getFactory();

    private JsonMappingFactory() {
    }

    public static JsonFactory tolerantFactory() {
        return TOLERANT;
    }

    public static JsonFactory defaultFactory() {
        return DEFAULT;
    }
}
