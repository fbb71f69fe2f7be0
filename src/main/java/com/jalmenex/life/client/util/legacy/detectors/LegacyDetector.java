/*
 * Pairs a check on raw payload bytes with mapping between current and legacy types.
 */
package com.jalmenex.life.client.util.legacy.detectors;

import java.io.IOException;

public interface LegacyDetector<CURRENT, LEGACY> {
    boolean isLegacy(byte[] input) throws IOException;

    CURRENT mapFromLegacy(LEGACY legacy);

    LEGACY mapToLegacy(CURRENT object);
}
