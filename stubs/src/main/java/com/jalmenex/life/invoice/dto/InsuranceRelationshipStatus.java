// Stand-in for the platform's API: relationship of a participant to an insurance.
package com.jalmenex.life.invoice.dto;

public enum InsuranceRelationshipStatus {
    INSURED_PERSON
}
