// Stand-in for the platform's API: stored payment method.
package com.jalmenex.life.onlinepayment.dto;

public class PaymentMethod {
}
