// Stand-in for the platform's API: what a search text may mean: the values it matches, by field.
package com.jalmenex.life.appointment.dto;

import com.jalmenex.life.common.dto.SuggestionResponse;
import java.util.List;

public class SearchIntentResponse {
    private List<SuggestionResponse> intents;

    public List<SuggestionResponse> getIntents() { return intents; }
    public void setIntents(List<SuggestionResponse> intents) { this.intents = intents; }
}
