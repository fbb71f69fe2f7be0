// Stand-in for the platform's API: security DTO Invitation.
package com.jalmenex.life.security.dto;

public class Invitation {
}
