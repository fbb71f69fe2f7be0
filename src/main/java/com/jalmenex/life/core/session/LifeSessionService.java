/*
 * Keeps the current LoginState in one replaceable field. BackendCall passes this service into the
 * relogin step.
 */
package com.jalmenex.life.core.session;

import com.jalmenex.life.client.util.LoginState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LifeSessionService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LifeSessionService.class);

    /**
     * Starts with a fresh LoginState, so the getter returns null only after setLoginState(null).
     */
    private LoginState loginState = new LoginState();

    public LifeSessionService() {
    }

    /**
     * @return Current login state containing all current login states and authentication credentials.
     */
    public LoginState getLoginState() {
        return this.loginState;
    }

    public void setLoginState(final LoginState loginState) {
        this.loginState = loginState;
    }

}
