// Stand-in for the platform's API: appointment enum.
package com.jalmenex.life.appointment.dto;

public enum TargetType {
    INSTITUTION, CALLCENTER
}
