// Stand-in for the platform's API: identification DTO ProviderCaseInfoResult.
package com.jalmenex.is.identification.dto;

public class ProviderCaseInfoResult {
}
