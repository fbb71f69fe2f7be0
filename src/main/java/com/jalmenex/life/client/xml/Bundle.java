package com.jalmenex.life.client.xml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A FHIR bundle of an e-prescription, read from XML: its timestamp and its entries, each kept as
 * an untyped map (entry -> resource -> ...). Other elements are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Bundle {
    private Value timestamp;

    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "entry")
    private List<Object> entries = new ArrayList<>();

    public Value getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Value timestamp) {
        this.timestamp = timestamp;
    }

    public List<Object> getEntries() {
        return entries;
    }

    public void setEntries(List<Object> entries) {
        this.entries = entries;
    }

    /** A FHIR primitive: an element whose content is its value attribute. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Value {
        @JacksonXmlProperty(isAttribute = true)
        private String value;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
