// Stand-in for the platform's API: canonical bytes of a right, the input of its signature.
package com.jalmenex.life.medicaldata.dto;

import org.joda.time.DateTime;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

final class RawData {
    private RawData() {
    }

    /** Joins the values with '|': text as is, times as epoch millis, bytes as Base64, null as "". */
    static byte[] of(Object... values) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            Object v = values[i];
            if (i > 0) {
                b.append('|');
            }
            if (v instanceof DateTime) {
                b.append(((DateTime) v).getMillis());
            } else if (v instanceof byte[]) {
                b.append(Base64.getEncoder().encodeToString((byte[]) v));
            } else if (v != null) {
                b.append(v);
            }
        }
        return b.toString().getBytes(StandardCharsets.UTF_8);
    }
}
