// Stand-in for the platform's API: contract DTO.
package com.jalmenex.life.contract.dto;

public class RegisterPatient {
    private String regInstVxNumber;
    private Client actingSamClient;

    public RegisterPatient() {
    }

    public String getRegInstVxNumber() {
        return regInstVxNumber;
    }

    public void setRegInstVxNumber(String regInstVxNumber) {
        this.regInstVxNumber = regInstVxNumber;
    }

    public Client getActingSamClient() {
        return actingSamClient;
    }

    public void setActingSamClient(Client actingSamClient) {
        this.actingSamClient = actingSamClient;
    }
}
