// Stand-in for the platform's API: security DTO ManagedAccountWorkflowStatus.
package com.jalmenex.life.security.dto;

public class ManagedAccountWorkflowStatus {
    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
