// Stand-in for the platform's API: payment intent response.
package com.jalmenex.life.onlinepayment.dto.response;

public class PaymentIntentResponse {
}
