// Stand-in for the platform's API: participant class IdentificationResult.
package com.jalmenex.life.participant.api;

public class IdentificationResult {
}
