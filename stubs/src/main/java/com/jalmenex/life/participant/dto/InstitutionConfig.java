// Stand-in for the platform's API: participant DTO InstitutionConfig.
package com.jalmenex.life.participant.dto;

import java.util.Map;

public class InstitutionConfig {
    private String id;
    private Map<String, String> properties;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
