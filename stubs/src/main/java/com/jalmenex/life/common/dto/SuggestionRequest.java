// Stand-in for the platform's API: common DTO SuggestionRequest (text to complete, in which fields).
package com.jalmenex.life.common.dto;

import java.util.List;

public class SuggestionRequest {
    private String text;
    private List<String> fields;

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public List<String> getFields() { return fields; }
    public void setFields(List<String> fields) { this.fields = fields; }
}
