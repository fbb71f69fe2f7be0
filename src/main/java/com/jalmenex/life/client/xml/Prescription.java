/*
 * Binds an XML root to a list of bundles: each repeated Bundle child element becomes one Bundle,
 * and elements the class doesn't map are skipped.
 */
package com.jalmenex.life.client.xml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.List;

/** An XML document holding one or more e-prescription bundles as repeated Bundle elements. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Prescription {
    /**
     * With wrapping off, the Bundle elements sit directly under the root, and Jackson adds one
     * list item per element.
     */
    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "Bundle")
    private List<Bundle> bundles = new ArrayList<>();

    public List<Bundle> getBundles() {
        return bundles;
    }

    public void setBundles(List<Bundle> bundles) {
        this.bundles = bundles;
    }
}
