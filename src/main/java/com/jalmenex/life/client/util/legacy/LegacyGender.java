package com.jalmenex.life.client.util.legacy;

/** The older form of a gender; the constant names equal the codes of the gender catalog. */
public enum LegacyGender {
    MALE, FEMALE, UNKNOWN
}
