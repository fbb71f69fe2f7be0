// Stand-in for the platform's API: kind of ident hash change.
package com.jalmenex.life.invoice.dto;

public enum IdentHashChangeType {
    GRANTED, DENIED
}
