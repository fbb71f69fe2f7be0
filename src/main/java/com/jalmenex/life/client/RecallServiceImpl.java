package com.jalmenex.life.client;

import com.jalmenex.life.client.data.recall.Recall;
import com.jalmenex.life.client.util.NotificationUtil;
import com.jalmenex.life.client.util.PatientKeyHandler;
import com.jalmenex.life.client.util.PayloadDecryptor;
import com.jalmenex.life.client.util.ReminderTemplateUtil;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.core.validation.LifePreconditions;
import com.jalmenex.life.messaging.api.NotificationService;
import com.jalmenex.life.messaging.api.TemplateService;
import com.jalmenex.life.messaging.dto.Notification;
import com.jalmenex.life.messaging.dto.NotificationChannel;
import com.jalmenex.life.messaging.dto.NotificationTemplateIdentifier;
import com.jalmenex.life.pki.dto.Participant;
import com.jalmenex.life.recall.api.RecallConfigService;
import com.jalmenex.life.recall.dto.RecallEncrypted;
import com.jalmenex.life.recall.dto.RecallInterval;
import com.jalmenex.life.recall.dto.RecallTemplate;
import com.jalmenex.life.shared.cdm.Patient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * Main entry point to the recall portion of the LegacyLIFE API
 */
public class RecallServiceImpl implements RecallService {
    /**
     * The same template id is used to request fillers, to stamp each notification and to pick the
     * matching filler entry, so all three must agree.
     */
    private static final String TEMPLATE_ID_RECALL_REMINDER = "recallInformationLink";

    private final Shell shell;
    private final PayloadDecryptor payloadDecryptor;
    private final PatientKeyHandler<RecallEncrypted> keyHandler;
    /**
     * Every method here passes this same project id to getPseudonym, so recalls are written and
     * read back under the same pseudonym.
     */
    private final String dssProjectId = "AIS.eServices";



public RecallServiceImpl(Shell shell) {
        this.shell = shell;
        this.payloadDecryptor = new PayloadDecryptor();
        this.keyHandler = new PatientKeyHandler<>(shell);
    }

@Nonnull
public Collection<Recall> getRecalls(@Nonnull String institutionId) {
    final byte[] pseudonym = shell.getPseudonym(dssProjectId);
    final Collection<RecallEncrypted> recallsEncrypted = shell.getBackendProxyFactory()
            .createProxy("Recall", com.jalmenex.life.recall.api.RecallService.class)
            .getRecalls(institutionId, pseudonym);

    return decryptRecalls(recallsEncrypted);
}

/**
 * Recalls whose payload decrypts to null are skipped, so the result can be shorter than the input.
 * The order of the rest is kept. Callers that take iterator().next() on a one-element input get
 * NoSuchElementException when that element does not decrypt.
 */
private List<Recall> decryptRecalls(Collection<RecallEncrypted> recallsEncrypted){
    List<Recall> recallsDecrypted = new ArrayList<>(recallsEncrypted.size());

    for (RecallEncrypted recallEncrypted: recallsEncrypted) {
        final Recall recall = payloadDecryptor.decryptPayload(recallEncrypted, null,
                Recall.class, null, keyHandler);

        if (recall == null) {
            continue;
        }
        payloadDecryptor.mapDtoToDco(recallEncrypted, recall);
        recallsDecrypted.add(recall);
    }
    return recallsDecrypted;
}

/**
 * Each recall is encrypted and sent to the backend on its own. If one fails, the recalls before it
 * stay created and only the failing recall's new notifications are removed.
 */
public List<Recall> createRecalls(@Nonnull List<Recall> recalls) {
    final List<RecallEncrypted> createdRecallsEncrypted = new ArrayList<>();

    for (Recall recall : recalls) {
        // add a link to the texts which will be created
        final List<String> notificationIds = updateReminders(recall, null);
        // The notification ids must be set before mapping and encryption so that they end up
        // inside the stored payload.
        recall.setNotificationIds(notificationIds);

        //Verify and build up recalls
        try {
            RecallEncrypted recallEncrypted = new RecallEncrypted();
            payloadDecryptor.mapDcoToDto(recall, recallEncrypted);
            recallEncrypted = buildEncryptedRecall(recall, recallEncrypted);

            // send recall to the backend and add to the decrypted recalls
            createdRecallsEncrypted.add(
                    shell.getBackendProxyFactory()
                            .createProxy("Recall", com.jalmenex.life.recall.api.RecallService.class)
                            .createRecalls(Collections.singletonList(recallEncrypted))
                            .iterator().next());

        } catch (RuntimeException e) {
            // something went wrong:
            // clean up by removing all notifications, except those that are already saved in the backend
            shell.getBackendProxyFactory().createProxy("Messaging",
                    NotificationService.class).replaceNotifications(null, notificationIds, null);
            // Rethrown after cleanup so the caller still sees the original failure.
            throw e;
        }
    }

    return decryptRecalls(createdRecallsEncrypted);
}

/**
 * All stored versions are fetched in one call, then each recall is updated and sent on its own, as
 * in createRecalls.
 */
public List<Recall> updateRecalls(@Nonnull List<Recall> recalls) {

    final List<RecallEncrypted> updatedRecallsEncrypted = new ArrayList<>();
    final byte[] pseudonym = shell.getPseudonym(dssProjectId);
    final List<String> recallIds = new ArrayList<>(recalls.size());

    for (Recall recall : recalls) {
        recallIds.add(recall.getId());
    }

    final Collection<RecallEncrypted> existingRecallsEncrypted = shell.getBackendProxyFactory()
            .createProxy("Recall", com.jalmenex.life.recall.api.RecallService.class)
            .getRecallsByIds(recallIds, pseudonym);

    final Map<String, RecallEncrypted> existingRecallsMap = new HashMap<>(existingRecallsEncrypted.size());

    for (RecallEncrypted existingRecallEncrypted : existingRecallsEncrypted) {
        existingRecallsMap.put(existingRecallEncrypted.getId(), existingRecallEncrypted);
    }
    for (Recall recall : recalls) {

        // The old notification ids come from the stored version, not from the caller's object.
        // This way the notifications replaced are the ones the backend has on record.
        final Recall existingRecall = decryptRecalls(Collections
                .singleton(existingRecallsMap.get(recall.getId()))).iterator().next();
        // if an exception is thrown within this for-loop, we will not have cleaned up the notifications of the recalls that are already
        // updated

        // update the notifications (and the notification ids, in case new notifications are created too)
        // also immediately clean up superfluous notifications that were already part of this recall
        // but are no longer needed
        final List<String> notificationIds = updateReminders(recall, existingRecall.getNotificationIds());
        // Set before encryption so the new ids are stored in the payload.
        recall.setNotificationIds(notificationIds);

        //Verify and build up recalls
        try {
            RecallEncrypted recallEncrypted = new RecallEncrypted();
            payloadDecryptor.mapDcoToDto(recall, recallEncrypted);
            recallEncrypted = buildEncryptedRecall(recall, recallEncrypted);

            // send recalls to the backend and add to the decrypted recalls
            updatedRecallsEncrypted.add(shell.getBackendProxyFactory()
                            .createProxy("Recall", com.jalmenex.life.recall.api.RecallService.class)
                            .updateRecalls(Collections.singletonList(recallEncrypted))
                            .iterator().next());

        } catch (RuntimeException e) {
            // something went wrong:
            // clean up by removing all notifications, except those that are already saved in the backend
            shell.getBackendProxyFactory().createProxy("Messaging",
                    NotificationService.class).replaceNotifications(null, notificationIds, null);
            throw e;
        }
    }

    return decryptRecalls(updatedRecallsEncrypted);
}

/**
 * The recall is encrypted for the participant of its institution. The passed DTO is filled in
 * place and returned.
 */
private RecallEncrypted buildEncryptedRecall(Recall recall, RecallEncrypted recallEncrypted){
    final Participant participant = shell.getRawParticipantService().getParticipant(recall.getInstitutionId());
    payloadDecryptor.encryptPayload(participant, shell.getPseudonym(dssProjectId), recall, recallEncrypted, null,
            keyHandler);
    return recallEncrypted;
}

/**
 * Generates and updates the reminder notifications for a recall.
 *
 * @param recall                 the recall
 * @param oldNotificationIds     the old notification ids that should be replaced by the new ones,
 *                               can be null if nothing should be replaced
 * @return the list of new notification ids
 * @throws BadArgumentException if the recall has no institution ID or contains unknown channel types
 */
private List<String> updateReminders(@Nonnull Recall recall, @Nullable Collection<String> oldNotificationIds) {

    final String institutionId = recall.getInstitutionId();

    // An empty id is rejected as well as null.
    if (institutionId == null || institutionId.isEmpty()) {
        throw new BadArgumentException("You must provide an institution ID");
    }

    // retrieve the templates
    final List<NotificationTemplateIdentifier> templateIds = new ArrayList<>();

    // One identifier per interval. An unknown channel throws here, before any backend call. Two
    // intervals on the same channel give two equal identifiers.
    for (RecallInterval recallInterval : recall.getDefinition().getIntervals()) {
        NotificationTemplateIdentifier identifier = new NotificationTemplateIdentifier();
        identifier.setTemplateId(TEMPLATE_ID_RECALL_REMINDER);
        identifier.setChannel(getChannel(recallInterval.getChannel()));
        templateIds.add(identifier);
    }

    final TemplateService templateService = shell.getBackendProxyFactory()
            .createProxy("Messaging", TemplateService.class);
    final Map<String, Collection<String>> fillers = templateService.getFillerMapByTemplateIds(institutionId,
            templateIds, shell.getLocale());

    // Replace the old notifications with the new ones
    final List<Notification> notifications = calculateNotificationsFromReminders(recall, fillers);
    // New notifications are created and the old ids are removed in the same call. The returned ids
    // belong only to the new notifications.
    return shell.getBackendProxyFactory().createProxy("Messaging",
            NotificationService.class).replaceNotifications(notifications, oldNotificationIds, null);
}

@Nonnull
private NotificationChannel getChannel(@Nonnull String channel) {
    // Matching ignores case, so "EMAIL" and "Sms" are accepted.
    switch (channel.toLowerCase()) {
        case "email":
            return NotificationChannel.EMAIL;
        case "sms":
            return NotificationChannel.SMS;
        default:
            throw new BadArgumentException("channel type " + channel + " not handled");
    }
}

/**
 * Builds one notification per interval, in interval order. Nothing is sent here, so any exception
 * leaves no notification behind.
 */
List<Notification> calculateNotificationsFromReminders(@Nonnull Recall recall,
                                                       @Nonnull Map<String, Collection<String>> fillerMap){

    final String locale = shell.getLocale();
    final List<Notification> notifications = new ArrayList<>();
    DateTime previousRecallTime = null;

    for (RecallInterval recallInterval : recall.getDefinition().getIntervals()) {

        final String channel = recallInterval.getChannel();

        final DateTime recallTime;
        final int recallIntervalValue = recallInterval.getValue();

        // Checked before the interval type, so a negative value fails for both ABSOLUTE and
        // RELATIVE.
        if (recallIntervalValue < 0) {
            throw new BadArgumentException("Offsets must be larger than or equal to 0");
        }

        switch (recall.getDefinition().getIntervalType()) {
            // Every interval is counted from the start date on its own. The interval value is
            // passed negated, while the reminder offset below is passed as is.
            case ABSOLUTE:
                // Recall time is standard set to 12:00 (lunch time)
                recallTime = NotificationUtil
                        .calculateNotificationTime(recall.getStartDate(), new LocalTime(12, 0),
                        recallInterval.getUnit(), -recallIntervalValue);
                break;
            // Intervals are chained. With values 2 and 3, the second is counted from the result of
            // the first, not from the start date.
            case RELATIVE:
                // The recall time is relative to the previous recall time
                // During the first iteration, set the recall time equal to the recall start date
                if (previousRecallTime == null) {
                    // Recall time is standard set to 12:00 (lunch time)
                    final LocalDate date = recall.getStartDate();
                    // DateTime.now() is only a carrier for the zone. Every date and time field is
                    // overwritten and millis are set to 0.
                    final LocalTime time = new LocalTime(12,0);
                    // Copy the current time and replace all values
                    previousRecallTime = DateTime.now().withDate(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth())
                            .withTime(time.getHourOfDay(), time.getMinuteOfHour(), time.getSecondOfMinute(), 0);
                }
                recallTime = NotificationUtil
                        .calculateNotificationTime(previousRecallTime.toLocalDate(), previousRecallTime.toLocalTime(),
                                recallInterval.getUnit(), -recallIntervalValue);
                // This result becomes the base for the next interval.
                previousRecallTime = recallTime;
                break;
            default:
                throw new BadArgumentException("Can't handle interval type " + recall.getDefinition().getIntervalType());
        }

        final int reminderOffsetValue = recallInterval.getReminderOffsetValue();
        if (reminderOffsetValue < 0) {
            throw new BadArgumentException("Offsets must be larger than or equal to 0");
        }

        // The reminder time is derived from the recall time just computed, not from the start
        // date.
        final DateTime notificationTime = NotificationUtil.calculateNotificationTime
                (recallTime.toLocalDate(), recallTime.toLocalTime(),
                        recallInterval.getReminderOffsetUnit(), reminderOffsetValue);

        final Notification notification = new Notification();
        notification.setTemplateId(TEMPLATE_ID_RECALL_REMINDER);
        notification.setChannel(channel);
        notification.setNotificationTime(notificationTime);
        // always send the recall reminder to the current participant
        notification.setRecipient(shell.getLoginState().getParticipantId());
        notification.setLocale(locale);
        notification.setInstitutionId(recall.getInstitutionId());

        // A key is split on "_". Its first part is the template id and its last part is the
        // channel, compared ignoring case. For example, "recallInformationLink_EMAIL" matches
        // channel "email". The first matching entry wins.
        Map.Entry<String, Collection<String>> fillerEntry = null;
        for (Map.Entry<String, Collection<String>> entry : fillerMap.entrySet()) {
            final String key = entry.getKey(); // key starts with the template id and ends with the channel, separated by "_"
            final String[] elements = key.split("_");
            final String templateId = elements[0];
            final String channelId = elements[elements.length - 1];

            if (templateId.equals(TEMPLATE_ID_RECALL_REMINDER) && channel.equalsIgnoreCase(channelId)) {
                fillerEntry = entry;
                break;
            }
        }
        // if fillerEntry is still null, no templates were found for this notification
        if (fillerEntry == null) {
            // One interval without fillers fails the whole recall before any notification is
            // created.
            throw new BadStateException("Could not retrieve notification template fillers for reminder: "
                    + TEMPLATE_ID_RECALL_REMINDER + " " + channel + " in (" + fillerMap + ")");
        }
        notification.setFillers(populateFillers(fillerEntry.getValue(), recall, recallInterval, locale));
        notifications.add(notification);
    }

    return notifications;
}


/**
 * Converts the filler strings of a notification template into contextual data.
 *
 * @param fillers      the list of fillers that must be populated for this notification
 * @param recall       the recall
 * @param recallInterval       the recall interval for which the notification will be created
 * @param locale       the desired locale
 * @return the filler map, where each filler is mapped to its value
 */
@Nonnull
Map<String, String> populateFillers(@Nonnull Collection<String> fillers,
                                            @Nonnull Recall recall,
                                            @Nonnull RecallInterval recallInterval,
                                            @Nonnull String locale) {
    // Fillers are resolved with the recall, this interval and the logged-in user's personal data.
    // Duplicate filler names collapse into one map entry.
    final ReminderTemplateUtil resolver = ReminderTemplateUtil.withRecall(recall, recallInterval, shell.getLoginState()
            .getPersonalData()).withLocale(locale);
    final Map<String, String> fillerMap = new HashMap<>();
    for (String filler : fillers) {
        final String fillerValue = resolver.resolve(filler);
        fillerMap.put(filler, fillerValue);
    }
    return fillerMap;
}

/**
 * Notification ids are collected first because they are only stored inside the recall payloads.
 * Ids that the backend does not return add nothing. Recalls are deleted before their
 * notifications, so if the notification call fails the recalls are already gone.
 */
public void deleteRecalls(@Nonnull Collection<String> recallIds) {
    final byte[] pseudonym = shell.getPseudonym(dssProjectId);
    final Collection<RecallEncrypted> existingRecallsEncrypted = shell.getBackendProxyFactory()
            .createProxy("Recall", com.jalmenex.life.recall.api.RecallService.class)
            .getRecallsByIds(recallIds, pseudonym);

    final Collection<String> oldNotificationIds = new ArrayList<>();

    for (RecallEncrypted existingRecallEncrypted : existingRecallsEncrypted) {
        final Recall existingRecall = decryptRecalls(Collections
                .singleton(existingRecallEncrypted)).iterator().next();
        for (String notificationId : existingRecall.getNotificationIds()) {
            oldNotificationIds.add(notificationId);
        }
    }

    // delete recall first, and delete the notifications later
    shell.getBackendProxyFactory()
            .createProxy("Recall", com.jalmenex.life.recall.api.RecallService.class)
            .deleteRecalls(recallIds);

    // now delete the notifications
    shell.getBackendProxyFactory().createProxy("Messaging",
            NotificationService.class).replaceNotifications(null, oldNotificationIds, null);
}

@Nonnull
public Collection<RecallTemplate> getTemplates(@Nullable String institutionId) {
    return shell.getBackendProxyFactory()
            .createProxy("Recall", RecallConfigService.class)
            .getTemplates(institutionId);
}

@Override
public String getServiceName() {
    return "LegacyRecallService";
}


/**
 * The patient is looked up on the client side and passed to the backend as a whole object.
 */
public void sendRecallNotificationEmail(@Nonnull String recipientId, @Nonnull String recallId) {
        LifePreconditions.checkNotNullOrEmpty(recipientId, "The recipientId must be provided.");
        LifePreconditions.checkNotNullOrEmpty(recallId, "The recallId must be provided.");

        final Patient patient = shell.getParticipantLookupService().getPatient(recipientId);

        shell.getBackendProxyFactory()
                .createProxy("Recall", com.jalmenex.life.recall.api.RecallService.class)
                .sendRecallNotificationEmail(patient, recallId);
        }
}
