// Stand-in for the platform's API: security DTO DocCheckTokenResult.
package com.jalmenex.life.security.dto;

public class DocCheckTokenResult {
}
