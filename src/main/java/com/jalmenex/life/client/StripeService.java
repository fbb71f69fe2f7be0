/*
 * Declares online payment operations: authorizing and disconnecting a physician's account, setting
 * up, disabling and listing payment methods, and requesting or cancelling the online payment of an
 * appointment. Both appointment calls take AppointmentPaymentDetails and return a
 * PaymentIntentResponse.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.appointment.dto.AppointmentPaymentDetails;
import com.jalmenex.life.core.LifeService;
import com.jalmenex.life.onlinepayment.dto.PaymentMethod;
import com.jalmenex.life.onlinepayment.dto.PaymentMethodSetup;
import com.jalmenex.life.onlinepayment.dto.response.AccountAuthorizationResponse;
import com.jalmenex.life.onlinepayment.dto.response.PaymentIntentResponse;
import java.util.List;

public interface StripeService extends LifeService {
    AccountAuthorizationResponse oauth(String physicianId);
    String disconnect(String physicianId);
    PaymentMethod setupPaymentMethod(PaymentMethodSetup setup);
    PaymentMethod disablePaymentMethod(PaymentMethodSetup setup);
    /**
     * Payment methods are listed per region string.
     */
    List<PaymentMethod> getPaymentMethods(String region);
    PaymentIntentResponse requestAppointmentOnlinePayment(AppointmentPaymentDetails paymentDetails);
    PaymentIntentResponse cancelAppointmentOnlinePayment(AppointmentPaymentDetails paymentDetails);
}
