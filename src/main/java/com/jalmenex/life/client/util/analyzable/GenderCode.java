package com.jalmenex.life.client.util.analyzable;

/** Gender codes for analysis. */
public enum GenderCode {
    FEMALE, MALE, UNKNOWN
}
