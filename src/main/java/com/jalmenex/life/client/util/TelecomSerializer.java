/*
 * Writes a Telecom to JSON as a single string made of its data and type code joined by a pipe, or
 * as an empty string when the value, its data, its type or its type code is missing.
 */
package com.jalmenex.life.client.util;

import com.jalmenex.life.mdm.core.Telecom;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TelecomSerializer extends StdSerializer<Telecom> {


    TelecomSerializer() {
        super(Telecom.class);
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(TelecomSerializer.class);

    @Override
    public void serialize(Telecom value, JsonGenerator jgen, SerializerProvider provider) {
        String telecomString;
        if (value == null || StringUtils.isEmpty(value.getTelecomData()) || value.getType() == null || StringUtils.isEmpty(value.getType().getCode()))
            telecomString = "";
        else {
            // Pipes are removed from the data so that it adds no separator of its own; data
            // "05|55" with type code "P" becomes "0555|P".
            if (value.getTelecomData().contains("|"))
                telecomString = value.getTelecomData().replace("|", "");
            else
                telecomString = value.getTelecomData();

            telecomString += "|";
            telecomString += value.getType().getCode();
        }
        try {
            jgen.writeString(telecomString);
        } catch (IOException e) {
            // A write failure is logged at warn level and rethrown unchecked.
            LOGGER.warn("exception thrown during Telecom serialize. \t{}", e.getMessage());
            throw new UncheckedIOException(e);
        }
    }
}
