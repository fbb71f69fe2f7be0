// Stand-in for the platform's API: common DTO SuggestionResponse.
package com.jalmenex.life.common.dto;

public class SuggestionResponse {
}
