package com.jalmenex.life.authentication;

import com.jalmenex.life.security.dto.AuthToken;

/** A signed authentication token together with the credential keys that signed it. */
public class AuthKey {
    private final CredentialKeys privateKey;
    private final AuthToken token;

    public AuthKey(CredentialKeys privateKey, AuthToken token) {
        this.privateKey = privateKey;
        this.token = token;
    }

    public CredentialKeys getPrivateKey() {
        return privateKey;
    }

    public AuthToken getToken() {
        return token;
    }
}
