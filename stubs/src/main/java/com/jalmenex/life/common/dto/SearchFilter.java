// Stand-in for the platform's API: common DTO SearchFilter.
package com.jalmenex.life.common.dto;

import java.util.List;

public class SearchFilter {
    private String field;
    private String from;
    private String to;
    private List<String> values;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }
}
