// Stand-in for the platform's API: invoice exception InvoiceNotFoundException.
package com.jalmenex.life.invoice.exceptions;

import com.jalmenex.life.common.exceptions.ElementNotFoundException;

public class InvoiceNotFoundException extends ElementNotFoundException {
    public InvoiceNotFoundException(String message) {
        super(message);
    }
}
