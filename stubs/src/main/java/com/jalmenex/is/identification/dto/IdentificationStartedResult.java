// Stand-in for the platform's API: identification DTO IdentificationStartedResult.
package com.jalmenex.is.identification.dto;

public class IdentificationStartedResult {
}
