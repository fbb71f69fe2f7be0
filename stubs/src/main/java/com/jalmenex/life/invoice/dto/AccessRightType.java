// Stand-in for the platform's API: type of object an access right is on.
package com.jalmenex.life.invoice.dto;

public enum AccessRightType {
    INSURED_PERSON
}
