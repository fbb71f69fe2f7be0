package com.jalmenex.life.client.ukf;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Element whose M, R and X children are gathered into one list, entries, in the order they are
 * added. This keeps their interleaving rather than splitting them by type.
 */
public class S {

    /**
     * Holds only M, R and X instances, added through the setters below.
     */
    protected List<Object> entries;
    @JacksonXmlProperty(isAttribute = true, localName = "t")
    protected String t;
    @JacksonXmlProperty(isAttribute = true, localName = "c")
    protected String c;
    @JacksonXmlProperty(isAttribute = true, localName = "cs")
    protected String cs;

    /**
     * Gets the value of the entries property.
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the entries property.
     *
     * @return possible object is
     * {@link R }
     * {@link X }
     * {@link M }
     */
    public List<Object> getEntries() {
        // Never null. Created on the first call and returned live, so changes to the list change
        // this object.
        if (entries == null) {
            entries = new ArrayList<Object>();
        }
        return this.entries;
    }

    @JacksonXmlProperty(isAttribute = false, localName = "M")
    public M getM() {
        // Always returns null. M values are reachable only through entries.
        return null;
    }

    public void setM(M m) {
        // Appends rather than replaces, so every call adds one more entry. Nothing here removes
        // duplicates or nulls.
        getEntries().add(m);
    }

    @JacksonXmlProperty(isAttribute = false, localName = "R")
    public R getR() {
        return null;
    }

    public void setR(R r) {
        // Same as setM, for R.
        getEntries().add(r);
    }

    @JacksonXmlProperty(isAttribute = false, localName = "X")
    public X getX() {
        return null;
    }

    public void setX(X x) {
        // Same as setM, for X.
        getEntries().add(x);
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

    public String getCs() {
        return cs;
    }

    public void setCs(String cs) {
        this.cs = cs;
    }
}
