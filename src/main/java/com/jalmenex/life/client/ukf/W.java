package com.jalmenex.life.client.ukf;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Child of M, repeated without a wrapper. Each instance holds the w and s attributes of one W
 * element as unparsed Strings, null when absent.
 */
public class W {

    @JacksonXmlProperty(isAttribute = true, localName = "w")
    protected String w;
    @JacksonXmlProperty(isAttribute = true, localName = "s")
    protected String s;

    /**
     * Gets the value of the w property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getW() {
        return w;
    }

    /**
     * Sets the value of the w property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setW(String value) {
        this.w = value;
    }

    /**
     * Gets the value of the s property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getS() {
        return s;
    }

    /**
     * Sets the value of the s property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setS(String value) {
        this.s = value;
    }

}
