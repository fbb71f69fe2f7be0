/*
 * Client-side text messaging built on a remote dialog service: it sets and clears message flags,
 * counts and lists messages, decrypts each one, and sends new ones. Each decrypted message is an
 * encrypted envelope run through the payload decryptor with the legacy detector and key handler,
 * then stamped with the envelope's id, recipient, read flag and send date. Sending builds a
 * plaintext payload, pulls its attachments into a separate list, and encrypts the payload for the
 * recipient participant. It then encrypts the attachment contents with the payload's key and hands
 * both to the remote service. An optional patient email notification follows a send, drawing on
 * the shell's login state, pseudonym and backend proxies.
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
     * Built once from the catalog service and passed to every encrypt and decrypt call, so sent
     * and received payloads go through the same legacy detection.
     */
    private final MessageLegacyDetector MESSAGE_DETECTOR;
	
	/**
	 * Project key for every shell.getPseudonym lookup in this class, so the pseudonyms used for
	 * listing, finding and sending all come from the same project.
	 */
	private static final String dssProjectId = "AIS.eServices";

	/**
	 * Bit flags on the message envelope; decryptMessage tests READ with a bitwise AND, so flags
	 * 0x03 read as both read and important.
	 */
	private static final int READ = 0x01;
	private static final int IMPORTANT = 0x02;
	
	private final Shell shell;
	
	private final com.jalmenex.life.dialog.api.DialogService dialogService;
	
    private final PayloadDecryptor payloadDecryptor;
    private final MessageKeyHandler keyHandler;
	
	protected final CryptoEngine crypt = CryptoEngine.getSoftwareCrypt();
		
	protected final DownloadServiceImpl downloadService;
	
	
	/**
	 * The download service gets a key extractor backed by the same remote dialog service, so
	 * attachment downloads resolve keys from the service that stores the messages.
	 */
	public DialogServiceImpl(Shell shell, com.jalmenex.life.dialog.api.DialogService dialogService,CatalogService catalogService, RestClient http)
	{
		this.shell = shell;
        MESSAGE_DETECTOR = new MessageLegacyDetector(catalogService);
		this.dialogService = dialogService;
	    payloadDecryptor = new PayloadDecryptor();
	    keyHandler = new MessageKeyHandler(shell);
		downloadService = new DownloadServiceImpl(shell, http, new MessageKeyExtractor(dialogService));
	}

	
	@Override
	public void markAsRead(@Nonnull String id)
	{
		// Rejects a null or empty id before any remote call; the other three flag methods apply
		// the same check and only change which flag is set or cleared.
		LifePreconditions.checkNotNullOrEmpty(id, "ID cannot be null or empty.");
		dialogService.setMessageFlag(id, READ);
	}

	@Override
	public void markAsUnread(@Nonnull String id)
	{
        LifePreconditions.checkNotNullOrEmpty(id, "ID cannot be null or empty.");
        dialogService.unsetMessageFlag(id, READ);
	}
	
	@Override
	public void markAsImportant(@Nonnull String id)
	{
        LifePreconditions.checkNotNullOrEmpty(id, "ID cannot be null or empty.");
        dialogService.setMessageFlag(id, IMPORTANT);
	}
	
	@Override
	public void markAsUnimportant(@Nonnull String id)
	{
        LifePreconditions.checkNotNullOrEmpty(id, "ID cannot be null or empty.");
		dialogService.unsetMessageFlag(id, IMPORTANT);
	}

	@Override
	public int countReceivedMessages(@Nullable Collection<String> recipientIds,
	                                 @Nullable DateTime fromDate, @Nullable DateTime untilDate,
	                                 boolean includeReadMessages)
	{
		// Passes a null pseudonym, while getMyMessagesCount passes the shell's pseudonym; that
		// argument is the only difference between the two counts.
		return dialogService.getMyMessagesCount(null, MessageType.TEXT, includeReadMessages,
				fromDate, untilDate, recipientIds);
	}

	@Override
	public List<Message> getReceivedMessages(@Nullable Collection<String> recipientIds,
	                                         @Nullable DateTime fromDate, @Nullable DateTime untilDate,
	                                         boolean includeReadMessages)
	{
		// Unlike getMyMessages there is no per-message try/catch, so any exception from decryption
		// other than BadStateException aborts the whole listing.
		Collection<MessageEncrypted> messages = dialogService.getReceivedMessages(null, MessageType.TEXT,
	includeReadMessages, fromDate, untilDate, recipientIds);
	    List<Message> result = new ArrayList<>();
	    for (MessageEncrypted message : messages) {

    	Message m = decryptMessage(message);
    	
    	// A null from decryptMessage means the payload could not be decrypted or came back empty;
    	// such messages are dropped from the result.
    	if (m == null) continue;
    	
	        result.add(m);
	    }

	    // Sorts ascending by send date, so the oldest message comes first.
	    Collections.sort(result, new Comparator<Message>() {
	        @Override
	        public int compare(Message o1, Message o2) {
	            return o1.getDateSent().compareTo(o2.getDateSent());
	        }
	    });
	    return result;

	}

	@Override
	public int getMyMessagesCount(@Nullable Collection<String> recipientIds,
	                              @Nullable DateTime fromDate, @Nullable DateTime untilDate,
	                              boolean includeReadMessages)
	{
		byte[] pseudonym = shell.getPseudonym(dssProjectId);
		return dialogService.getMyMessagesCount(pseudonym, MessageType.TEXT,
				includeReadMessages, fromDate, untilDate, recipientIds);
	}

	@Override
	public List<Message> getMyMessages(@Nullable Collection<String> recipientIds,
	                                   @Nullable DateTime fromDate, @Nullable DateTime untilDate,
	                                   @Nullable ListPage listPage,
	                                   boolean includeReadMessages)
	{
		byte[] pseudonym = shell.getPseudonym(dssProjectId);
		Collection<MessageEncrypted> messages = dialogService.getMyMessages(pseudonym,
				MessageType.TEXT, includeReadMessages, fromDate, untilDate,
				recipientIds, listPage);
		// A null lookup means no filtering; a Set is reused as is, and any other collection is
		// copied into a HashSet so each contains check is a hash lookup.
		Set<String> lookup = null;
		if (recipientIds instanceof Set)
			lookup = (Set<String>) recipientIds;
		else if (recipientIds != null)
			lookup = new HashSet<String>(recipientIds);
		List<Message> result = new ArrayList<>(messages.size());
		for (MessageEncrypted message : messages) {
	        // Any exception while handling one message is logged and that message alone is
	        // skipped, so one broken payload does not hide the rest.
	        try {

	        	Message m = decryptMessage(message);

	        	if (m == null) continue;
	        	
	            // Keeps a message when either its sender or its recipient is in the lookup; for
	            // ids {A, B}, a message sent from A to C is kept and one from C to D is dropped.
	            if ((lookup == null ) || lookup.contains(m.getSender()) || lookup.contains(m.getRecipient()))
	                result.add(m);
	        }
	        catch (Exception exn) {
	            // messages that cannot be decrypted are discarded
	            LOG.warn("Skipping message " + message.getId() + " that could not be processed.", exn);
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

	@Override
	@Nullable
	public Message findMessage(@Nonnull String id)
	{
		LifePreconditions.checkNotNullOrEmpty(id, "ID cannot be null or empty.");

		byte [] senderPseudonym = shell.getPseudonym(dssProjectId);
		
		MessageEncrypted message;
		try {
			// Looks the message up with the sender pseudonym and the logged-in participant id; a
			// missing message gives null rather than an exception.
			message = dialogService.getById(id,senderPseudonym , this.shell.getLoginState().getParticipantId(), com.jalmenex.life.dialog.dto.MessageType.TEXT,true);
		}
		catch(ElementNotFoundException exn) {
			return null;
		}
		return decryptMessage(message);
	}

	@Nullable
	private Message decryptMessage(@Nonnull MessageEncrypted message) {
		// A BadStateException from decryption is logged with its cause and turns into null, so
		// callers skip the message instead of failing.
		LifePreconditions.checkNotNull(message, "Message cannot be null or empty.");
	    Message result;
	    try {
	    	result = payloadDecryptor.decryptPayload(message, LegacyMessage.class, Message.class, MESSAGE_DETECTOR, keyHandler);
	    }
	    catch (BadStateException exn) {
	        LOG.warn(exn.getCause().getMessage(), exn.getCause());
	        return null;
	    }
	    if (result == null) return null;
	    // Envelope fields overwrite whatever the decrypted payload held, so id, recipient, read
	    // state and send date always reflect the server copy.
	    result.setId(message.getId());
	    result.setRecipient(message.getRecipient());
	    result.setRead((message.getFlags() & READ) != 0);
	    result.setDateSent(message.getDateSent());
	    return result;
	}

	@Nonnull
	public String sendMessage(@Nonnull String recipientId, @Nonnull String subject, @Nonnull String body,
			@Nullable String threadId, @Nullable List<AttachmentFile> attachments) {
		// Plain send with no email notification.
		return sendMessageWithNotification(recipientId, subject, body, threadId, attachments, false);
	}


	@Nonnull
	public String sendMessageWithNotification(@Nonnull String recipientId, @Nonnull String subject,
			@Nonnull String body, @Nullable String threadId, @Nullable List<AttachmentFile> attachments,
			boolean sendEmailNotification)
	{
		LifePreconditions.checkNotNullOrEmpty(recipientId, "Recipient ID cannot be null or empty.");
		LifePreconditions.checkNotNullOrEmpty(subject, "Subject cannot be null or empty.");
		LifePreconditions.checkNotNullOrEmpty(body, "Body cannot be null or empty.");
		
		// The pseudonym for the same project used when listing and finding, so the sender can be
		// matched on later reads.
		byte [] senderPseudonym = shell.getPseudonym(dssProjectId);
		
		// Empty out-list that createEncryptedMessage fills with the attachments to upload, already
		// carrying encrypted content.
		List<AttachmentFileEncrypted> s3Attachments = new ArrayList<>();
		MessageEncrypted encrypted = createEncryptedMessage(recipientId, senderPseudonym, subject, body, threadId, attachments, s3Attachments);

		String messageId;
		// With a notification the remote send returns the message id and mail template. A
		// BadStateException from the email step is replaced by a generic one even though the
		// message itself was already sent.
		if (sendEmailNotification) {
			SendNotificationMessageResponse response = dialogService.sendMessageWithNotification(encrypted,s3Attachments);
			try {
				sendEmailNotification(recipientId, response);
				messageId = response.getMessageId();
			} catch (BadStateException e) {
				throw new BadStateException("DialogService.FailedToSentMessageException");
			}
		} else {
			messageId = dialogService.sendMessage(encrypted,s3Attachments);
		}

		return messageId;
	}

	private MessageEncrypted createEncryptedMessage(@Nonnull String recipientId,
			@Nonnull byte[] senderPseudonym, @Nonnull String subject,
			@Nonnull String body, @Nullable String inResponseToMessageId,
			@Nullable List<AttachmentFile> attachments, List<AttachmentFileEncrypted> s3Attachments) {
		// Order matters: the payload and attachment list are built first, then the payload is
		// encrypted for the recipient. The attachment contents are encrypted only afterwards,
		// using the key the payload holds once encryptPayload has run.
		Message payload = getPayload(recipientId, subject, body, inResponseToMessageId, attachments);
		validateAndAddAttachments(s3Attachments, payload);
		
		Participant participant = shell.getRawParticipantService().getParticipant(recipientId);
		MessageEncrypted encrypted = getMessageEncrypted(senderPseudonym, payload, participant);

		setAttachmentContent(s3Attachments, payload);
		return encrypted;
	}


	private void sendEmailNotification(String recipientId, SendNotificationMessageResponse response) {
		// Reads the just-sent message back and throws ElementNotFoundException if it cannot be
		// found. This exception is not a BadStateException, so it passes through the caller's
		// catch unchanged.
		findAndValidateMessage(response.getMessageId());

		Patient patient = shell.getParticipantLookupService().getPatient(recipientId);
		
		// Returns silently, without an email, when the patient fails validation or the logged-in
		// user is not a practice.
		if (!isAllowedToSendPatientEmail(patient)) return;
		
		if (!shell.getLoginState().getUserType().equals(UserType.PRACTICE)) return;
		
		Map<String, FillerEntry> fillerMap = FillerHelper.mapPatientFillers(patient.getPersonalData());
		String link = createMessageNotificationUrl();

		fillerMap.put(MessagingTemplateVariable.LINK.getValue(), new FillerString(link));

		String patientEmailAddress = AppointmentUtils.getEmailAddress(patient.getPersonalData());
		String patientCgmUid = null;
		// When the patient has no email address, the recipient id is passed as the CGM id, so the
		// mailing object has a null address and an id in its place.
		if (StringUtils.isEmpty(patientEmailAddress)) patientCgmUid = recipientId;
		MailingObject mailingObject = createMailingObject(response,
				fillerMap, patientEmailAddress, patientCgmUid);
		shell.getBackendProxyFactory().createProxy("Messaging", MailingService.class).sendMessages(
				Collections.singleton(mailingObject));
	}


	private void findAndValidateMessage(String messageId) {
		Message message = findMessage(messageId);
		if (message == null) {
			throw new ElementNotFoundException("Couldn't find message with id " + messageId);
		}
	}

	/**
	 * Allows email only for a non-null patient whose CGM id is non-empty and parses as a UUID; any
	 * parse exception just logs and yields false.
	 */
	private boolean isAllowedToSendPatientEmail(Patient patient) {
		boolean rc = false;
		if (patient == null)
		{
			LOG.debug("No email will be sent = > patient == null");
			return rc;
		}
		
		if (StringUtils.isEmpty(patient.getCgmId()))
		{
			LOG.debug("No email will be sent = > patient Uid is empty");
			return rc;
		}
		
		try
		{
			UUID.fromString(patient.getCgmId());
			rc = true;
		}
		catch(Exception exn)
		{
			LOG.debug("No email will be sent = > illegal patient Uid");
		}
		
		return rc;
	}


	private String createMessageNotificationUrl() {
		InstitutionConfig config = shell.getBackendProxyFactory().createProxy("Participant", InstitutionAdminService.class).getInstitutionConfig(shell.getLoginState().getParticipantId());
		// Prefers the institution's configured website and falls back to the service information
		// server name. If both are null or empty it throws BadStateException.
		String serverName = config.getProperties().get(InstitutionConfigOption.website.name());
		if (serverName == null || serverName.isEmpty())
			serverName = shell.getBackendProxyFactory().createProxy("ServiceInformation", ServiceInformationService.class).getCustomization(null, null).getServerName();
		if (StringUtils.isEmpty(serverName)) {
			throw new BadStateException("WebServer URL not configured.");
		}

		URL url;
		try {
			// Builds serverName + "/" + participantId + "?module=Messages"; a server name without
			// a protocol makes the URL constructor throw, which is rethrown as BadStateException.
			url = new URL(serverName + "/" + shell.getLoginState().getParticipantId() + "?module=Messages");
		} catch (MalformedURLException e) {
			throw new BadStateException("Malformed URL params, cannot generate valid URL.");
		}
		return url.toString();
	}
	
	
	private MailingObject createMailingObject(SendNotificationMessageResponse response,
			Map<String, FillerEntry> fillerMap, String patientEmailAddress, String patientId) {
		EmailAddress emailAddress = null;
		
		if (StringUtils.isNotEmpty(patientEmailAddress))
		{
			// Only set when an address exists; the display name is left empty.
			emailAddress = new EmailAddress("", patientEmailAddress);
		}

		MailingObject mailingObject = new MailingObject();
		// Template token and app id both come from the send response, so the mail uses the
		// template the dialog service chose for this message.
		mailingObject.setToken(response.getMessageTemplate().getToken());
		mailingObject.setTemplateFillers(fillerMap);
		mailingObject.setRecipient(emailAddress);
		mailingObject.setRecipientCgmId(patientId);
		mailingObject.setAppId(response.getAppId());

		return mailingObject;
	}


	/**
	 * Replaces each attachment's plaintext content in place with content encrypted under the
	 * payload key; it must run after getMessageEncrypted.
	 */
	private void setAttachmentContent(List<AttachmentFileEncrypted> s3Attachments, Message payload) {
		for (AttachmentFileEncrypted attachment : s3Attachments) {
			attachment.setContent(AttachmentUtils.encryptContent(payload.getEncryptionKey(), attachment.getContent()));
		}
	}


	private MessageEncrypted getMessageEncrypted(@Nonnull byte[] senderPseudonym, Message payload,
			Participant participant) {
		MessageEncrypted encrypted = new MessageEncrypted();
		// Fills the new envelope in place for the given recipient participant, using the same
		// detector and key handler as decryption.
		payloadDecryptor.encryptPayload(participant, senderPseudonym, payload, encrypted, MESSAGE_DETECTOR, keyHandler);
		return encrypted;
	}


	private void validateAndAddAttachments(List<AttachmentFileEncrypted> s3Attachments, Message payload) {
		// A payload without attachments leaves the out-list empty, so the remote send gets an
		// empty list rather than null.
		if (payload.getAttachments() != null) {
			s3Attachments.addAll(AttachmentUtils.extractAttachments(payload.getAttachments()));
		}
	}


	private Message getPayload(@Nonnull String recipientId, @Nonnull String subject, @Nonnull String body,
			@Nullable String inResponseToMessageId, @Nullable List<AttachmentFile> attachments)
	{
		Message payload = new Message();
		payload.setSubject(subject);
		payload.setBody(body);

		// The sender is always the logged-in participant id, whatever the caller passes.
		payload.setSender(shell.getLoginState().getParticipantId());
		payload.setRecipient(recipientId);

		// An empty thread id is treated like null, so the message starts a new thread with a
		// random UUID.
		if (inResponseToMessageId != null && !inResponseToMessageId.isEmpty()) {
			payload.setThreadId(inResponseToMessageId);
		} else {
			payload.setThreadId(UUID.randomUUID().toString());
		}
		payload.setAttachments(attachments);
		return payload;
	}

	
	@Override
	public byte[] getPartialMessageAttachmentContent(@Nonnull String messageId, @Nonnull String attachmentId,
	                                                 int from, int to, int totalLength)
	{
		LifePreconditions.checkNotNullOrEmpty(messageId, "Message ID cannot be null or empty.");
		LifePreconditions.checkNotNullOrEmpty(attachmentId, "Attachment ID cannot be null or empty.");
		
		// Range and total-length handling is delegated to the download service under the "Dialog"
		// module key, after both ids are checked.
		return downloadService.getPartialDocumentContent("Dialog", messageId, from, to, totalLength, attachmentId);
		
	}

	@Override
	public List<String> getValidMimeTypesForAttachments()
	{
		return dialogService.getValidMimeTypesForAttachments();
	}

	@Override
	public String getServiceName()
	{
		// Fixed identifier for this implementation, independent of any configuration.
		return "LegacyDialogService";
	}
}
