/*
 * Client-side message service that turns encrypted dialog-backend records into plain Message
 * objects and back. Every read fetches MessageEncrypted records from the backend dialog service
 * and passes each one through decryptMessage. That step uses the PayloadDecryptor, the legacy
 * detector and the key handler, then copies envelope fields such as id, recipient, read flag and
 * send date onto the result; lists come back sorted by send date. Sending builds a Message
 * payload, moves its attachments into a separate encrypted-attachment list, encrypts the payload
 * for the recipient's participant record, and then encrypts each attachment's content with the
 * payload's key before both go to the backend. With notification on, the stored message is read
 * back and a templated email with a link is queued through the messaging backend, for practice
 * users only.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.appointment.AppointmentUtils;
import com.jalmenex.life.catalogs.api.CatalogService;
import com.jalmenex.life.client.data.AttachmentFile;
import com.jalmenex.life.client.data.dialog.Message;
import com.jalmenex.life.client.util.AttachmentUtils;
import com.jalmenex.life.client.util.DownloadServiceImpl;
import com.jalmenex.life.client.util.MessageKeyExtractor;
import com.jalmenex.life.client.util.MessageKeyHandler;
import com.jalmenex.life.client.util.PayloadDecryptor;
import com.jalmenex.life.client.util.StringUtils;
import com.jalmenex.life.client.util.legacy.LegacyMessage;
import com.jalmenex.life.client.util.legacy.detectors.MessageLegacyDetector;
import com.jalmenex.life.common.dto.AttachmentFileEncrypted;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.common.dto.UserType;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.common.exceptions.ElementNotFoundException;
import com.jalmenex.life.communication.dto.EmailAddress;
import com.jalmenex.life.communication.dto.MessagingTemplateVariable;
import com.jalmenex.life.core.validation.LifePreconditions;
import com.jalmenex.life.dialog.dto.MessageEncrypted;
import com.jalmenex.life.dialog.dto.MessageType;
import com.jalmenex.life.dialog.dto.SendNotificationMessageResponse;
import com.jalmenex.life.messaging.api.MailingService;
import com.jalmenex.life.messaging.dto.FillerEntry;
import com.jalmenex.life.messaging.dto.FillerString;
import com.jalmenex.life.messaging.dto.MailingObject;
import com.jalmenex.life.messaging.helper.FillerHelper;
import com.jalmenex.life.participant.api.InstitutionAdminService;
import com.jalmenex.life.participant.dto.InstitutionConfig;
import com.jalmenex.life.participant.dto.InstitutionConfigOption;
import com.jalmenex.life.pki.dto.Participant;
import com.jalmenex.life.restclient.RestClient;
import com.jalmenex.life.serviceinformation.api.ServiceInformationService;
import com.jalmenex.life.shared.cdm.Patient;
import com.compugroup.vitax.crypto.CryptoEngine;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DialogServiceImpl implements DialogService {
    private static final Logger LOG = LoggerFactory.getLogger(DialogServiceImpl.class);
    /**
     * Built from the catalog service and passed, together with LegacyMessage.class, to every
     * decryptPayload and encryptPayload call made here.
     */
    private final MessageLegacyDetector MESSAGE_DETECTOR;
    /**
     * Project id given to shell.getPseudonym; the resulting pseudonym is passed to the backend by
     * the "my messages" queries, by findMessage and by every send.
     */
    private static final String dssProjectId = "AIS.eServices";

    /**
     * Single-bit flag masks. The mark methods set or unset one of them on the server, and
     * decryptMessage tests READ with a bitwise AND, so a flags value of 3 (both bits) still reads
     * as read.
     */
    private static final int READ = 0x0001;
    private static final int IMPORTANT = 0x0002;

    private final Shell shell;
    private final com.jalmenex.life.dialog.api.DialogService dialogService;
    private final PayloadDecryptor payloadDecryptor;
    private final MessageKeyHandler keyHandler;
    protected final CryptoEngine crypt = CryptoEngine.getSoftwareCrypt();
    protected final DownloadServiceImpl downloadService;

    public DialogServiceImpl(Shell shell, com.jalmenex.life.dialog.api.DialogService dialogService,
                             CatalogService catalogService, RestClient http) {
        this.shell = shell;
        this.MESSAGE_DETECTOR = new MessageLegacyDetector(catalogService);
        this.dialogService = dialogService;
        this.payloadDecryptor = new PayloadDecryptor();
        this.keyHandler = new MessageKeyHandler(shell);
        // The download service gets a MessageKeyExtractor over the same backend dialog service;
        // getPartialMessageAttachmentContent delegates to it.
        this.downloadService = new DownloadServiceImpl(shell, http, new MessageKeyExtractor(dialogService));
    }

    public void markAsRead(@Nonnull String id) {
        // Each mark method rejects a null or empty id before any backend call and touches only the
        // one flag named in its name.
        LifePreconditions.checkNotNullOrEmpty(id, "ID cannot be null or empty.");
        dialogService.setMessageFlag(id, READ);
    }

    public void markAsUnread(@Nonnull String id) {
        LifePreconditions.checkNotNullOrEmpty(id, "ID cannot be null or empty.");
        dialogService.unsetMessageFlag(id, READ);
    }

    public void markAsImportant(@Nonnull String id) {
        LifePreconditions.checkNotNullOrEmpty(id, "ID cannot be null or empty.");
        dialogService.setMessageFlag(id, IMPORTANT);
    }

    public void markAsUnimportant(@Nonnull String id) {
        LifePreconditions.checkNotNullOrEmpty(id, "ID cannot be null or empty.");
        dialogService.unsetMessageFlag(id, IMPORTANT);
    }

    @Override
    public int countReceivedMessages(@Nullable Collection<String> recipientIds, @Nullable DateTime fromDate, @Nullable DateTime untilDate,
                                     boolean includeReadMessages) {
        // Passes null in the pseudonym slot, unlike getMyMessagesCount, which passes the user's
        // pseudonym; both count TEXT messages only.
        return dialogService.getMyMessagesCount(null, MessageType.TEXT,
                includeReadMessages, fromDate, untilDate, recipientIds);
    }

    public List<Message> getReceivedMessages(@Nullable Collection<String> recipientIds, @Nullable DateTime fromDate,
            @Nullable DateTime untilDate, boolean includeReadMessages) {
        // Uses a null pseudonym as well. Messages that fail decryption come back null from
        // decryptMessage and are dropped, but this loop has no per-message catch, so other
        // exceptions end the whole call.
        Collection<MessageEncrypted> messages = dialogService.getReceivedMessages(
                null, MessageType.TEXT, includeReadMessages, fromDate, untilDate, recipientIds);

        List<Message> result = new ArrayList<>();
        for (MessageEncrypted message : messages) {
            Message m = decryptMessage(message);
            if (m == null) continue;
            result.add(m);
        }

        // Ascending by dateSent, which decryptMessage copies from the server envelope, so the
        // oldest message comes first.
        Collections.sort(result, new Comparator<Message>() {
            @Override
            public int compare(Message o1, Message o2) {
                return o1.getDateSent().compareTo(o2.getDateSent());
            }
        });

        return result;
    }

    public int getMyMessagesCount(@Nullable Collection<String> recipientIds, @Nullable DateTime fromDate, @Nullable DateTime untilDate,
                                  boolean includeReadMessages) {
        byte[] pseudonym = this.shell.getPseudonym(dssProjectId);
        return dialogService.getMyMessagesCount(pseudonym, MessageType.TEXT,
                includeReadMessages, fromDate, untilDate, recipientIds);
    }

    public List<Message> getMyMessages(@Nullable Collection<String> recipientIds, @Nullable DateTime fromDate, @Nullable DateTime untilDate,
                                       @Nullable ListPage listPage, boolean includeReadMessages) {
        byte[] pseudonym = this.shell.getPseudonym(dssProjectId);
        Collection<MessageEncrypted> messages = dialogService.getMyMessages(
                pseudonym, MessageType.TEXT, includeReadMessages, fromDate, untilDate, recipientIds, listPage);
        // A Set argument is reused as is, and any other collection is copied into a HashSet for
        // fast contains checks. A null recipientIds leaves lookup null and turns the filter off.
        Set<String> lookup = null;
        if (recipientIds instanceof Set) {
            lookup = (Set<String>) recipientIds;
        } else if (recipientIds != null) {
            lookup = new HashSet<String>(recipientIds);
        }
        // Presized to the backend count; filtering can only make the list shorter.
        List<Message> result = new ArrayList<>(messages.size());
        for (MessageEncrypted message : messages) {
            // Any exception while handling one message is logged with its id and that message is
            // skipped, so one bad record does not abort the whole listing.
            try {
                Message m = decryptMessage(message);
                if (m == null) continue;

                // Keep only messages sent by or to one of the requested participants
                if (lookup != null && !lookup.contains(m.getSender()) && !lookup.contains(m.getRecipient())) {
                    // Example: with lookup {"A"}, a message from A to B is kept and one from B to
                    // C is skipped. A non-null but empty recipientIds skips every message.
                    continue;
                } else {
                    result.add(m);
                }
            } catch (Exception e) {
                LOG.warn("Skipping message " + message.getId() + " that could not be processed.", e);
            }
        }

        Collections.sort(result, new Comparator<Message>() {
            @Override
            public int compare(Message o1, Message o2) {
                return o1.getDateSent().compareTo(o2.getDateSent());
            }
        });
        return result;
    }

    @Nullable
    public Message findMessage(@Nonnull String id) {
        LifePreconditions.checkNotNullOrEmpty(id, "ID cannot be null or empty.");
        // The lookup is scoped by both the user's pseudonym and the logged-in participant id. A
        // missing message gives null instead of an exception, and findAndValidateMessage relies on
        // this.
        byte[] pseudonym = this.shell.getPseudonym(dssProjectId);
        MessageEncrypted message;
        try {
            message = dialogService.getById(id, pseudonym, this.shell.getLoginState().getParticipantId(), MessageType.TEXT, true);
        } catch (ElementNotFoundException e) {
            return null;
        }
        return decryptMessage(message);
    }

    @Nullable
    private Message decryptMessage(@Nonnull MessageEncrypted message) {
        // A BadStateException from decryption is logged through its cause and turned into null so
        // that callers skip the message. A null result from the decryptor is passed on as null
        // too.
        LifePreconditions.checkNotNull(message, "Message cannot be null or empty.");
        Message m;
        try {
            m = payloadDecryptor.decryptPayload(message, LegacyMessage.class, Message.class, MESSAGE_DETECTOR, keyHandler);
        } catch (BadStateException exn) {
            LOG.warn(exn.getCause().getMessage(), exn.getCause());
            // skipping faulty messages
            return null;
        }
        if (m == null) {
            return null;
        }
        // Envelope values overwrite whatever the decrypted payload held for id, recipient, read
        // state and send date. For example, flags 0x0003 & READ gives 1, so the message is read;
        // flags 0x0002 gives 0, so it is unread.
        m.setId(message.getId());
        m.setRecipient(message.getRecipient());
        m.setRead((message.getFlags() & READ) != 0);
        m.setDateSent(message.getDateSent());
        return m;
    }

    public @Nonnull String sendMessage(@Nonnull String recipientId, @Nonnull String subject, @Nonnull String body,
                                       @Nullable String threadId, @Nullable List<AttachmentFile> attachments) {
        // Same as sendMessageWithNotification with the email notification turned off.
        return this.sendMessageWithNotification(recipientId, subject, body, threadId, attachments, false);
    }

    public @Nonnull String sendMessageWithNotification(@Nonnull String recipientId, @Nonnull String subject, @Nonnull String body,
                                                       @Nullable String threadId, @Nullable List<AttachmentFile> attachments,
                                                       boolean sendEmailNotification) {
        LifePreconditions.checkNotNullOrEmpty(recipientId, "Recipient ID cannot be null or empty.");
        LifePreconditions.checkNotNullOrEmpty(subject, "Subject cannot be null or empty.");
        LifePreconditions.checkNotNullOrEmpty(body, "Body cannot be null or empty.");
        // Pseudonym of the sending user, encrypted into the message by createEncryptedMessage.
        byte[] pseudonym = this.shell.getPseudonym(dssProjectId);
        // Filled as a side effect of createEncryptedMessage and then sent next to the encrypted
        // message, so it must exist before that call.
        List<AttachmentFileEncrypted> s3Attachments = new ArrayList<>();
        MessageEncrypted encrypted = createEncryptedMessage(recipientId, pseudonym, subject, body, threadId, attachments, s3Attachments);
        String messageId;
        // The backend stores the message first and then the email is attempted. A
        // BadStateException from the notification is replaced by one carrying a fixed message key,
        // and the message id is returned only when the notification step completes.
        if (sendEmailNotification) {
            SendNotificationMessageResponse response = dialogService.sendMessageWithNotification(encrypted, s3Attachments);
            try {
                sendEmailNotification(recipientId, response);
                messageId = response.getMessageId();
            } catch (BadStateException e) {
                throw new BadStateException("DialogService.FailedToSentMessageException");
            }
        } else {
            messageId = dialogService.sendMessage(encrypted, s3Attachments);
        }
        return messageId;
    }

    private MessageEncrypted createEncryptedMessage(@Nonnull String recipientId, @Nonnull byte[] senderPseudonym, @Nonnull String subject,
                                                    @Nonnull String body, @Nullable String threadId, @Nullable List<AttachmentFile> attachments,
                                                    List<AttachmentFileEncrypted> s3Attachments) {
        // Order matters. First build the payload, then collect its attachments into s3Attachments,
        // then encrypt the payload for the recipient, and last encrypt the attachment contents
        // with the key the payload holds after encryptPayload has run.
        Message payload = getPayload(recipientId, subject, body, threadId, attachments);

        validateAndAddAttachments(s3Attachments, payload);

        Participant participant = this.shell.getRawParticipantService().getParticipant(recipientId);
        MessageEncrypted encrypted = getMessageEncrypted(senderPseudonym, payload, participant);

        setAttachmentContent(s3Attachments, payload);
        return encrypted;
    }

    private void sendEmailNotification(String recipientId, SendNotificationMessageResponse response) {
        // The message just stored must be readable again, otherwise ElementNotFoundException is
        // thrown. After that, an email is only queued when the patient passes
        // isAllowedToSendPatientEmail and the current user is of type PRACTICE; in any other case
        // nothing is sent.
        findAndValidateMessage(response.getMessageId());
        Patient patient = this.shell.getParticipantLookupService().getPatient(recipientId);
        if (isAllowedToSendPatientEmail(patient) && this.shell.getLoginState().getUserType().equals(UserType.PRACTICE)) {
            Map<String, FillerEntry> fillerMap = FillerHelper.mapPatientFillers(patient.getPersonalData());
            String link = createMessageNotificationUrl();
            fillerMap.put(MessagingTemplateVariable.LINK.getValue(), new FillerString(link));
            String patientEmailAddress = AppointmentUtils.getEmailAddress(patient.getPersonalData());
            // Exactly one addressing field ends up filled. A non-empty email address leaves
            // patientCgmUid null, and an empty one sends the recipient id instead, which
            // createMailingObject stores while leaving the email recipient null.
            String patientCgmUid = null;
            if (StringUtils.isEmpty(patientEmailAddress)) {
                patientCgmUid = recipientId;
            }

            MailingObject mailingObject = createMailingObject(response, fillerMap, patientEmailAddress, patientCgmUid);
            // A fresh Messaging proxy is created for each notification and given a one-element
            // collection.
            this.shell.getBackendProxyFactory().createProxy("Messaging", MailingService.class)
                    .sendMessages(Collections.singleton(mailingObject));
        }
    }

    private void findAndValidateMessage(String messageId) {
        Message message = this.findMessage(messageId); // we just need to check if we can find this previously
                                                       // saved Message before sending the message to patient
        if (message == null) {
            throw new ElementNotFoundException("Couldn't find message with id " + messageId);
        }
    }

    private boolean isAllowedToSendPatientEmail(Patient patient) {
        // Returns true only for a non-null patient whose cgm id is non-empty and parses as a UUID.
        // Each rejection is logged at debug level and simply suppresses the email.
        boolean rc = false;
        if (patient == null) {
            LOG.debug("No email will be sent = > patient == null");
        } else if (StringUtils.isEmpty(patient.getCgmId())) {
            LOG.debug("No email will be sent = > patient Uid is empty");
        } else {
            try {
                UUID.fromString(patient.getCgmId());
                rc = true;
            } catch (Exception exn) {
                LOG.debug("No email will be sent = > illegal patient Uid");
            }
        }

        return rc;
    }

    private String createMessageNotificationUrl() {
        // The server name comes from the website property of the logged-in institution's config.
        // If that is null or empty, it falls back to the server name from the service information
        // customization, and a BadStateException is thrown if both are empty.
        InstitutionConfig config = this.shell.getBackendProxyFactory()
                .createProxy("Participant",
                        InstitutionAdminService.class).getInstitutionConfig(this.shell.getLoginState().getParticipantId());
        // The server name we get from configurations
        String serverName = (String) config.getProperties().get(InstitutionConfigOption.website.name());
        if (serverName == null || serverName.isEmpty()) {
            serverName = this.shell.getBackendProxyFactory()
                    .createProxy("ServiceInformation",
                            ServiceInformationService.class).getCustomization(null, null)
                    .getServerName();
        }
        if (StringUtils.isEmpty(serverName)) {
            throw new BadStateException("WebServer URL not configured.");
        }

        URL url;
        try {
            // Example: server name S and participant P1 give S/P1?module=Messages. A server name
            // without a protocol makes the URL constructor throw MalformedURLException, which is
            // rethrown as BadStateException.
            url = new URL(
                    serverName + "/" + this.shell.getLoginState().getParticipantId() + "?module=Messages");
        } catch (MalformedURLException e) {
            throw new BadStateException("Malformed URL params, cannot generate valid URL.");
        }
        return url.toString();
    }

    private MailingObject createMailingObject(SendNotificationMessageResponse response, Map<String, FillerEntry> fillerMap,
                                              String patientEmailAddress, String patientId) {
        EmailAddress emailAddress = null;
        if (StringUtils.isNotEmpty(patientEmailAddress)) {
            // The email address gets an empty display name and stays null when there is no
            // address, so the recipient id is used instead.
            emailAddress = new EmailAddress("", patientEmailAddress);
        }
        MailingObject mailingObject = new MailingObject();
        // Template token and app id both come from the backend's send response, which ties the
        // mail to the message that was just stored.
        mailingObject.setToken(response.getMessageTemplate().getToken());
        mailingObject.setTemplateFillers(fillerMap);
        mailingObject.setRecipient(emailAddress);
        mailingObject.setRecipientCgmId(patientId);
        mailingObject.setAppId(response.getAppId());
        return mailingObject;
    }

    private void setAttachmentContent(List<AttachmentFileEncrypted> s3Attachments, Message payload) {
        // Overwrite the content of the attachments in S3. We use the same key for
        // encrypting documents and the metadata
        for (AttachmentFileEncrypted attachment : s3Attachments) {
            // Each attachment's content is replaced in place by its encrypted form, using the
            // payload's encryption key.
            attachment.setContent(
                    AttachmentUtils.encryptContent(payload.getEncryptionKey(), attachment.getContent()));
        }
    }

    private MessageEncrypted getMessageEncrypted(@Nonnull byte[] senderPseudonym, Message payload, Participant participant) {
        MessageEncrypted encrypted = new MessageEncrypted();
        this.payloadDecryptor.encryptPayload(participant, senderPseudonym, payload, encrypted, this.MESSAGE_DETECTOR,
                this.keyHandler);
        return encrypted;
    }

    private void validateAndAddAttachments(List<AttachmentFileEncrypted> s3Attachments, Message payload) {
        // Null attachments leave s3Attachments empty, so the backend receives an empty list.
        if (payload.getAttachments() != null) {
            // get attachments and remove them from the payload. We'll have to encrypt them
            // again later on.
            s3Attachments.addAll(AttachmentUtils.extractAttachments(payload.getAttachments()));
        }
    }

    private Message getPayload(@Nonnull String recipientId, @Nonnull String subject, @Nonnull String body,
                               @Nullable String threadId, @Nullable List<AttachmentFile> attachments) {
        Message payload = new Message();
        payload.setSubject(subject);
        payload.setBody(body);
        // The sender is always the logged-in participant; a caller cannot pick it.
        payload.setSender(this.shell.getLoginState().getParticipantId());
        payload.setRecipient(recipientId);
        // A null or empty threadId starts a new thread with a random UUID; any other value
        // continues the given thread.
        if (threadId == null || threadId.isEmpty()) {
            payload.setThreadId(UUID.randomUUID().toString());
        } else {
            payload.setThreadId(threadId);
        }
        payload.setAttachments(attachments);
        return payload;
    }

    public byte[] getPartialMessageAttachmentContent(@Nonnull String messageId,
                                                     @Nonnull String attachmentId, int from, int to, int totalLength) {
        // Both ids must be non-empty. The byte range and total length are passed unchanged to the
        // download service under the "Dialog" service name.
        LifePreconditions.checkNotNullOrEmpty(messageId, "Message ID cannot be null or empty.");
        LifePreconditions.checkNotNullOrEmpty(attachmentId, "Attachment ID cannot be null or empty.");
        return this.downloadService.getPartialDocumentContent("Dialog", messageId, from, to, totalLength, attachmentId);
    }

    public List<String> getValidMimeTypesForAttachments() {
        return this.dialogService.getValidMimeTypesForAttachments();
    }

    @Override
    public String getServiceName() {
        // Fixed identifier returned for this implementation.
        return "LegacyDialogService";
    }
}
