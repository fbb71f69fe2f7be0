// Stand-in for the platform's API: security DTO RegisterInstitution.
package com.jalmenex.life.security.dto;

public class RegisterInstitution {
}
