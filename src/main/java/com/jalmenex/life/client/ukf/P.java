package com.jalmenex.life.client.ukf;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Element made only of String attributes. Values pass through unparsed and stay null when absent.
 */
public class P {

    /**
     * Each localName fixes the attribute name in the XML, so renaming a field or its accessors
     * changes nothing in the written or read document.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "g")
    protected String g;
    @JacksonXmlProperty(isAttribute = true, localName = "f")
    protected String f;
    @JacksonXmlProperty(isAttribute = true, localName = "egk")
    protected String egk;
    @JacksonXmlProperty(isAttribute = true, localName = "b")
    protected String b;
    @JacksonXmlProperty(isAttribute = true, localName = "s")
    protected String s;

    @JacksonXmlProperty(isAttribute = true, localName = "t")
    protected String t;
    @JacksonXmlProperty(isAttribute = true, localName = "v")
    protected String v;
    @JacksonXmlProperty(isAttribute = true, localName = "z")
    protected String z;

    @JacksonXmlProperty(isAttribute = true, localName = "sd")
    protected String sd;

    /**
     * Gets the value of the g property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getG() {
        // Null when attribute g was absent from the input.
        return g;
    }

    /**
     * Sets the value of the g property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setG(String value) {
        this.g = value;
    }

    /**
     * Gets the value of the f property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getF() {
        return f;
    }

    /**
     * Sets the value of the f property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setF(String value) {
        this.f = value;
    }

    /**
     * Gets the value of the egk property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getEgk() {
        return egk;
    }

    /**
     * Sets the value of the egk property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setEgk(String value) {
        this.egk = value;
    }

    /**
     * Gets the value of the b property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getB() {
        return b;
    }

    /**
     * Sets the value of the b property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setB(String value) {
        this.b = value;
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

    public String getT() {
        return t;
    }

    public void setT(String t) {
        this.t = t;
    }

    public String getV() {
        return v;
    }

    public void setV(String v) {
        this.v = v;
    }

    public String getZ() {
        return z;
    }

    public void setZ(String z) {
        this.z = z;
    }

    public String getSd() {
        return sd;
    }

    public void setSd(String sd) {
        this.sd = sd;
    }
}
