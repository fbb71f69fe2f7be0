// Stand-in for the platform's API: pharmacy order status.
package com.jalmenex.life.pharmacy.dto;

public enum PharmacyOrderStatus {
    ORDERED, DELIVERED
}
