package com.jalmenex.life.appointment;

import com.jalmenex.life.appointment.api.AppointmentService;
import com.jalmenex.life.appointment.dto.AppointmentEncrypted;
import com.jalmenex.life.client.Shell;
import com.jalmenex.life.client.data.appointment.Appointment;
import com.jalmenex.life.client.data.appointment.Reminder;
import com.jalmenex.life.client.util.CollectionUtils;
import com.jalmenex.life.client.util.NotificationUtil;
import com.jalmenex.life.client.util.PayloadDecryptor;
import com.jalmenex.life.client.util.legacy.detectors.AppointmentLegacyDetector;
import com.jalmenex.life.messaging.dto.Notification;
import com.jalmenex.life.messaging.exceptions.DuplicateNotificationException;
import com.jalmenex.life.participant.api.InstitutionAdminService;
import com.jalmenex.life.participant.dto.InstitutionConfigOption;

import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * Defines central access APIs for appointment.
 */
public class AppointmentStorage {
    private final Shell shell;
    private final AppointmentService backendAppointmentService;

    public AppointmentStorage(Shell shell, AppointmentService backendAppointmentService) {
        this.shell = shell;
        this.backendAppointmentService = backendAppointmentService;
    }

    /**
     * Store given appointment and make sure the reminders have a notification.
     * If the notifications are duplicates, it stores the appointment with new notifications for its reminders.
     *
     * @param appointment          the appointment which reminders will be stored
     * @param oldReminders         reminders of appointment before editing
     * @param payloadDecryptor     DTO->CDM By PayloadDecryptor
     * @param appointmentDetector  detector populate details of appointment
     *
     * @return the stored appointment.
     */
    public Appointment storeRemindersForAppointment(@Nonnull Appointment appointment,
                                                    @Nullable Collection<Reminder> oldReminders,
                                                    @Nonnull PayloadDecryptor payloadDecryptor,
                                                    @Nonnull AppointmentLegacyDetector appointmentDetector) {

        // Try the cheap path first: only update notifications and return the input unchanged.
        try {
            // create and set notifications for reminders
            shell.getAppointmentNotificationService().updateNotifications(appointment, oldReminders);
            return appointment;
        } catch (DuplicateNotificationException e) {
            // storeAppointmentWithReminders() handles notificationIds within the reminders
            AppointmentEncrypted encrypted = storeAppointmentWithReminders(appointment, oldReminders, payloadDecryptor, appointmentDetector);
            // The result is rebuilt from what the backend stored, not the input object.
            Appointment decryptedAppointment = shell.getAppointmentCryptoService().getDecryptedAppointment(
                encrypted,
                appointmentDetector,
                payloadDecryptor
            );

            // The access code is copied from the input, so the caller keeps it on the returned
            // appointment.
            decryptedAppointment.setElViAccessCode(appointment.getElViAccessCode());

            return decryptedAppointment;
        }
    }

    /**
     * Store given appointment and make sure the reminders have a notification.
     *
     * @param appointment          the appointment to store
     * @param oldReminders         list of old reminders
     * @param payloadDecryptor     DTO->CDM By PayloadDecryptor
     * @param appointmentDetector  detector populate details of appointment
     *
     * @return the encrypted appointment.
     */
    public AppointmentEncrypted storeAppointmentWithReminders(@Nonnull Appointment appointment,
                                                              @Nullable Collection<Reminder> oldReminders,
                                                              @Nonnull PayloadDecryptor payloadDecryptor,
                                                              @Nonnull AppointmentLegacyDetector appointmentDetector) {
        // in this message the reminders are stored without an ID-field
        clearNotificationIdForNewReminders(appointment.getReminders());

        // create notifications for  new reminders
        Collection<Notification> notifications = shell.getAppointmentNotificationService().updateNotifications(appointment, oldReminders);

        // assign notificationsIds of new notifications to new reminders
        setNewNotificationIds(appointment, notifications);

        // Each reminder now holds either the id of a notification created above with the same
        // time, or null.
        AppointmentEncrypted encrypted = new AppointmentEncrypted();
        payloadDecryptor.encryptPayload(
            null,
            AppointmentUtils.getPseudonymForPatient(null, shell),
            appointment,
            encrypted,
            appointmentDetector,
            shell.getAppointmentCryptoService().getKeyHandler()
        );

        // One appointment is sent and the first result is taken. An empty response throws
        // NoSuchElementException.
        return backendAppointmentService.updateAppointment(Collections.singletonList(encrypted)).iterator().next();
    }

    /**
     * Set notificationIds of a collection of notifications to notificationIds of a collection of reminders, when their notificationTime is matching
     *
     * @param appointment    the appointment which reminders notificationIds will be set
     * @param notifications  collection of notifications which are storing notificationIds
     */
    private void setNewNotificationIds(@Nonnull Appointment appointment, @Nonnull Collection<Notification> notifications) {
        // Without reminders, the institution lookup is skipped.
        if (CollectionUtils.isNotEmpty(appointment.getReminders())) {
            InstitutionAdminService adminService = shell.getBackendProxyFactory().createProxy("Participant", InstitutionAdminService.class);

            // A missing timezone property yields null, which is passed on to the time calculation.
            String institutionTimezone = adminService
                .getInstitutionConfig(appointment.getInstitutionId())
                .getProperties()
                .get(InstitutionConfigOption.timezone.name());


            for (Reminder reminder : appointment.getReminders()) {
                DateTime reminderTime = NotificationUtil.calculateNotificationTime(
                    appointment.getDate(),
                    appointment.getTime(),
                    reminder.getUnit(),
                    reminder.getValue(),
                    institutionTimezone
                );

                // If several notifications match, the last one wins. If none match, the id stays
                // as it was.
                for (Notification notification : notifications) {
                    if (isNotificationMatching(notification, reminderTime)) {
                        reminder.setNotificationId(notification.getId());
                    }
                }
            }
        }
    }

    /**
     * Check if a notification is matching a given reminderTime.
     *
     * @param notification   notification to check
     * @param reminderTime   the time of a reminder to check
     *
     * @return               true if notification has the same time as the reminder
     */
    private boolean isNotificationMatching(@Nonnull Notification notification, @Nullable DateTime reminderTime) {
        // isEqual compares instants, so differing time zones of equal moments still match. A null
        // reminder time never matches.
        return reminderTime != null && reminderTime.isEqual(notification.getNotificationTime());
    }

    /**
     * Sets notificationIds to null in all reminders to avoid uniquenessIssues if the user creates a new appointment
     * based on an old one.
     *
     * @param reminders  the reminders which notificationsIds shall be cleared
     */
    private void clearNotificationIdForNewReminders(@Nullable Collection<Reminder> reminders) {
        // Null or empty collections are a no-op.
        if (CollectionUtils.isNotEmpty(reminders)) {
            for (Reminder reminder : reminders) {
                reminder.setNotificationId(null);
            }
        }
    }
}
