// Stand-in for the platform's API: payment account authorization response.
package com.jalmenex.life.onlinepayment.dto.response;

public class AccountAuthorizationResponse {
}
