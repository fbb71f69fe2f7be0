// Stand-in for the platform's API: pki enum ParticipantType.
package com.jalmenex.life.pki.dto;

public enum ParticipantType {
    P, I
}
