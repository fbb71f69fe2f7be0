package com.jalmenex.life.client.ukf;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Element with single P, A and O children, repeated S and U children, and attributes. Two names
 * are used both for a child element and for an attribute, so each is split across differently
 * named fields. Element A is held in a and attribute a in aAttr. Elements U are held in u2 and
 * attribute U in u.
 */
public class MP {

    /**
     * Converts a U child element, read as a tree, into a U; created once for all MP objects.
     */
    private static final XmlMapper U_CONVERTER = new XmlMapper();

    @JacksonXmlProperty(localName = "P")
    protected P p;
    @JacksonXmlProperty(localName = "A")
    protected A a;
    @JacksonXmlProperty(localName = "O")
    protected O o;
    /**
     * Each S child sits directly inside this element with no wrapper element and is kept in the
     * order read.
     */
    @JacksonXmlProperty(localName = "S")
    @JacksonXmlElementWrapper(useWrapping = false)
    protected List<S> s;
    @JacksonXmlProperty(localName = "U")
    @JacksonXmlElementWrapper(useWrapping = false)
    protected List<U> u2;
    @JacksonXmlProperty(isAttribute = true, localName = "v")
    protected String v;
    /**
     * Same local name as the U child elements above. The mapper keys properties by name alone, so
     * both are read through setUAttributeOrElement, which keeps only the attribute's text here.
     */
    @JacksonXmlProperty(localName = "U", isAttribute = true)
    protected String u;
    /**
     * Named aAttr because field a already holds the A child element. In the XML this is still
     * plain attribute a.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "a")
    protected Integer aAttr;
    /**
     * Like aAttr, this stays null when the attribute is absent. Text that is not a whole number
     * makes the read fail.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "z")
    protected Integer z;
    @JacksonXmlProperty(isAttribute = true, localName = "l")
    protected String l;

    @JacksonXmlProperty(isAttribute = true, localName = "llcs")
    protected String llcs;

    @JacksonXmlProperty(isAttribute = true, localName = "lccs")
    protected String lccs;

    @JacksonXmlProperty(isAttribute = true, localName = "iv")
    protected String iv;

    @JacksonXmlProperty(isAttribute = true, localName = "oid")
    protected String oid;

    @JacksonXmlProperty(isAttribute = true, localName = "on")
    protected String on;

    @JacksonXmlProperty(isAttribute = true, localName = "so")
    protected String so;


    public String getLlcs() {
        return llcs;
    }

    public void setLlcs(String llcs) {
        this.llcs = llcs;
    }

    public String getLccs() {
        return lccs;
    }

    public void setLccs(String lccs) {
        this.lccs = lccs;
    }

    public String getIv() {
        return iv;
    }

    public void setIv(String iv) {
        this.iv = iv;
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getOn() {
        return on;
    }

    public void setOn(String on) {
        this.on = on;
    }

    public String getSo() {
        return so;
    }

    public void setSo(String so) {
        this.so = so;
    }


    /**
     * Gets the value of the p property.
     *
     * @return possible object is
     * {@link P }
     */
    public P getP() {
        return p;
    }

    /**
     * Sets the value of the p property.
     *
     * @param value allowed object is
     *              {@link P }
     */
    public void setP(P value) {
        this.p = value;
    }

    /**
     * Gets the value of the a property.
     *
     * @return possible object is
     * {@link A }
     */
    public A getA() {
        return a;
    }

    /**
     * Sets the value of the a property.
     *
     * @param value allowed object is
     *              {@link A }
     */
    public void setA(A value) {
        this.a = value;
    }

    /**
     * Gets the value of the o property.
     *
     * @return possible object is
     * {@link O }
     */
    public O getO() {
        return o;
    }

    /**
     * Sets the value of the o property.
     *
     * @param value allowed object is
     *              {@link O }
     */
    public void setO(O value) {
        this.o = value;
    }

    /**
     * Gets the value of the s property.
     *
     * @return possible object is
     * {@link S }
     */
    public List<S> getS() {
        // Never returns null. The list is created on the first call and returned live, so changes
        // to it change this object.
        if (s == null) {
            s = new ArrayList<S>();
        }
        return this.s;
    }

    /**
     * Gets the value of the u2 property.
     *
     * @return possible object is
     * {@link U }
     */
    @JsonIgnore
    public List<U> getU2() {
        // Same lazily created, live list as getS.
        if (u2 == null) {
            u2 = new ArrayList<U>();
        }
        return this.u2;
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
     * Gets the value of the u property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getU() {
        return u;
    }

    /**
     * Sets the value of the u property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setU(String value) {
        this.u = value;
    }

    /**
     * Reads attribute U and each U child element: the attribute arrives as text, an element as an
     * object of its attributes, which is added to u2.
     */
    @JsonSetter("U")
    private void setUAttributeOrElement(JsonNode value) {
        if (value.isObject()) {
            getU2().add(U_CONVERTER.convertValue(value, U.class));
        } else {
            u = value.asText();
        }
    }

    /**
     * Gets the value of the aAttr property.
     *
     * @return possible object is
     * {@link Integer }
     */
    public Integer getAAttr() {
        return aAttr;
    }

    /**
     * Sets the value of the aAttr property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    public void setAAttr(Integer value) {
        this.aAttr = value;
    }

    /**
     * Gets the value of the z property.
     *
     * @return possible object is
     * {@link Integer }
     */
    public Integer getZ() {
        return z;
    }

    /**
     * Sets the value of the z property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    public void setZ(Integer value) {
        this.z = value;
    }

    /**
     * Gets the value of the l property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getL() {
        return l;
    }

    /**
     * Sets the value of the l property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setL(String value) {
        this.l = value;
    }

    /**
     * Second accessor pair over the same aAttr field as getAAttr and setAAttr. Both pairs read and
     * write one value.
     */
    public Integer getaAttr() {
        return aAttr;
    }

    public void setaAttr(Integer aAttr) {
        this.aAttr = aAttr;
    }

}
