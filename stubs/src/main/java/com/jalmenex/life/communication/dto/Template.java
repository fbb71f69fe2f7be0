// Stand-in for the platform's API: messaging template (token and the fillers it expects).
package com.jalmenex.life.communication.dto;

import java.util.List;

public class Template {
    private String token;
    private List<String> filler;

    public Template() {
    }

    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }

    public List<String> getFiller() { return filler; }
    public void setFiller(List<String> filler) { this.filler = filler; }
}
