// Stand-in for the platform's API: common DTO SearchTerm.
package com.jalmenex.life.common.dto;

import java.util.List;

public class SearchTerm {
    private String term;
    private List<String> fieldsToSearch;

    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public List<String> getFieldsToSearch() {
        return fieldsToSearch;
    }

    public void setFieldsToSearch(List<String> fieldsToSearch) {
        this.fieldsToSearch = fieldsToSearch;
    }
}
