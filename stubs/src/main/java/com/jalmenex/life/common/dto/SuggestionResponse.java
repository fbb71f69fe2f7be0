// Stand-in for the platform's API: common DTO SuggestionResponse (the values of one field).
package com.jalmenex.life.common.dto;

import java.util.List;

public class SuggestionResponse {
    private String field;
    private List<String> suggestions;

    public String getField() { return field; }
    public void setField(String field) { this.field = field; }
    public List<String> getSuggestions() { return suggestions; }
    public void setSuggestions(List<String> suggestions) { this.suggestions = suggestions; }
}
