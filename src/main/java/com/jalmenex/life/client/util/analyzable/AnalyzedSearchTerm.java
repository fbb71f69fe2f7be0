/*
 * Mutable bean describing one search condition, either as a list of term values or as a from/to
 * range, together with the names of the fields it applies to.
 */
package com.jalmenex.life.client.util.analyzable;

import java.util.List;

/** One term of a search sent for analysis: values or a range, and the fields searched. */
public class AnalyzedSearchTerm {
    private List<String> fieldsToSearch;
    private List<String> terms;
    /**
     * Both range bounds are plain strings, so any ordering they imply is left to whoever reads
     * them. Each stays null until set.
     */
    private String rangeFrom;
    private String rangeTo;

    public List<String> getFieldsToSearch() {
        return fieldsToSearch;
    }

    public void setFieldsToSearch(List<String> fieldsToSearch) {
        this.fieldsToSearch = fieldsToSearch;
    }

    public List<String> getTerms() {
        return terms;
    }

    public void setTerms(List<String> terms) {
        this.terms = terms;
    }

    public String getRangeFrom() {
        return rangeFrom;
    }

    public void setRangeFrom(String rangeFrom) {
        this.rangeFrom = rangeFrom;
    }

    public String getRangeTo() {
        return rangeTo;
    }

    public void setRangeTo(String rangeTo) {
        this.rangeTo = rangeTo;
    }

}
