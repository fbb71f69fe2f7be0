/*
 * Mutable bean grouping a search type string with its collection of AnalyzedSearchTerm entries;
 * both stay null until set.
 */
package com.jalmenex.life.client.util.analyzable;

import java.util.Collection;

/** A search sent for analysis. */
public class Search {
    private String type;
    /**
     * The collection is stored as given, so the caller and this bean share it.
     */
    private Collection<AnalyzedSearchTerm> terms;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Collection<AnalyzedSearchTerm> getTerms() {
        return terms;
    }

    public void setTerms(Collection<AnalyzedSearchTerm> terms) {
        this.terms = terms;
    }

}
