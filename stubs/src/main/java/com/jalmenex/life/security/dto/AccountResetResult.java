// Stand-in for the platform's API: security DTO AccountResetResult.
package com.jalmenex.life.security.dto;

import java.util.Collection;
import org.joda.time.DateTime;

public class AccountResetResult {
    private LoginResult loginResult;
    private String username;
    private DateTime resetAt;
    private Collection<String> needsClassificationRight;
    private Collection<String> needsPseudonym;

    public LoginResult getLoginResult() {
        return loginResult;
    }

    public void setLoginResult(LoginResult loginResult) {
        this.loginResult = loginResult;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public DateTime getResetAt() {
        return resetAt;
    }

    public void setResetAt(DateTime resetAt) {
        this.resetAt = resetAt;
    }

    public Collection<String> getNeedsClassificationRight() {
        return needsClassificationRight;
    }

    public void setNeedsClassificationRight(Collection<String> needsClassificationRight) {
        this.needsClassificationRight = needsClassificationRight;
    }

    public Collection<String> getNeedsPseudonym() {
        return needsPseudonym;
    }

    public void setNeedsPseudonym(Collection<String> needsPseudonym) {
        this.needsPseudonym = needsPseudonym;
    }
}
