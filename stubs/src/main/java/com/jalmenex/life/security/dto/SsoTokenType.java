// Stand-in for the platform's API: security enum SsoTokenType.
package com.jalmenex.life.security.dto;

public enum SsoTokenType {
    ANONYMOUS_JWT
}
