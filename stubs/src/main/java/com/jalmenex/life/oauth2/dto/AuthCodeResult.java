// Stand-in for the platform's API: oauth2 DTO AuthCodeResult.
package com.jalmenex.life.oauth2.dto;

public class AuthCodeResult {
}
