// Stand-in for the outside JSON mapping library: a Jackson ObjectMapper with Joda-Time support.
package com.jalmenex.life.jsonmapping;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import java.util.TimeZone;

public class JsonMapping extends ObjectMapper {

    public JsonMapping() {
        registerModule(new JodaModule());
        disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        // DateTimes are read back in the JVM's default zone (Jackson's own default is UTC), as DateTime.now() makes them.
        setTimeZone(TimeZone.getDefault());
    }
}
