// Stand-in for the platform's API: security DTO ProUserRole.
package com.jalmenex.life.security.dto;

public class ProUserRole {
}
