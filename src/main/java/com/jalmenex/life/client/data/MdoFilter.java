/*
 * Collects the criteria of a medical data query: a date range, type names, a submission, creator,
 * owner, a transitive flag, MDO ids and a map from MDO id to version. It is a plain mutable bean;
 * the fields get their meaning only from the code that reads them.
 */
package com.jalmenex.life.client.data;

import java.util.Collection;
import java.util.Map;
import org.joda.time.LocalDate;

/** Filter for medical data queries; null fields do not restrict. */
public class MdoFilter {
    /**
     * Joda LocalDate carries a date with no time of day, unlike the DateTime on MDO.
     */
    private LocalDate from;
    private LocalDate until;
    /**
     * A String array rather than a collection, and the getter hands back the array itself, so
     * changes made through it show in the filter.
     */
    private String[] types;
    private String submission;
    private String creator;
    private String owner;
    /**
     * A boxed Boolean, so it can stay null as well as true or false.
     */
    private Boolean transitive;
    private Collection<String> mdoIds;
    /**
     * The values are boxed Integers, the same type as MDO.objVersion.
     */
    private Map<String,Integer> mdoIdToVersion;

    public LocalDate getFrom() {
        return from;
    }

    public void setFrom(LocalDate from) {
        this.from = from;
    }

    public LocalDate getUntil() {
        return until;
    }

    public void setUntil(LocalDate until) {
        this.until = until;
    }

    public String[] getTypes() {
        return types;
    }

    public void setTypes(String[] types) {
        this.types = types;
    }

    public String getSubmission() {
        return submission;
    }

    public void setSubmission(String submission) {
        this.submission = submission;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Boolean getTransitive() {
        return transitive;
    }

    public void setTransitive(Boolean transitive) {
        this.transitive = transitive;
    }

    public Collection<String> getMdoIds() {
        return mdoIds;
    }

    public void setMdoIds(Collection<String> mdoIds) {
        this.mdoIds = mdoIds;
    }

    public Map<String,Integer> getMdoIdToVersion() {
        return mdoIdToVersion;
    }

    public void setMdoIdToVersion(Map<String,Integer> mdoIdToVersion) {
        this.mdoIdToVersion = mdoIdToVersion;
    }

}
