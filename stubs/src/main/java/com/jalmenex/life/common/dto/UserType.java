// Stand-in for the platform's API: common enum UserType.
package com.jalmenex.life.common.dto;

public enum UserType {
    ADHOC, HCP, PATIENT, PRACTICE
}
