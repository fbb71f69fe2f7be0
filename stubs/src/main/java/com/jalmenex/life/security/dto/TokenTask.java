// Stand-in for the platform's API: security DTO TokenTask.
package com.jalmenex.life.security.dto;

import com.jalmenex.life.pki.dto.Credential;

public class TokenTask {
    private String id;
    private String type;
    private Credential credential;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Credential getCredential() {
        return credential;
    }

    public void setCredential(Credential credential) {
        this.credential = credential;
    }
}
