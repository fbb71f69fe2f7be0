/*
 * Small static helpers for appointment notifications: collecting notification ids from reminders
 * and deciding whether a patient may be e-mailed, which holds when the patient has the appointment
 * feature or the booking is a guest booking.
 */
package com.jalmenex.life.appointment;

import com.jalmenex.life.client.Shell;
import com.jalmenex.life.client.data.appointment.Reminder;
import com.jalmenex.life.client.util.CollectionUtils;
import com.jalmenex.life.shared.cdm.Patient;

import java.util.ArrayList;
import java.util.Collection;

public class AppointmentNotificationUtils {

    /**
     * Returns null, not an empty collection, when CollectionUtils.isNotEmpty rejects the input;
     * null or empty ids are skipped, so three reminders with one empty id give two ids.
     */
    public static Collection<String> extractNotificationIds(Collection<Reminder> reminders) {
        Collection<String> notificationIds = null;
        if (CollectionUtils.isNotEmpty(reminders)) {
            notificationIds = new ArrayList<String>(reminders.size());
            for (Reminder reminder : reminders) {
                if (reminder.getNotificationId() != null && !reminder.getNotificationId().isEmpty()) {
                    notificationIds.add(reminder.getNotificationId());
                }
            }
        }
        return notificationIds;
    }

    /**
     * A null patient is never allowed.
     */
    public static boolean isAllowedToSendPatientEmail(Patient patient, byte[] pseudo, Shell shell) {
        if (patient == null) {
            return false;
        }
        if (AppointmentUtils.hasAppointmentFeature(patient, shell)) {
            return true;
        }
        if (AppointmentUtils.isGuestBooking(patient, pseudo)) {
            return true;
        }
        return false;
    }

}
