// Stand-in for the outside JSON mapping library: a mapping that ignores unknown properties.
package com.jalmenex.life.jsonmapping;

import com.fasterxml.jackson.databind.DeserializationFeature;

public class TolerantJsonMapping extends JsonMapping {

    public TolerantJsonMapping() {
        disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }
}
