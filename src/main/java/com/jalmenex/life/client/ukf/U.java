package com.jalmenex.life.client.ukf;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Element holding three String attributes, re, su and q. Each is passed through unparsed and stays
 * null when absent.
 */
public class U {

    @JacksonXmlProperty(isAttribute = true, localName = "re")
    protected String re;
    @JacksonXmlProperty(isAttribute = true, localName = "su")
    protected String su;
    @JacksonXmlProperty(isAttribute = true, localName = "q")
    protected String q;

    /**
     * Gets the value of the re property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getRe() {
        return re;
    }

    /**
     * Sets the value of the re property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setRe(String re) {
        this.re = re;
    }

    /**
     * Gets the value of the su property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getSu() {
        return su;
    }

    /**
     * Sets the value of the su property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setSu(String su) {
        this.su = su;
    }

    /**
     * Gets the value of the q property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getQ() {
        return q;
    }

    /**
     * Sets the value of the q property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setQ(String value) {
        this.q = value;
    }

}
