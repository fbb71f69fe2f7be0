package com.jalmenex.life.client.ukf;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

public class R {

    @JacksonXmlProperty(isAttribute = true, localName = "t")
    protected String t;
    @JacksonXmlProperty(isAttribute = true, localName = "x")
    protected String x;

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

    public String getX() {
        return x;
    }

    public void setX(String x) {
        this.x = x;
    }
}
