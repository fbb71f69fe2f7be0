// Stand-in for the platform's API: newsletter.
package com.jalmenex.life.messaging.dto;

public class Newsletter {
    private String id;

    public Newsletter() {
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
}
