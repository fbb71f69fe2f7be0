// Stand-in for the platform's API: encrypted accounting statement DTO.
package com.jalmenex.life.invoice.dto;

public class AccountingStatementEncrypted extends AbstractInvoiceEncrypted {
}
