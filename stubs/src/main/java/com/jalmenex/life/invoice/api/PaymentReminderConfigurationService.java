// Stand-in for the platform's API: payment reminder configuration backend service.
package com.jalmenex.life.invoice.api;

import com.jalmenex.life.invoice.dto.PaymentReminderConfiguration;
import java.util.List;

public interface PaymentReminderConfigurationService {
    List<PaymentReminderConfiguration> findPaymentReminderConfiguration(String ownerId);
}
