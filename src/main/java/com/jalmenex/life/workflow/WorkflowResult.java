/*
 * Holds the outcome of a remote workflow as plain mutable fields: the session event it caused, its
 * label, a client credential, a callback URL, login metadata and one-time-password handover data.
 * Nothing is checked or defaulted, so each getter returns null until its setter has been called.
 */
package com.jalmenex.life.workflow;

import com.jalmenex.life.authentication.PrivateCredential;
import com.jalmenex.life.serviceinformation.dto.WorkflowLabels;

import java.util.Map;

/** What a remote workflow handed back to the app. */
public class WorkflowResult {
    private SessionEvent sessionEvent;
    private WorkflowLabels workflowLabel;
    private PrivateCredential clientToken;
    private String callbackUrl;
    /**
     * Both maps are stored by reference as passed in, so later changes to the caller's map show
     * through the getters.
     */
    private Map<String, String> loginMetadata;
    private Map<String, String> otpHandoverData;

    public SessionEvent getSessionEvent() {
        return sessionEvent;
    }

    public void setSessionEvent(SessionEvent sessionEvent) {
        this.sessionEvent = sessionEvent;
    }

    public WorkflowLabels getWorkflowLabel() {
        return workflowLabel;
    }

    public void setWorkflowLabel(WorkflowLabels workflowLabel) {
        this.workflowLabel = workflowLabel;
    }

    public PrivateCredential getClientToken() {
        return clientToken;
    }

    public void setClientToken(PrivateCredential clientToken) {
        this.clientToken = clientToken;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public Map<String, String> getLoginMetadata() {
        return loginMetadata;
    }

    public void setLoginMetadata(Map<String, String> loginMetadata) {
        this.loginMetadata = loginMetadata;
    }

    public Map<String, String> getOtpHandoverData() {
        return otpHandoverData;
    }

    public void setOtpHandoverData(Map<String, String> otpHandoverData) {
        this.otpHandoverData = otpHandoverData;
    }
}
