// Stand-in for the platform's API: online payment (Stripe) backend service.
package com.jalmenex.life.onlinepayment.api;

import com.jalmenex.life.onlinepayment.dto.PaymentMethod;
import com.jalmenex.life.onlinepayment.dto.PaymentMethodSetup;
import java.util.List;

public interface StripeService {
    PaymentMethod setupPaymentMethod(PaymentMethodSetup setup);
    PaymentMethod disablePaymentMethod(PaymentMethodSetup setup);
    List<PaymentMethod> getPaymentMethods(String region);
}
