// Stand-in for the platform's API: appointment helper for the proposal window of a booking configuration.
package com.jalmenex.life.appointment.helper;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;

/**
 * Booking settings are ISO-8601 periods ("P14D", "P3M", "PT48H") or a bare number of days;
 * proposalsUntil may also be a date ("2025-06-30"). Blank or unreadable settings impose no limit.
 */
public final class ProposalsCalculationHelper {
    private ProposalsCalculationHelper() {
    }

    /** The end date cut down to proposalsUntil and to today plus each of the two periods, whichever is earliest. */
    public static LocalDate adjustEndDate(LocalDate endDate, String proposalsUntil, String proposalPeriod,
            String appointmentProposalPeriod, LocalDate today) {
        LocalDate base = today != null ? today : LocalDate.now();
        LocalDate result = endDate;
        LocalDate until = parseDate(proposalsUntil);
        if (until == null) {
            Period period = parsePeriod(proposalsUntil);
            until = period != null ? base.plus(period) : null;
        }
        result = earliest(result, until);
        for (String setting : new String[]{proposalPeriod, appointmentProposalPeriod}) {
            Period period = parsePeriod(setting);
            result = earliest(result, period != null ? base.plus(period) : null);
        }
        return result;
    }

    /** The earliest time a proposal may start: now plus the longest of the given offsets (lead times). */
    public static LocalDateTime getProposalOffset(String[] offsets) {
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime result = now;
        if (offsets != null) {
            for (String offset : offsets) {
                Period period = parsePeriod(offset);
                if (period != null && now.plus(period).isAfter(result)) {
                    result = now.plus(period);
                }
            }
        }
        return result;
    }

    private static LocalDate earliest(LocalDate a, LocalDate b) {
        if (a == null) {
            return b;
        }
        return b != null && b.isBefore(a) ? b : a;
    }

    private static LocalDate parseDate(String value) {
        if (value == null || !value.trim().matches("\\d{4}-\\d{2}-\\d{2}")) {
            return null;
        }
        try {
            return LocalDate.parse(value.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Period parsePeriod(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String v = value.trim();
        try {
            return v.matches("\\d+") ? Period.days(Integer.parseInt(v)) : Period.parse(v);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
