/*
 * Carries the outcome of a login as a mutable bean: whether two-factor auth is required, the last
 * login time, credential expiry state and date, a workflow check flag, and whether the app has
 * permissions.
 */
package com.jalmenex.life.client.util;

import org.joda.time.DateTime;

/** What a login tells the app. */
public class ClientLoginResult {
    /**
     * Boolean wrapper, like workflowCheckFailed, so it can be null as well as true or false; unbox
     * it only after a null check.
     */
    private Boolean twoFactorAuthRequired;
    private DateTime lastLogin;
    /**
     * A primitive, like hasAppPermissions, so it reads false when never set, and an unset result
     * looks like a credential that has not expired.
     */
    private boolean credentialExpired;
    private DateTime credentialExpirationDate;
    private Boolean workflowCheckFailed;
    private boolean hasAppPermissions;

    public Boolean getTwoFactorAuthRequired() {
        return twoFactorAuthRequired;
    }

    public void setTwoFactorAuthRequired(Boolean twoFactorAuthRequired) {
        this.twoFactorAuthRequired = twoFactorAuthRequired;
    }

    public DateTime getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(DateTime lastLogin) {
        this.lastLogin = lastLogin;
    }

    public boolean isCredentialExpired() {
        return credentialExpired;
    }

    public void setCredentialExpired(boolean credentialExpired) {
        this.credentialExpired = credentialExpired;
    }

    public DateTime getCredentialExpirationDate() {
        return credentialExpirationDate;
    }

    public void setCredentialExpirationDate(DateTime credentialExpirationDate) {
        this.credentialExpirationDate = credentialExpirationDate;
    }

    public Boolean getWorkflowCheckFailed() {
        return workflowCheckFailed;
    }

    public void setWorkflowCheckFailed(Boolean workflowCheckFailed) {
        this.workflowCheckFailed = workflowCheckFailed;
    }

    public boolean getHasAppPermissions() {
        return hasAppPermissions;
    }

    public void setHasAppPermissions(boolean hasAppPermissions) {
        this.hasAppPermissions = hasAppPermissions;
    }

}
