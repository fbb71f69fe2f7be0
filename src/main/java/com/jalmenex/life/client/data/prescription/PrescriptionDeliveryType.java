package com.jalmenex.life.client.data.prescription;

/** How a prescription reaches the patient. */
public enum PrescriptionDeliveryType {
    PICKUP, MAIL, CUSTOM
}
