/*
 * Parses e-prescription XML text into Bundle or Prescription objects with Jackson's XmlMapper,
 * reporting any read failure as a BadArgumentException.
 */
package com.jalmenex.life.client.util.prescription;

import com.jalmenex.life.client.xml.Bundle;
import com.jalmenex.life.client.xml.Prescription;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.IOException;

public class ErezeptReader {

    private final ObjectMapper mapper;

    public ErezeptReader() {
        // One mapper per reader; ERezeptTransformer creates a new reader for each call.
        this.mapper = new XmlMapper();
    }

    public Prescription parseXmlToPrescription(String xml) {
        try {
            return mapper.readValue(xml, Prescription.class);
        } catch (IOException e) {
            // Malformed XML and fields that cannot be bound both arrive here as IOException; only
            // their text is kept in the new message.
            throw new BadArgumentException("Error while reading and validating XML: " + e.toString());
        }
    }

    public Bundle parseXmlToBundle(String xml) {
        try {
            return this.mapper.readValue(xml, Bundle.class);
        } catch (IOException e) {
            throw new BadArgumentException("Error while reading and validating XML: " + e.toString());
        }
    }

}
