// Stand-in for the platform's API: access control right type.
package com.jalmenex.life.invoice.dto;

public enum AccessControlType {
    INSERT, DENY_INSERT, FUTURE_ACCESS
}
