/*
 * Turns an appointment's reminders into messaging notifications and keeps the messaging backend in
 * step with them. If the patient explicitly refused contact, updateNotifications clears the
 * reminders and deletes the old notifications. Otherwise, for an accepted, auto-accepted, remotely
 * accepted or remotely adjusted appointment, it builds one notification per reminder. Each is
 * timed from the appointment date, time and institution timezone, addressed to a recipient chosen
 * by the login user type, and filled with template values. The old notification ids and the new
 * set are then sent together in one backend call. Backend services are obtained as proxies from
 * the shell's proxy factory at each use.
 */
package com.jalmenex.life.client;

import static com.jalmenex.life.client.util.CollectionUtils.isNotEmpty;
import static com.jalmenex.life.client.util.NotificationUtil.calculateNotificationTime;
import static com.jalmenex.life.client.util.StringUtils.isEmpty;
import static com.jalmenex.life.client.util.StringUtils.isNotBlank;
import static com.jalmenex.life.communication.dto.MessagingTemplateUseCase.APPOINTMENT_REMINDER;
import static com.jalmenex.life.communication.dto.MessagingTemplateUseCase.APPOINTMENT_REMINDER_SELF_CREATED;
import static com.jalmenex.life.communication.dto.MessagingTemplateUseCase.VIDEO_APPOINTMENT_REMINDER;
import static com.jalmenex.life.communication.dto.MessagingTemplateVariable.DATE_TIME;
import static com.jalmenex.life.communication.dto.MessagingTemplateVariable.LOCUM_DOCTOR_NAME;
import static com.jalmenex.life.communication.dto.MessagingTemplateVariable.PATIENT_NAME;
import static com.jalmenex.life.communication.dto.MessagingTemplateVariable.PHYSICIAN_NAME;
import static com.jalmenex.life.communication.dto.MessagingTemplateVariable.POOLED_APPOINTMENT;
import static com.jalmenex.life.communication.dto.MessagingTemplateVariable.RECEIVER_FIRST_NAME;
import static com.jalmenex.life.communication.dto.MessagingTemplateVariable.RECEIVER_GREETING;
import static com.jalmenex.life.communication.dto.MessagingTemplateVariable.RECEIVER_LAST_NAME;
import static com.jalmenex.life.communication.dto.MessagingTemplateVariable.RECEIVER_SALUTATION;
import static com.jalmenex.life.core.validation.LifePreconditions.checkNotNull;
import static com.jalmenex.life.messaging.dto.NotificationChannel.EMAIL;
import static com.jalmenex.life.messaging.dto.NotificationChannel.SMS;

import com.jalmenex.life.appointment.AppointmentNotificationUtils;
import com.jalmenex.life.appointment.AppointmentUtils;
import com.jalmenex.life.appointment.dto.AppointmentStatus;
import com.jalmenex.life.catalogs.api.CatalogService;
import com.jalmenex.life.catalogs.dto.Gender;
import com.jalmenex.life.client.data.appointment.Appointment;
import com.jalmenex.life.client.data.appointment.Reminder;
import com.jalmenex.life.client.util.MailPreparer;
import com.jalmenex.life.client.util.PayloadDecryptor;
import com.jalmenex.life.client.util.StringUtils;
import com.jalmenex.life.client.util.legacy.detectors.AppointmentLegacyDetector;
import com.jalmenex.life.common.dto.UserType;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.communication.dto.MessagingTemplateUseCase;
import com.jalmenex.life.messaging.api.NotificationService;
import com.jalmenex.life.messaging.dto.FillerDateTime;
import com.jalmenex.life.messaging.dto.FillerEntry;
import com.jalmenex.life.messaging.dto.FillerString;
import com.jalmenex.life.messaging.dto.Notification;
import com.jalmenex.life.messaging.dto.NotificationRestrictionType;
import com.jalmenex.life.messaging.dto.NotificationTemplateType;
import com.jalmenex.life.participant.api.InstitutionAdminService;
import com.jalmenex.life.participant.dto.InstitutionConfigOption;
import com.jalmenex.life.shared.cdm.Patient;
import com.jalmenex.life.shared.cdm.Person;
import com.jalmenex.life.shared.cdm.Telecom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.DateTime;

public class AppointmentNotificationServiceImpl implements AppointmentNotificationService {

    public static final String UNKNOWN = "UNKNOWN";
    /**
     * The detector and decryptor are built once and handed to the appointment storage by
     * updateReminders.
     */
    private final AppointmentLegacyDetector appointmentDetector;
    private final PayloadDecryptor payloadDecryptor;
    private final Shell shell;
    private final MailPreparer mailPreparer;

    public AppointmentNotificationServiceImpl(final Shell shell) {
        this.shell = shell;
        appointmentDetector = new AppointmentLegacyDetector(shell.getBackendProxyFactory().createProxy("Catalogs", CatalogService.class));
        payloadDecryptor = new PayloadDecryptor();
        this.mailPreparer = new MailPreparer(shell);
    }

    @Override
    public void deleteNotifications(@Nullable final Collection<Reminder> reminders) {

        // Null or empty reminders yield no ids, and then no messaging call is made.
        final Collection<String> notificationIds = AppointmentNotificationUtils.extractNotificationIds(reminders);

        if (isNotEmpty(notificationIds)) {
            // Passes the ids as the ones to replace, with no new notifications.
            shell.getBackendProxyFactory().createProxy("Messaging", NotificationService.class).replaceNotifications(null, notificationIds, null);
        }
    }

    @Override
    public String getServiceName() {
        return "LegacyAppointmentNotificationService";
    }

    @Override
    @Nonnull
    public Collection<Notification> updateNotifications(@Nonnull final Appointment appointment, @Nullable final Collection<Reminder> oldReminders) {

        checkNotNull(appointment, "appointment cannot be null");
        final String institutionId = appointment.getInstitutionId();

        // Only an explicit FALSE counts as refusal; null consent carries on. Reminders are cleared
        // on the appointment object itself, and old notifications go through the shell's
        // notification service.
        if (Boolean.FALSE.equals(appointment.getConsentToBeContacted())) {
            appointment.setReminders(new ArrayList<>());
            shell.getAppointmentNotificationService().deleteNotifications(oldReminders);
            return Collections.emptyList();
        }

        // Stays null when the appointment has no reminders, which skips notification building
        // below.
        List<Reminder> reminders = null;
        if (isNotEmpty(appointment.getReminders())) {
            reminders = new ArrayList<>(appointment.getReminders());
        }
        final Collection<String> oldNotificationIds = AppointmentNotificationUtils.extractNotificationIds(oldReminders);
        List<Notification> notifications = null;

        // Notifications are built only for these four statuses; for any other status they stay
        // null, and the backend call receives only the old ids.
        if (isNotEmpty(reminders) && (appointment.getStatus() == AppointmentStatus.ACCEPTED
            || appointment.getStatus() == AppointmentStatus.AUTO_ACCEPTED
            || appointment.getStatus() == AppointmentStatus.REMOTE_ACCEPTED
            || appointment.getStatus() == AppointmentStatus.REMOTE_ADJUSTED)) {
            // An appointment without an institution id uses the self-created reminder template.
            final MessagingTemplateUseCase useCase = institutionId == null ? APPOINTMENT_REMINDER_SELF_CREATED : APPOINTMENT_REMINDER;
            notifications = calculateNotifications(reminders, appointment, useCase);
        }

        // Skips the backend call when there is nothing new to send and no old id to replace.
        if (!isNotEmpty(notifications) && !isNotEmpty(oldNotificationIds)) {
            return Collections.emptyList();
        }

        return shell.getBackendProxyFactory().createProxy("Messaging", NotificationService.class).updateNotifications(notifications, oldNotificationIds, null);
    }

    /**
     * Loads the appointment, swaps in the new reminders, and passes both old and new sets to
     * storage; returns the appointment's reminder collection after the store call.
     */
    @Nonnull
    public Collection<Reminder> updateReminders(@Nonnull final String appointmentId, @Nullable final Collection<Reminder> reminders) {
        checkNotNull(appointmentId, "appointment cannot be null");
        final Appointment appointment = shell.getAppointmentService().getAppointment(appointmentId);
        final Collection<Reminder> oldReminders = appointment.getReminders();
        appointment.setReminders(reminders);
        shell.getAppointmentStorage().storeAppointmentWithReminders(appointment, oldReminders, payloadDecryptor, appointmentDetector);
        return appointment.getReminders();
    }

    /**
     * Date and time are validated first, so a missing value throws before any proxy call. Locale
     * and institution timezone are resolved once and reused for every reminder. Reminders without
     * a channel are skipped, as are those for which setRecipient finds no person.
     */
    private List<Notification> calculateNotifications(@Nonnull final List<Reminder> reminders,
                                                      @Nonnull final Appointment appointment,
                                                      @Nonnull final MessagingTemplateUseCase useCase) {

        validateAppointmentDateAndTime(appointment);
        final String locale = extractLocale(appointment);

        // The timezone is the institution config property named after
        // InstitutionConfigOption.timezone.
        final String institutionTimezone = shell.getBackendProxyFactory() //
            .createProxy("Participant", InstitutionAdminService.class) //
            .getInstitutionConfig(appointment.getInstitutionId()) //
            .getProperties() //
            .get(InstitutionConfigOption.timezone.name());

        final List<Notification> notifications = new ArrayList<>();

        for (final Reminder reminder : reminders) {

            final String channel = reminder.getChannel();
            if (channel == null) {
                continue;
            }

            // NotificationUtil derives the send time from the appointment date and time, the
            // reminder's unit and value, and the institution timezone.
            final DateTime notificationTime = calculateNotificationTime(appointment.getDate(), appointment.getTime(), reminder.getUnit(),
                reminder.getValue(), institutionTimezone);

            final Notification notification = prepopulateNotification(appointment, useCase, reminder, channel, notificationTime);

            // Practice-created reminders carry PRACTICE as creator.
            if (reminder.isCreatedByPractice()) {
                notification.setCreatedBy("PRACTICE");
            }

            // Check to make sure we are saving a notification only for users that have the correct notification channel, otherwise skip the notification for that user
            final Patient patient = appointment.getPatient();

            // A null person means no recipient was set for this channel, and the notification is
            // dropped.
            final Person person = setRecipient(channel, notification, patient);

            if (person != null) {
                notification.setLocale(locale);
                notification.setInstitutionId(appointment.getInstitutionId());
                final String appId = AppointmentUtils.getAppId(appointment, shell);
                notification.setAppId(appId);
                notification.setTemplateType(NotificationTemplateType.velocity);

                addNotificationRestrictions(appointment, notification);

                final String genderCode = getGenderFromPerson(person);
                // The gender entry in the resolved locale supplies greeting and salutation;
                // UNKNOWN is looked up when the person has no gender.
                final Gender catalogEntry = (Gender) shell.getBackendProxyFactory().createProxy("Catalogs", CatalogService.class).findByCodeAndLocale("Gender_id", genderCode, locale);

                final Map<String, FillerEntry> filler = getTemplateFillers(appointment, person, catalogEntry);

                notification.setTemplateFillers(filler);
                notifications.add(notification);
            }
        }

        return notifications;
    }

    /**
     * For a practice user, the recipient is the patient: the cgmId if set, otherwise the telecom
     * address matching the channel. Null is returned when there is no patient, no personal data or
     * telecoms, or no matching address, and the returned person is the patient's personal data,
     * which may itself be null. For any other user, setNotificationRecipient picks the recipient,
     * and the person used for greetings is the logged-in user's own data.
     */
    private Person setRecipient(final String channel, final Notification notification, final Patient patient) {
        final Person person;
        if (shell.getLoginState().getUserType() == UserType.PRACTICE) {
            if (patient == null) {
                return null;
            }

            person = patient.getPersonalData();

            if (patient.getCgmId() != null) {
                notification.setRecipient(patient.getCgmId());
            } else if (patient.getPersonalData() == null || patient.getPersonalData().getTelecoms() == null) {
                return null;
            } else {
                setNotificationAddress(channel, notification, patient);
                if (isEmpty(notification.getAddress())) {
                    return null;
                }
            }
        } else {
            setNotificationRecipient(notification, patient);
            person = shell.getLoginState().getPersonalData();
        }
        return person;
    }

    private Notification prepopulateNotification(final Appointment appointment,
                                                 final MessagingTemplateUseCase useCase,
                                                 final Reminder reminder,
                                                 final String channel,
                                                 final DateTime notificationTime) {
        final Notification notification = new Notification();
        notification.setId(reminder.getNotificationId());
        setNotificationTemplateId(appointment, useCase, channel, notification);
        notification.setChannel(channel);
        notification.setNotificationTime(notificationTime);
        return notification;
    }

    /**
     * Takes the first telecom whose type matches the channel: EMAIL for the email channel,
     * PHONE_MOBILE for SMS. The channel comparison ignores case, but the type comparison does not.
     * With no match, the address stays unset.
     */
    private void setNotificationAddress(final String channel, final Notification notification, final Patient patient) {
        for (final Telecom telecom : patient.getPersonalData().getTelecoms()) {
            if ((EMAIL.getCode().equalsIgnoreCase(channel) && "EMAIL".equals(telecom.getType().getCode())) ||
                (SMS.getCode().equalsIgnoreCase(channel) && "PHONE_MOBILE".equals(telecom.getType().getCode()))) {
                notification.setAddress(telecom.getTelecomData());
                break;
            }
        }
    }

    private void setNotificationRecipient(final Notification notification, final Patient patient) {
        // With no patient, the logged-in participant becomes the recipient.
        notification.setRecipient(patient != null ? patient.getCgmId() : shell.getLoginState().getParticipantId());
    }

    /**
     * Restricts the notification to the appointment's external calendar id when one is set.
     */
    private void addNotificationRestrictions(final Appointment appointment, final Notification notification) {
        if (isNotBlank(appointment.getCalendarExId())) {
            notification.addNotificationRestrictions(NotificationRestrictionType.CALENDAR, appointment.getCalendarExId());
        }
    }

    private String getGenderFromPerson(final Person person) {
        return person.getGender() != null ? person.getGender().getCode() : UNKNOWN;
    }

    /**
     * Only an email reminder for a video appointment under the plain APPOINTMENT_REMINDER use case
     * gets the video template; a self-created reminder keeps its own template even for video.
     */
    private void setNotificationTemplateId(final Appointment appointment,
                                           final MessagingTemplateUseCase useCase,
                                           final String channel,
                                           final Notification notification) {

        if (Boolean.TRUE.equals(appointment.getVideoAppointment()) && "EMAIL".equalsIgnoreCase(channel) && MessagingTemplateUseCase.APPOINTMENT_REMINDER.equals(useCase)) {
            notification.setTemplateId(VIDEO_APPOINTMENT_REMINDER.name());
        } else {
            notification.setTemplateId(useCase.name());
        }
    }

    /**
     * Prefers the appointment's origin language over the shell locale unless it is blank.
     */
    private String extractLocale(final Appointment appointment) {
        return isNotBlank(appointment.getOriginLanguage()) ? appointment.getOriginLanguage() : shell.getLocale();
    }

    private void validateAppointmentDateAndTime(final Appointment appointment) {
        if (appointment.getDate() == null || appointment.getTime() == null) {
            throw new BadArgumentException("Appointment 'date' and/or 'time' isn't set.");
        }
    }

    /**
     * Package-private builder of the template variables. Greeting and salutation are added only
     * when a gender entry was found.
     */
    Map<String, FillerEntry> getTemplateFillers(@Nonnull final Appointment appointment,
                                                @Nonnull final Person person,
                                                @Nullable final Gender catalogEntry) {

        Map<String, FillerEntry> filler = new HashMap<>();

        if (catalogEntry != null) {
            filler.put(RECEIVER_GREETING.getValue(), new FillerString(catalogEntry.getGreeting()));
            filler.put(RECEIVER_SALUTATION.getValue(), new FillerString(catalogEntry.getSalutation()));
        }
        filler.put(RECEIVER_FIRST_NAME.getValue(), new FillerString(person.getGivenName()));
        filler.put(RECEIVER_LAST_NAME.getValue(), new FillerString(person.getFamilyName()));
        filler.put(PATIENT_NAME.getValue(), new FillerString(MailPreparer.getPatientNameFromAppointment(appointment)));
        filler.put(DATE_TIME.getValue(), new FillerDateTime(appointment.dateTime()));
        filler.put(PHYSICIAN_NAME.getValue(), new FillerString(appointment.getPhysician()));

        // Only the second locale part is used, for the ad-hoc link filler; the map is then
        // replaced by what mailPreparer returns, so later puts go into that map.
        String[] localeParts = mailPreparer.getLocaleParts(appointment);
        filler = mailPreparer.mapAdHocLinkFiller(shell, filler, appointment, localeParts[1]);
        // Pooled is added as the string true only for TRUE; null or false leaves it out.
        if (appointment.getPooled() != null && appointment.getPooled()) {
            filler.put(POOLED_APPOINTMENT.getValue(), new FillerString(Boolean.TRUE.toString()));
        }

        // The map is replaced again, this time by the access-code mapper's result.
        filler = mailPreparer.mapElViAccessCode(appointment, filler);

        // The locum doctor name is added only when it is not blank.
        if (StringUtils.isNotBlank(appointment.getLocumDoctorName())) {
            filler.put(LOCUM_DOCTOR_NAME.getValue(), new FillerString(appointment.getLocumDoctorName()));
        }

        return filler;
    }
}
