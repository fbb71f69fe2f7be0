/*
 * Handles online payment actions by checking the logged-in user's type and the required arguments,
 * then forwarding the call to a backend proxy. Practice-only calls go to an "Appointment" proxy
 * created on each call: connecting or disconnecting a physician's account, and requesting or
 * cancelling an appointment's online payment. Patient-only calls about payment methods go to the
 * "OnlinePayment" proxy built once in the constructor. Every payment method checks the user type
 * first, so a caller of the wrong type fails before any argument check or backend call.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.appointment.dto.AppointmentPaymentDetails;
import com.jalmenex.life.common.dto.UserType;
import com.jalmenex.life.core.validation.LifePreconditions;
import com.jalmenex.life.onlinepayment.dto.PaymentMethod;
import com.jalmenex.life.onlinepayment.dto.PaymentMethodSetup;
import com.jalmenex.life.onlinepayment.dto.response.AccountAuthorizationResponse;
import com.jalmenex.life.onlinepayment.dto.response.PaymentIntentResponse;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class StripeServiceImpl implements StripeService {
    private final Shell shell;
    /**
     * Created once in the constructor, so the shell must already provide a backend proxy factory
     * when this object is built; only the three patient-only payment-method calls use it.
     */
    private final com.jalmenex.life.onlinepayment.api.StripeService platformStripeService;

    public StripeServiceImpl(Shell shell) {
        this.shell = shell;
        this.platformStripeService =
                shell.getBackendProxyFactory().createProxy(
                        "OnlinePayment",
                        com.jalmenex.life.onlinepayment.api.StripeService.class);
    }

    /**
     * Practice only; returns the backend's authorization response for connecting the given
     * physician's payment account.
     */
    public AccountAuthorizationResponse oauth(@Nonnull final String physicianId) {
        LifePreconditions.checkUserType(shell.getLoginState().getUserType(), UserType.PRACTICE, "This method should only be called by a practice.");
        LifePreconditions.checkNotNullOrEmpty(physicianId, "physicianId must be provided for oauth.");

        // A new "Appointment" proxy is created on every call here and in the other practice-only
        // methods, rather than being kept in a field.
        return shell.getBackendProxyFactory().createProxy(
                "Appointment", com.jalmenex.life.appointment.api.AppointmentService.class).authorizeStripeConnect(physicianId);
    }

    public String disconnect(@Nonnull final String physicianId) {
        LifePreconditions.checkUserType(shell.getLoginState().getUserType(), UserType.PRACTICE, "This method should only be called by a practice.");
        LifePreconditions.checkNotNullOrEmpty(physicianId, "physicianId must be provided for disconnect.");

        return shell.getBackendProxyFactory()
                .createProxy(
                        "Appointment",
                        com.jalmenex.life.appointment.api.AppointmentService.class)
                .disconnectStripeAccount(physicianId);
    }

    public PaymentMethod setupPaymentMethod(@Nonnull final PaymentMethodSetup setup) {
        LifePreconditions.checkUserType(shell.getLoginState().getUserType(), UserType.PATIENT, "This method should only be called by a patient.");
        // The checks run in order: setup first, so the getter calls on the next two lines never
        // run on a null setup, then region, then payment method id.
        LifePreconditions.checkNotNullOrEmpty(setup, "setup must be provided for for setupPaymentMethods.");
        LifePreconditions.checkNotNullOrEmpty(setup.getRegion(), "setup.region must be provided for for setupPaymentMethods.");
        LifePreconditions.checkNotNullOrEmpty(setup.getPaymentMethodId(), "setup.paymentMethodId must be provided for for setupPaymentMethods.");

        return platformStripeService.setupPaymentMethod(setup);
    }

    public PaymentMethod disablePaymentMethod(@Nonnull final PaymentMethodSetup setup) {
        // Same guards as setupPaymentMethod, checked in the same order before the call is
        // forwarded.
        LifePreconditions.checkUserType(shell.getLoginState().getUserType(), UserType.PATIENT, "This method should only be called by a patient.");
        LifePreconditions.checkNotNullOrEmpty(setup, "setup must be provided for for disablePaymentMethod.");
        LifePreconditions.checkNotNullOrEmpty(setup.getRegion(), "setup.region must be provided for for disablePaymentMethod.");
        LifePreconditions.checkNotNullOrEmpty(setup.getPaymentMethodId(), "setup.paymentMethodId must be provided for for disablePaymentMethod.");

        return platformStripeService.disablePaymentMethod(setup);
    }

    /**
     * Only the user type is checked; region may be null and is passed to the backend as given.
     */
    public List<PaymentMethod> getPaymentMethods(@Nullable final String region) {
        LifePreconditions.checkUserType(shell.getLoginState().getUserType(), UserType.PATIENT, "This method should only be called by a patient.");

        return platformStripeService.getPaymentMethods(region);
    }

    public PaymentIntentResponse requestAppointmentOnlinePayment(@Nonnull final AppointmentPaymentDetails paymentDetails) {
        LifePreconditions.checkUserType(shell.getLoginState().getUserType(), UserType.PRACTICE, "This method should only be called by a practice.");
        // paymentDetails is checked before its fields. Six values must then be present:
        // appointment id, physician id, patient id, amount and currency.
        LifePreconditions.checkNotNullOrEmpty(paymentDetails, "paymentDetails must be provided for requestOnlinePayment.");
        LifePreconditions.checkNotNullOrEmpty(paymentDetails.getAppointmentId(), "paymentDetails.appointmentId must be provided for requestOnlinePayment.");
        LifePreconditions.checkNotNullOrEmpty(paymentDetails.getPhysicianId(), "paymentDetails.physicianId must be provided for requestOnlinePayment.");
        LifePreconditions.checkNotNullOrEmpty(paymentDetails.getPatientCgmId(), "paymentDetails.patientCgmId must be provided for requestOnlinePayment.");
        LifePreconditions.checkNotNullOrEmpty(paymentDetails.getAmount(), "paymentDetails.amount must be provided for requestOnlinePayment.");
        LifePreconditions.checkNotNullOrEmpty(paymentDetails.getCurrency(), "paymentDetails.currency must be provided for requestOnlinePayment.");

        return shell.getBackendProxyFactory()
                .createProxy(
                        "Appointment",
                        com.jalmenex.life.appointment.api.AppointmentService.class)
                .requestOnlinePayment(paymentDetails);
    }

    public PaymentIntentResponse cancelAppointmentOnlinePayment(@Nonnull final AppointmentPaymentDetails paymentDetails) {
        LifePreconditions.checkUserType(shell.getLoginState().getUserType(), UserType.PRACTICE, "This method should only be called by a practice.");
        LifePreconditions.checkNotNullOrEmpty(paymentDetails, "paymentDetails must be provided for cancelOnlinePayment.");
        LifePreconditions.checkNotNullOrEmpty(paymentDetails.getAppointmentId(), "paymentDetails.appointmentId must be provided for cancelOnlinePayment.");
        // Cancelling needs only the appointment id and a cancellation reason, not the physician,
        // patient, amount or currency that a request requires.
        LifePreconditions.checkNotNullOrEmpty(paymentDetails.getCancellationReason(), "paymentDetails.cancellationReason must be provided for cancelOnlinePayment.");

        return shell.getBackendProxyFactory()
                .createProxy(
                        "Appointment",
                        com.jalmenex.life.appointment.api.AppointmentService.class)
                .cancelOnlinePayment(paymentDetails);
    }

    @Override
    public String getServiceName() {
        // Fixed name identifying this service implementation.
        return "LegacyStripeService";
    }

}
