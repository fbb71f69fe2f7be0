/*
 * Holds the attributes of an O element as bound by Jackson's XML mapper, and MP carries one
 * instance as its O child. Each annotated field takes one attribute by its local name. An absent
 * attribute leaves its field null, and the accessors add no checks or derived values.
 */
package com.jalmenex.life.client.ukf;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.math.BigDecimal;

public class O {

    @JacksonXmlProperty(isAttribute = true, localName = "ai")
    protected String ai;
    @JacksonXmlProperty(isAttribute = true, localName = "p")
    protected String p;
    @JacksonXmlProperty(isAttribute = true, localName = "b")
    protected String b;
    /**
     * Attribute text is parsed into BigDecimal rather than kept as a string, so "12.50" keeps its
     * scale of 2. Text that is not a number makes the mapper fail on the whole document rather
     * than leaving w null.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "w")
    protected BigDecimal w;
    /**
     * Parsed as Integer rather than kept as text, like w and c, so attribute text that cannot
     * become an Integer stops the whole read.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "h")
    protected Integer h;
    @JacksonXmlProperty(isAttribute = true, localName = "c")
    protected BigDecimal c;
    @JacksonXmlProperty(isAttribute = true, localName = "x")
    protected String x;

    /**
     * The fields from aid through et are all kept as raw strings, whatever their content.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "aid")
    protected String aid;

    @JacksonXmlProperty(isAttribute = true, localName = "pd")
    protected String pd;

    @JacksonXmlProperty(isAttribute = true, localName = "bd")
    protected String bd;

    @JacksonXmlProperty(isAttribute = true, localName = "wd")
    protected String wd;

    @JacksonXmlProperty(isAttribute = true, localName = "hd")
    protected String hd;

    @JacksonXmlProperty(isAttribute = true, localName = "cda")
    protected String cda;

    @JacksonXmlProperty(isAttribute = true, localName = "cd")
    protected String cd;

    @JacksonXmlProperty(isAttribute = true, localName = "xd")
    protected String xd;

    /**
     * The Java property is et but the attribute is ed. The field's annotation renames the whole
     * property, so getEt and setEt read and write attribute ed.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "ed")
    protected String et;

    /**
     * Each accessor below only returns or assigns its field, with no copying, defaulting or
     * conversion.
     */
    public String getAi() {
        return ai;
    }

    public void setAi(String value) {
        this.ai = value;
    }

    public String getP() {
        return p;
    }

    public void setP(String value) {
        this.p = value;
    }

    public String getB() {
        return b;
    }

    public void setB(String value) {
        this.b = value;
    }

    public BigDecimal getW() {
        return w;
    }

    public void setW(BigDecimal value) {
        this.w = value;
    }

    public Integer getH() {
        return h;
    }

    public void setH(Integer value) {
        this.h = value;
    }

    public BigDecimal getC() {
        return c;
    }

    public void setC(BigDecimal value) {
        this.c = value;
    }

    public String getX() {
        return x;
    }

    public void setX(String value) {
        this.x = value;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getPd() {
        return pd;
    }

    public void setPd(String pd) {
        this.pd = pd;
    }

    public String getBd() {
        return bd;
    }

    public void setBd(String bd) {
        this.bd = bd;
    }

    public String getWd() {
        return wd;
    }

    public void setWd(String wd) {
        this.wd = wd;
    }

    public String getHd() {
        return hd;
    }

    public void setHd(String hd) {
        this.hd = hd;
    }

    public String getCda() {
        return cda;
    }

    public void setCda(String cda) {
        this.cda = cda;
    }

    public String getCd() {
        return cd;
    }

    public void setCd(String cd) {
        this.cd = cd;
    }

    public String getXd() {
        return xd;
    }

    public void setXd(String xd) {
        this.xd = xd;
    }

    public String getEt() {
        return et;
    }

    public void setEt(String et) {
        this.et = et;
    }
}
