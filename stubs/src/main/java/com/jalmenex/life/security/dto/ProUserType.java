// Stand-in for the platform's API: security enum ProUserType.
package com.jalmenex.life.security.dto;

public enum ProUserType {
    AIS, ASSISTANT, CALL_CENTER, HCP
}
