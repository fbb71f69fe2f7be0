/*
 * Computes the moment a reminder fires by shifting a local date and time back by an amount of some
 * unit. One overload takes a TimeInterval and an optional institution time zone. The other takes a
 * Period and always uses the JVM default zone. Both take the current DateTime only for its zone
 * and chronology, replace its date and time, and zero the milliseconds.
 */
package com.jalmenex.life.client.util;

import com.jalmenex.life.client.data.appointment.TimeInterval;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.shared.cdm.Period;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class NotificationUtil {

	@Nonnull
	public static DateTime calculateNotificationTime(@Nonnull LocalDate date, @Nonnull LocalTime time, @Nonnull TimeInterval reminderTimeUnit, @Nonnull Integer reminderTimeValue,
			@Nullable String institutionTimezone) {
		DateTime notificationTime;
		// With no zone id, per StringUtils.isEmpty, the JVM default zone is used.
		if (StringUtils.isEmpty(institutionTimezone)) {
			notificationTime = DateTime.now().withDate(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth()).withTime(time.getHourOfDay(), time.getMinuteOfHour(), time.getSecondOfMinute(), 0);
		} else {
			// DateTimeZone.forID throws IllegalArgumentException for an unknown zone id.
			notificationTime = DateTime.now().withZone(DateTimeZone.forID(institutionTimezone)).withDate(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth()).withTime(time.getHourOfDay(),
					time.getMinuteOfHour(), time.getSecondOfMinute(), 0);
		}
		// For example 14:30 with MINUTES and 15 gives 14:15 the same day, and DAYS with 1 gives
		// 14:30 the previous day. A null reminderTimeValue fails on unboxing.
		switch (reminderTimeUnit) {
		case MINUTES:
			return notificationTime.minusMinutes(reminderTimeValue);
		case HOURS:
			return notificationTime.minusHours(reminderTimeValue);
		case DAYS:
			return notificationTime.minusDays(reminderTimeValue);
		default:
			throw new BadArgumentException("TimeInterval " + reminderTimeUnit + " not supported");
		}
	}

	@Nonnull
	public static DateTime calculateNotificationTime(@Nonnull LocalDate date, @Nonnull LocalTime time, @Nonnull Period reminderTimeUnit, @Nonnull Integer reminderTimeValue) {
		// Always the JVM default zone here, as this overload has no institution zone.
		DateTime notificationTime = DateTime.now().withDate(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth()).withTime(time.getHourOfDay(), time.getMinuteOfHour(), time.getSecondOfMinute(), 0);

		switch (reminderTimeUnit) {
		case NONE:
			// NONE ignores reminderTimeValue and returns the appointment time itself.
			return notificationTime;
		case MINUTE:
			return notificationTime.minusMinutes(reminderTimeValue);
		case HOUR:
			return notificationTime.minusHours(reminderTimeValue);
		case DAY:
			return notificationTime.minusDays(reminderTimeValue);
		case WEEK:
			return notificationTime.minusWeeks(reminderTimeValue);
		case MONTH:
			return notificationTime.minusMonths(reminderTimeValue);
		case YEAR:
			return notificationTime.minusYears(reminderTimeValue);
		}
		// Reached only for Period values not listed in the switch.
		throw new BadArgumentException("TimeInterval " + reminderTimeUnit + " not supported");
	}
}
