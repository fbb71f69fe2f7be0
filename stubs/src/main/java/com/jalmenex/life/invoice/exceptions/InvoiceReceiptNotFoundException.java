// Stand-in for the platform's API: invoice exception InvoiceReceiptNotFoundException.
package com.jalmenex.life.invoice.exceptions;

import com.jalmenex.life.common.exceptions.ElementNotFoundException;

public class InvoiceReceiptNotFoundException extends ElementNotFoundException {
    public InvoiceReceiptNotFoundException(String message) {
        super(message);
    }
}
