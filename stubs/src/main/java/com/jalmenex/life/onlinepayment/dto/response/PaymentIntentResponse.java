// Stand-in for the platform's API: payment intent response.
package com.jalmenex.life.onlinepayment.dto.response;

public class PaymentIntentResponse {
    private String appointmentId;
    private String status;

    public String getAppointmentId() { return appointmentId; }
    public void setAppointmentId(String appointmentId) { this.appointmentId = appointmentId; }

    /** "unpaid", "cancelled", ... */
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
}
