// Stand-in for the platform's API: contract DTO.
package com.jalmenex.life.contract.dto;

public class Service {
    private String identifier;

    public Service() {
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
}
