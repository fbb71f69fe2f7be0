/*
 * Builds a Joda DateTime from a local date plus either a local time or a minute offset from
 * midnight, checking that a date and at least one of the two are given.
 */
package com.jalmenex.life.appointment;

import com.jalmenex.life.core.validation.LifePreconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class AppointmentDateTimeFactory {

    /**
     * An explicit time wins over the offset; the offset counts minutes after midnight, so 90
     * becomes 90 * 60 * 1000 = 5,400,000 ms, which is 01:30 on the given date.
     */
    public static DateTime create(@Nonnull LocalDate date, @Nullable LocalTime time, @Nullable Integer timeOffset) {
        LifePreconditions.checkNotNull(date, "Date cannot be null.");
        LifePreconditions.checkTrue(time != null || timeOffset != null, "Time or timeOffset must be specified.");

        DateTime dateTimeAppointment;
        if (time != null) {
            dateTimeAppointment = date.toDateTime(time);
        } else {
            dateTimeAppointment = date.toDateTime(LocalTime.fromMillisOfDay(timeOffset * 60 * 1000));
        }
        return dateTimeAppointment;
    }
}
