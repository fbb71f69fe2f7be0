package com.jalmenex.life.client.ukf;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Element with an optional run of W child elements plus attributes. Only p is typed as a number.
 * Every other attribute is a String and passes through unparsed.
 */
public class M {

    /**
     * With wrapping off, the W children sit directly inside this element with no enclosing list
     * element, for example <M><W w="1"/><W w="2"/></M>. Turning wrapping on would expect, and
     * write, an extra enclosing element around them.
     */
    @JacksonXmlProperty(isAttribute = false, localName = "W")
    @JacksonXmlElementWrapper(useWrapping = false)
    protected List<W> w;
    /**
     * Integer rather than int, so an absent attribute stays null instead of becoming 0. Text that
     * is not a whole number makes the read fail.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "p")
    protected Integer p;
    @JacksonXmlProperty(isAttribute = true, localName = "a")
    protected String a;
    @JacksonXmlProperty(isAttribute = true, localName = "f")
    protected String f;
    @JacksonXmlProperty(isAttribute = true, localName = "fd")
    protected String fd;
    @JacksonXmlProperty(isAttribute = true, localName = "m")
    protected String m;
    @JacksonXmlProperty(isAttribute = true, localName = "d")
    protected String d;
    @JacksonXmlProperty(isAttribute = true, localName = "v")
    protected String v;
    @JacksonXmlProperty(isAttribute = true, localName = "h")
    protected String h;
    @JacksonXmlProperty(isAttribute = true, localName = "t")
    protected String t;
    @JacksonXmlProperty(isAttribute = true, localName = "du")
    protected String du;
    @JacksonXmlProperty(isAttribute = true, localName = "dud")
    protected String dud;
    @JacksonXmlProperty(isAttribute = true, localName = "i")
    protected String i;
    @JacksonXmlProperty(isAttribute = true, localName = "r")
    protected String r;
    @JacksonXmlProperty(isAttribute = true, localName = "x")
    protected String x;

    @JacksonXmlProperty(isAttribute = true, localName = "dm")
    protected String dm;

    @JacksonXmlProperty(isAttribute = true, localName = "ed")
    protected String ed;

    @JacksonXmlProperty(isAttribute = true, localName = "ied")
    protected String ied;

    @JacksonXmlProperty(isAttribute = true, localName = "icd")
    protected String icd;

    @JacksonXmlProperty(isAttribute = true, localName = "ko")
    protected String ko;

    @JacksonXmlProperty(isAttribute = true, localName = "bmp")
    protected String bmp;

    @JacksonXmlProperty(isAttribute = true, localName = "hi")
    protected String hi;

    @JacksonXmlProperty(isAttribute = true, localName = "ps")
    protected String ps;

    @JacksonXmlProperty(isAttribute = true, localName = "gwe")
    protected String gwe;

    @JacksonXmlProperty(isAttribute = true, localName = "fs")
    protected String fs;

    @JacksonXmlProperty(isAttribute = true, localName = "dus")
    protected String dus;

    /**
     * Gets the value of the w property, creating the list on first access.
     */
    public List<W> getW() {
        // Never returns null. The list is created on the first call and the same live list is
        // returned afterwards, so adding to it changes this object. An element read with no W
        // children gives an empty list here.
        if (w == null) {
            w = new ArrayList<W>();
        }
        return this.w;
    }

    /**
     * Gets the value of the p property.
     *
     * @return possible object is
     * {@link Integer }
     */
    public Integer getP() {
        // Null when the attribute was absent. Callers that unbox to int must check first, or they
        // get a NullPointerException.
        return p;
    }

    /**
     * Sets the value of the p property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    public void setP(Integer value) {
        // Passing null clears the value.
        this.p = value;
    }

    /**
     * Gets the value of the a property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getA() {
        return a;
    }

    /**
     * Sets the value of the a property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setA(String value) {
        this.a = value;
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
     * Gets the value of the fd property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getFd() {
        return fd;
    }

    /**
     * Sets the value of the fd property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setFd(String value) {
        this.fd = value;
    }

    /**
     * Gets the value of the m property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getM() {
        return m;
    }

    /**
     * Sets the value of the m property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setM(String value) {
        this.m = value;
    }

    /**
     * Gets the value of the d property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getD() {
        return d;
    }

    /**
     * Sets the value of the d property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setD(String value) {
        this.d = value;
    }

    /**
     * Gets the value of the v property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getV() {
        return v;
    }

    /**
     * Sets the value of the v property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setV(String value) {
        this.v = value;
    }

    /**
     * Gets the value of the h property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getH() {
        return h;
    }

    /**
     * Sets the value of the h property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setH(String value) {
        this.h = value;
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

    /**
     * Gets the value of the du property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getDu() {
        return du;
    }

    /**
     * Sets the value of the du property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDu(String value) {
        this.du = value;
    }

    /**
     * Gets the value of the dud property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getDud() {
        return dud;
    }

    /**
     * Sets the value of the dud property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDud(String value) {
        this.dud = value;
    }

    /**
     * Gets the value of the i property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getI() {
        return i;
    }

    /**
     * Sets the value of the i property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setI(String value) {
        this.i = value;
    }

    /**
     * Gets the value of the r property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getR() {
        return r;
    }

    /**
     * Sets the value of the r property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setR(String value) {
        this.r = value;
    }

    /**
     * Gets the value of the x property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getX() {
        return x;
    }

    /**
     * Sets the value of the x property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setX(String x) {
        this.x = x;
    }

    public String getDm() {
        return dm;
    }

    public void setDm(String dm) {
        this.dm = dm;
    }

    public String getEd() {
        return ed;
    }

    public void setEd(String ed) {
        this.ed = ed;
    }

    public String getIed() {
        return ied;
    }

    public void setIed(String ied) {
        this.ied = ied;
    }

    public String getIcd() {
        return icd;
    }

    public void setIcd(String icd) {
        this.icd = icd;
    }

    public String getKo() {
        return ko;
    }

    public void setKo(String ko) {
        this.ko = ko;
    }

    public String getBmp() {
        return bmp;
    }

    public void setBmp(String bmp) {
        this.bmp = bmp;
    }

    public String getHi() {
        return hi;
    }

    public void setHi(String hi) {
        this.hi = hi;
    }

    public String getPs() {
        return ps;
    }

    public void setPs(String ps) {
        this.ps = ps;
    }

    public String getGwe() {
        return gwe;
    }

    public void setGwe(String gwe) {
        this.gwe = gwe;
    }

    public String getFs() {
        return fs;
    }

    public void setFs(String fs) {
        this.fs = fs;
    }

    public String getDus() {
        return dus;
    }

    public void setDus(String dus) {
        this.dus = dus;
    }
}
