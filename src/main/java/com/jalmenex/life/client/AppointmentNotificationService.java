/*
 * Declares operations that keep reminders and their notifications in step with appointments:
 * deleting notifications for reminders, updating notifications from an appointment and its old
 * reminders, and updating the reminders of an appointment id.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.data.appointment.Appointment;
import com.jalmenex.life.client.data.appointment.Reminder;
import com.jalmenex.life.core.LifeService;
import com.jalmenex.life.messaging.dto.Notification;
import java.util.Collection;

public interface AppointmentNotificationService extends LifeService {
    void deleteNotifications(Collection<Reminder> reminders);
    Collection<Notification> updateNotifications(Appointment appointment, Collection<Reminder> oldReminders);
    Collection<Reminder> updateReminders(String appointmentId, Collection<Reminder> reminders);
}
