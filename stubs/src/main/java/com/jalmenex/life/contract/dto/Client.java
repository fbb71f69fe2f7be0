// Stand-in for the platform's API: contract DTO.
package com.jalmenex.life.contract.dto;

public class Client {
    private String identifier;

    public Client() {
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
}
