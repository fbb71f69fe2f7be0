package com.jalmenex.life.client.data;

/** Codes of the communication-type catalog used for telecoms. */
public enum TelecomCode {
    PHONE_PRIVATE, PHONE_OFFICE, PHONE_MOBILE, EMAIL
}
