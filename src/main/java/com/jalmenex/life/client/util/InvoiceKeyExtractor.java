/*
 * Resolves the KeyContainer of an invoice document through the invoice service, passing the ids in
 * the order objectId, documentId, objectType.
 */
package com.jalmenex.life.client.util;

import com.jalmenex.life.common.dto.KeyContainer;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.invoice.api.InvoiceService;

import javax.annotation.Nonnull;

/**
 * KeyExtractor for invoices, backed by the invoice service.
 *
 */
public class InvoiceKeyExtractor extends KeyExtractor {

    private final InvoiceService invoiceService;

    public InvoiceKeyExtractor(@Nonnull InvoiceService invoiceService) {
        this.invoiceService = invoiceService;
    }

    @Override
    public KeyContainer fillKeyContainer(@Nonnull String objectType, @Nonnull String objectId, @Nonnull String documentId) {
        // The base class allows a null document id, but here it is rejected with
        // BadArgumentException before the service is called.
        if(documentId != null){
            return invoiceService.fillKeyContainer(objectId, documentId, objectType);
        }else{
            throw new BadArgumentException("The empty document id for invoice "+objectId+" is not allowed");
        }
    }

}
