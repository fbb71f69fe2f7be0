// Stand-in for the platform's API: invoice status.
package com.jalmenex.life.invoice.dto;

public enum InvoiceStatus {
    NEW, TEMP
}
