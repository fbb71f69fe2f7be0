package com.jalmenex.life.client.data.appointment;

/** Units of a reminder or recall interval. */
public enum TimeInterval {
    MINUTES, HOURS, DAYS
}
