// Stand-in for the platform's API: participant DTO ServicePin.
package com.jalmenex.life.participant.dto;

public class ServicePin {
}
