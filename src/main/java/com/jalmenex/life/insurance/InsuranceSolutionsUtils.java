/*
 * Calls the invoice service's Dalimed clearing-house key generation only when the shell's login
 * state reports the INVOICE_MANAGEMENT feature, and otherwise does nothing.
 */
package com.jalmenex.life.insurance;

import com.jalmenex.life.client.InvoiceService;
import com.jalmenex.life.client.Shell;

public class InsuranceSolutionsUtils {

  public static final String FEATURE = "INVOICE_MANAGEMENT";

  public static void generateSecretKeysForDALiMED(Shell shell, InvoiceService invoiceService) {
    if (shell.getLoginState().hasFeature(FEATURE)) {
      invoiceService.generateSecretKeysForDalimedClearingHouse();
    }
  }
}
