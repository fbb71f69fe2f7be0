// Stand-in for the platform's API: oauth2 DTO Scope.
package com.jalmenex.life.oauth2.dto;

public class Scope {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
