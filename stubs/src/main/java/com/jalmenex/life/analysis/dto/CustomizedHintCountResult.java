// Stand-in for the platform's API: analysis DTO.
package com.jalmenex.life.analysis.dto;

public class CustomizedHintCountResult {
}
