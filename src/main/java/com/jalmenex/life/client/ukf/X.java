package com.jalmenex.life.client.ukf;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * One of the entry types kept in the entries list of S. Its single attribute t is held as an
 * unparsed String.
 */
public class X {

    @JacksonXmlProperty(isAttribute = true, localName = "t")
    protected String t;

    /**
     * Gets the value of the t property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getT() {
        return t;
    }

    /**
     * Sets the value of the t property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setT(String value) {
        this.t = value;
    }

}
