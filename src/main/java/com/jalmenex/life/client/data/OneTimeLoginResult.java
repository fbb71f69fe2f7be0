/*
 * Holds the outcome of a one-time-password login as a plain bean with a uid, a string map and two
 * failure flags. Each value is set and read through its own accessor, with no checks.
 */
package com.jalmenex.life.client.data;

import java.util.Map;

/** Outcome of a login with a one-time password. */
public class OneTimeLoginResult {
    private String cgmUid;
    private Map<String,String> optionalData;
    /**
     * Both flags are boxed Booleans, so each can be null as well as true or false. Unboxing an
     * unset flag, as in if or !, throws a NullPointerException.
     */
    private Boolean workflowCheckFailed;
    private Boolean otpLoginFailed;

    public String getCgmUid() {
        return cgmUid;
    }

    public void setCgmUid(String cgmUid) {
        this.cgmUid = cgmUid;
    }

    public Map<String,String> getOptionalData() {
        return optionalData;
    }

    public void setOptionalData(Map<String,String> optionalData) {
        this.optionalData = optionalData;
    }

    public Boolean getWorkflowCheckFailed() {
        return workflowCheckFailed;
    }

    public void setWorkflowCheckFailed(Boolean workflowCheckFailed) {
        this.workflowCheckFailed = workflowCheckFailed;
    }

    public Boolean getOtpLoginFailed() {
        return otpLoginFailed;
    }

    public void setOtpLoginFailed(Boolean otpLoginFailed) {
        this.otpLoginFailed = otpLoginFailed;
    }

}
