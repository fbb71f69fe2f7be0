package com.jalmenex.life.client.ukf;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Holds one element's attributes. All of them are Strings, so values pass through exactly as read,
 * with no number or date parsing, and a malformed value never fails the read. An attribute missing
 * from the input leaves its field null.
 */
public class A {

    /**
     * The localName, not the field name, fixes the XML attribute name. Renaming a field or its
     * accessors leaves the XML unchanged. Changing a localName stops existing documents from being
     * read into that field and changes what is written.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "lanr")
    protected String lanr;
    @JacksonXmlProperty(isAttribute = true, localName = "idf")
    protected String idf;
    @JacksonXmlProperty(isAttribute = true, localName = "kik")
    protected String kik;
    @JacksonXmlProperty(isAttribute = true, localName = "n")
    protected String n;
    @JacksonXmlProperty(isAttribute = true, localName = "s")
    protected String s;
    @JacksonXmlProperty(isAttribute = true, localName = "z")
    protected String z;
    @JacksonXmlProperty(isAttribute = true, localName = "c")
    protected String c;
    @JacksonXmlProperty(isAttribute = true, localName = "p")
    protected String p;
    @JacksonXmlProperty(isAttribute = true, localName = "e")
    protected String e;
    @JacksonXmlProperty(isAttribute = true, localName = "t")
    protected String t;

    /**
     * Gets the value of the lanr property.
     *
     * @return possible object is
     * String
     */
    public String getLanr() {
        // Null when the attribute was absent from the input. No default is filled in.
        return lanr;
    }

    /**
     * Sets the value of the lanr property.
     *
     * @param value allowed object is
     *              String
     */
    public void setLanr(String value) {
        // Accepts null and any text. No format or length check is made here.
        this.lanr = value;
    }

    /**
     * Gets the value of the idf property.
     *
     * @return possible object is
     * String
     */
    public String getIdf() {
        return idf;
    }

    /**
     * Sets the value of the idf property.
     *
     * @param value allowed object is
     *              String
     */
    public void setIdf(String value) {
        this.idf = value;
    }

    /**
     * Gets the value of the kik property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getKik() {
        return kik;
    }

    /**
     * Sets the value of the kik property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setKik(String value) {
        this.kik = value;
    }

    /**
     * Gets the value of the n property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getN() {
        return n;
    }

    /**
     * Sets the value of the n property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setN(String value) {
        this.n = value;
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

    /**
     * Gets the value of the z property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getZ() {
        return z;
    }

    /**
     * Sets the value of the z property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setZ(String value) {
        this.z = value;
    }

    /**
     * Gets the value of the c property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getC() {
        return c;
    }

    /**
     * Sets the value of the c property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setC(String value) {
        this.c = value;
    }

    /**
     * Gets the value of the p property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getP() {
        return p;
    }

    /**
     * Sets the value of the p property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setP(String value) {
        this.p = value;
    }

    /**
     * Gets the value of the e property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getE() {
        return e;
    }

    /**
     * Sets the value of the e property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setE(String value) {
        this.e = value;
    }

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
