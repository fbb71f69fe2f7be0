// Stand-in for the platform's API: common DTO SuggestionRequest.
package com.jalmenex.life.common.dto;

public class SuggestionRequest {
}
