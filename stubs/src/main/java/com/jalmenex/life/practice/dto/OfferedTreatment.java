// Stand-in for the platform's API: practice DTO.
package com.jalmenex.life.practice.dto;

public class OfferedTreatment {
}
