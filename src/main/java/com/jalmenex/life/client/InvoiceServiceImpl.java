/*
 * Client-side invoice service that sits between the app and the backend invoice, rights,
 * insured-person, messaging and secret services, encrypting payloads before they leave and
 * decrypting what comes back. Read paths fetch encrypted records, decrypt each one with the shared
 * payload decryptor and invoice key handler, and mostly skip records that fail. Write paths
 * encrypt the payload against the owner's participant record, move file bytes into separately
 * AES-encrypted attachment entries, call the backend, then copy server ids and versions back onto
 * the caller's object. Sharing builds signed Right, AccessRight and AccessControlRight objects
 * whose data keys are wrapped for each recipient's public key. The shell's login state supplies
 * the current participant id, credential key and credential id used for every signature.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.appstore.api.AppService;
import com.jalmenex.life.catalogs.api.CatalogService;
import com.jalmenex.life.catalogs.dto.Gender;
import com.jalmenex.life.clearinghouse.api.ClearingHouseService;
import com.jalmenex.life.clearinghouse.dto.ClearingHouse;
import com.jalmenex.life.client.data.AttachmentFile;
import com.jalmenex.life.client.data.Encryptable;
import com.jalmenex.life.client.data.invoice.AccountingStatement;
import com.jalmenex.life.client.data.invoice.IdentHashPublicKey;
import com.jalmenex.life.client.data.invoice.IdentHashPublicKeyData;
import com.jalmenex.life.client.data.invoice.InsuredHealthData;
import com.jalmenex.life.client.data.invoice.InsuredPerson;
import com.jalmenex.life.client.data.invoice.Invoice;
import com.jalmenex.life.client.data.invoice.InvoiceDocument;
import com.jalmenex.life.client.data.invoice.InvoiceReceipt;
import com.jalmenex.life.client.data.invoice.MarkerInfo;
import com.jalmenex.life.client.data.invoice.Policy;
import com.jalmenex.life.client.data.invoice.PremiumRefund;
import com.jalmenex.life.client.data.invoice.PrivateInvoiceData;
import com.jalmenex.life.client.data.invoice.Retention;
import com.jalmenex.life.client.data.invoice.Submission;
import com.jalmenex.life.client.data.invoice.Tariff;
import com.jalmenex.life.client.data.participant.Secret;
import com.jalmenex.life.client.data.participant.SecretData;
import com.jalmenex.life.client.util.CollectionUtils;
import com.jalmenex.life.client.util.DownloadServiceImpl;
import com.jalmenex.life.client.util.EncodingTools;
import com.jalmenex.life.client.util.InvoiceKeyExtractor;
import com.jalmenex.life.client.util.InvoiceKeyHandler;
import com.jalmenex.life.client.util.KeyHandler;
import com.jalmenex.life.client.util.PayloadDecryptor;
import com.jalmenex.life.client.util.StringUtils;
import com.jalmenex.life.client.util.Triple;
import com.jalmenex.life.common.dto.GrantedRight;
import com.jalmenex.life.common.dto.KeyContainer;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.common.dto.UserType;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.common.exceptions.InconsistentDataException;
import com.jalmenex.life.common.exceptions.NotAuthorizedException;
import com.jalmenex.life.common.exceptions.NotLoggedInException;
import com.jalmenex.life.common.exceptions.OperationFailedException;
import com.jalmenex.life.communication.dto.MessagingTemplateUseCase;
import com.jalmenex.life.communication.dto.MessagingTemplateVariable;
import com.jalmenex.life.contract.dto.EnrollPatient;
import com.jalmenex.life.core.validation.LifePreconditions;
import com.jalmenex.life.insurance.api.InsuranceService;
import com.jalmenex.life.insurance.dto.Insurance;
import com.jalmenex.life.invoice.api.AccessControlService;
import com.jalmenex.life.invoice.api.InsuredPersonService;
import com.jalmenex.life.invoice.api.PaymentReminderConfigurationService;
import com.jalmenex.life.invoice.api.RightService;
import com.jalmenex.life.invoice.dto.AccessControlRight;
import com.jalmenex.life.invoice.dto.AccessControlType;
import com.jalmenex.life.invoice.dto.AccessRight;
import com.jalmenex.life.invoice.dto.AccessRightType;
import com.jalmenex.life.invoice.dto.AccountingStatementEncrypted;
import com.jalmenex.life.invoice.dto.EntryCreationReceipt;
import com.jalmenex.life.invoice.dto.IdentHashCgmUidPair;
import com.jalmenex.life.invoice.dto.IdentHashChange;
import com.jalmenex.life.invoice.dto.IdentHashChangeType;
import com.jalmenex.life.invoice.dto.IdentHashesDeltaResult;
import com.jalmenex.life.invoice.dto.IdentificationDataStatus;
import com.jalmenex.life.invoice.dto.InsuredHealthDataEncrypted;
import com.jalmenex.life.invoice.dto.InsuredPersonEncrypted;
import com.jalmenex.life.invoice.dto.InvoiceAttachment;
import com.jalmenex.life.invoice.dto.InvoiceCreatedReceipt;
import com.jalmenex.life.invoice.dto.InvoiceEncrypted;
import com.jalmenex.life.invoice.dto.InvoiceFilter;
import com.jalmenex.life.invoice.dto.InvoiceReceiptEncrypted;
import com.jalmenex.life.invoice.dto.InvoiceStatus;
import com.jalmenex.life.invoice.dto.PaymentReminderConfiguration;
import com.jalmenex.life.invoice.dto.PolicyEncrypted;
import com.jalmenex.life.invoice.dto.PremiumRefundEncrypted;
import com.jalmenex.life.invoice.dto.RetentionEncrypted;
import com.jalmenex.life.invoice.dto.Right;
import com.jalmenex.life.invoice.dto.SubmissionEncrypted;
import com.jalmenex.life.invoice.dto.SubmissionFilter;
import com.jalmenex.life.invoice.exceptions.InvoiceNotFoundException;
import com.jalmenex.life.invoice.exceptions.InvoiceReceiptNotFoundException;
import com.jalmenex.life.jsonmapping.JsonMapper;
import com.jalmenex.life.jsonmapping.JsonMappingFactory;
import com.jalmenex.life.mdm.core.Address;
import com.jalmenex.life.mdm.core.Author;
import com.jalmenex.life.messaging.api.NotificationService;
import com.jalmenex.life.messaging.dto.FillerEntry;
import com.jalmenex.life.messaging.dto.FillerString;
import com.jalmenex.life.messaging.dto.Notification;
import com.jalmenex.life.messaging.dto.NotificationTemplateType;
import com.jalmenex.life.participant.api.IdentificationResult;
import com.jalmenex.life.participant.api.IdentificationService;
import com.jalmenex.life.participant.helper.IdentHashHelper;
import com.jalmenex.life.pki.dto.Participant;
import com.jalmenex.life.restclient.RestClient;
import com.jalmenex.life.shared.cdm.Patient;
import com.jalmenex.life.shared.cdm.Person;
import com.compugroup.vitax.crypto.CryptoEngine;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvoiceServiceImpl implements InvoiceService
{
    private static final Logger LOG = LoggerFactory.getLogger(InvoiceServiceImpl.class);

    /**
     * Name of the app property read by getOwnerKeysFixedVersionTimestamp; invoices modified before
     * the timestamp it holds get their owner key re-wrapped on read.
     */
    private static final String FIX_INVOICE_OWNER_KEYS_BEFORE = "FIX_INVOICE_OWNER_KEYS_BEFORE";

    /**
     * Project id passed to shell.getPseudonym when the pseudonym is shared with a custodian in
     * initializeAccessControlForCustodian.
     */
    public static final String DSS_PROJECT_ID = "eINVOICE";

    private final Shell shell;

    private final DownloadServiceImpl downloadService;

    private final AccessControlService accessControlService;

    private final RightService rightService;

    private final NotificationService notificationService;

    /**
     * One decryptor instance serves both directions: encryptPayload before every write and
     * decryptPayload after every read, always together with invoiceKeyHandler.
     */
    private final PayloadDecryptor payloadDecryptor = new PayloadDecryptor();

    /**
     * Software crypto engine used for AES encryption of attachments and private data, for signing
     * rights and for ECIES wrapping of data keys.
     */
    private final CryptoEngine crypt = CryptoEngine.getSoftwareCrypt();

    /**
     * Backend invoice API; its simple name equals the client interface this class implements, so
     * the field uses the fully qualified type.
     */
    private final com.jalmenex.life.invoice.api.InvoiceService invoiceService;

    private final InsuredPersonService insuredPersonService;

    /**
     * Key handler built from the shell; it unwraps and re-wraps per-record symmetric keys and is
     * handed to every payload encrypt and decrypt call in this class.
     */
    private final InvoiceKeyHandler invoiceKeyHandler;

    private final ParticipantSecretService participantSecretService;

    private final ClearingHouseService clearingHouseService;

    private final IdentificationService identificationService;

    private final AccountService accountService;

    /**
     * Cutoff read lazily from the app property; null means no cutoff is configured, which switches
     * off the automatic owner-key repair on reads.
     */
    private DateTime ownerKeysFixedVersionTimestamp;

    /**
     * Set once the property lookup has succeeded, so a missing property is not looked up again on
     * every read.
     */
    private boolean fixOwnerKeysTimestampInitialized;

    /**
     * Only the backend invoice and insured-person services are injected; the other backend proxies
     * are created by service name from the shell's proxy factory, and the download service gets a
     * key extractor over the same backend invoice service so it can unwrap document keys.
     */
    public InvoiceServiceImpl(final Shell shell, final RestClient http,
                              final com.jalmenex.life.invoice.api.InvoiceService invoiceService,
                              final InsuredPersonService insuredPersonSrv)
    {
        this.invoiceService = invoiceService;
        this.insuredPersonService = insuredPersonSrv;
        this.shell = shell;
        invoiceKeyHandler = new InvoiceKeyHandler(shell);
        downloadService = new DownloadServiceImpl(shell, http, new InvoiceKeyExtractor(invoiceService));
        accessControlService = shell.getBackendProxyFactory().createProxy("Invoice", AccessControlService.class);
        rightService = shell.getBackendProxyFactory().createProxy("Invoice", RightService.class);
        notificationService = shell.getBackendProxyFactory().createProxy("Messaging", NotificationService.class);
        participantSecretService = shell.getParticipantSecretService();
        clearingHouseService = shell.getBackendProxyFactory().createProxy("ClearingHouse", ClearingHouseService.class);
        identificationService = shell.getBackendProxyFactory().createProxy("Participant", IdentificationService.class);
        accountService = shell.getAccountService();
    }

    /**
     * Fetches one page of the owner's invoices and decrypts each record; a null decrypt result is
     * logged and skipped, and any exception during decryption drops that record silently, so the
     * result can be shorter than the page.
     */
    @Nonnull
    @Override
    public List<Invoice> getInvoices(@Nullable final String ownerId, @Nullable final String yearOfInvoice,
                                     @Nullable final Boolean archived, @Nullable final ListPage listPage)
    {
        final List<InvoiceEncrypted> encryptedInvoices = invoiceService.getInvoicesByOwner(ownerId, yearOfInvoice,
                                                                                           archived, listPage);
        final List<Invoice> invoices = new ArrayList<>(encryptedInvoices.size());
        for (InvoiceEncrypted invoiceEncrypted : encryptedInvoices)
        {
            try
            {
                final Invoice invoice = payloadDecryptor.decryptPayload(invoiceEncrypted, null, Invoice.class, null,
                                                                        invoiceKeyHandler);
                if (invoice != null)
                {
                    invoices.add(invoice);
                }
                else
                {
                    LOG.warn("Could not decrypt invoice {}", invoiceEncrypted.getId());
                }
            }
            catch (Exception ignored)
            {
                // ignored
            }
        }

        // Runs on this read path every time, so loading invoices may also send an owner-key update
        // to the server as a side effect.
        fixInvoiceOwnerKeys(invoices);

        return invoices;
    }

    /**
     * A single lookup fails loudly: a null decrypt result becomes NotAuthorizedException, while
     * backend or decryptor exceptions propagate unchanged. No owner-key repair runs here, unlike
     * the list readers.
     */
    @Nonnull
    @Override
    public Invoice getInvoiceById(@Nonnull final String invoiceId)
    {
        final InvoiceEncrypted invoiceEncrypted = invoiceService.getInvoiceById(invoiceId);
        final Invoice invoice = payloadDecryptor.decryptPayload(invoiceEncrypted, null, Invoice.class,
                                                                null, invoiceKeyHandler);
        if (invoice != null)
        {
            return invoice;
        }
        else
        {
            throw new NotAuthorizedException("Invoice with id '" + invoiceEncrypted.getId() + "' not decryptable.");
        }
    }

    /**
     * Decrypts each invoice returned for the ids; an undecryptable invoice is left out of the
     * result, so a requested id can be missing from it without any error being raised to the
     * caller.
     */
    @Nonnull
    @Override
    public Collection<Invoice> findInvoicesByIds(@Nonnull final Collection<String> invoiceIds)
    {
        final Collection<InvoiceEncrypted> invoicesEncrypted = invoiceService.findInvoiceByIds(invoiceIds);

        final Collection<Invoice> invoices = new ArrayList<>(invoicesEncrypted.size());
        for (InvoiceEncrypted invoiceEncrypted : invoicesEncrypted)
        {
            try
            {
                final Invoice invoice = payloadDecryptor.decryptPayload(invoiceEncrypted, null, Invoice.class, null,
                                                                        invoiceKeyHandler);
                if (invoice != null)
                {
                    invoices.add(invoice);
                }
                else
                {
                    throw new NotAuthorizedException("Invoice with id '" + invoiceEncrypted.getId() + "' not decryptable.");
                }
            }
            catch (Exception ignored)
            {
                // ignored
            }
        }

        fixInvoiceOwnerKeys(invoices);

        return invoices;
    }

    /**
     * Filter-based read with the same tolerant decryption as getInvoices: null results and
     * exceptions both drop the record, and the owner-key repair runs afterwards.
     * renewInvoiceOwnerKeys uses this to load the invoices it repairs.
     */
    @Nonnull
    @Override
    public List<Invoice> findInvoicesByFilter(@Nonnull final InvoiceFilter invoiceFilter,
                                              @Nullable final ListPage listPage)
    {
        final Collection<InvoiceEncrypted> encryptedInvoices = invoiceService.findInvoicesByFilter(invoiceFilter, listPage);
        final List<Invoice> invoices = new ArrayList<>(encryptedInvoices.size());

        for (InvoiceEncrypted invoiceEncrypted : encryptedInvoices)
        {
            try
            {
                final Invoice decrypted = payloadDecryptor.decryptPayload(invoiceEncrypted, null, Invoice.class, null,
                                                                          invoiceKeyHandler);
                if (decrypted != null)
                {
                    invoices.add(decrypted);
                }
            }
            catch (Exception ignored)
            {
                // ignored
            }
        }

        fixInvoiceOwnerKeys(invoices);

        return invoices;
    }

    // Returns the requested range of the content (bytes from-to with the total length)
    @Override
    public byte[] getPartialInvoiceAttachmentContent(@Nonnull final String invoiceId,
                                                     @Nonnull final String invoiceDocumentId,
                                                     @Nonnull final String invoiceFileId,
                                                     final int from, final int to,
                                                     final int totalLength)
    {
        // The stored file is addressed as invoiceId/documentId/fileId, e.g. ids i1, d1 and f1 give
        // i1/d1/f1; deleteInvoices builds its ids in the same shape.
        final String documentId = invoiceId + '/' + invoiceDocumentId + '/' + invoiceFileId;
        return downloadService.getPartialDocumentContent("INVOICE", invoiceId, from, to, totalLength, documentId);
    }

    /**
     * Whole-file counterpart of the partial read above, using the same invoiceId/documentId/fileId
     * path and the INVOICE document type.
     */
    public byte[] getInvoiceAttachmentContent(@Nonnull final String invoiceId,
                                              @Nonnull final String invoiceDocumentId,
                                              @Nonnull final String invoiceFileId)
    {
        final String documentId = invoiceId + '/' + invoiceDocumentId + '/' + invoiceFileId;
        return downloadService.getDocumentContent("INVOICE", invoiceId, documentId);
    }

    /**
     * Partial read for accounting statement files; same path layout as invoice attachments, keyed
     * by the statement id and the ACCOUNTING_STATEMENT document type.
     */
    @Override
    public byte[] getPartialAccountingStatementContent(@Nonnull final String accountingStatementId,
                                              @Nonnull final String documentId,
                                              @Nonnull final String fileId, final int from, final int to,
                                              final int totalLength)
    {
        final String path = accountingStatementId + '/' + documentId + '/' + fileId;
        return downloadService.getPartialDocumentContent("ACCOUNTING_STATEMENT", accountingStatementId, from, to,
                                                         totalLength, path);
    }

    /**
     * Upload multiple new invoices
     *
     * @param invoices Invoices to upload
     * @return The uploaded invoices
     */
    @Nonnull
    @Override
    public Collection<Invoice> uploadInvoices(@Nonnull final Collection<Invoice> invoices,
                                              @Nullable final Person invoiceRecipient,
                                              @Nullable final Person treatedPerson)
    {
        // Reminder configurations are fetched once per distinct owner and cached in the map; with
        // three invoices for two owners, the backend is asked twice.
        final Collection<Invoice> result = new ArrayList<>(invoices.size());
        final Map<String, Collection<PaymentReminderConfiguration>> reminderConfigsMap = new HashMap<>();
        for (Invoice invoice : invoices)
        {
            Collection<PaymentReminderConfiguration> ownersConfiguration = reminderConfigsMap.get(invoice.getOwnerId());
            if (ownersConfiguration == null)
            {
                ownersConfiguration = shell.getBackendProxyFactory()
                                           .createProxy("Invoice", PaymentReminderConfigurationService.class)
                                           .findPaymentReminderConfiguration(invoice.getOwnerId());
                reminderConfigsMap.put(invoice.getOwnerId(), ownersConfiguration);
            }
        }
        // One server time for the whole batch, so every due date is compared against the same
        // instant and uploadInvoice does not fetch the time again.
        final DateTime serverTime = invoiceService.getServerTime();
        for (final Invoice invoice : invoices)
        {
            // Invoices are uploaded one after another; an exception stops the loop and leaves the
            // earlier invoices already created on the server.
            result.add(uploadInvoice(invoice, reminderConfigsMap.get(invoice.getOwnerId()), serverTime,
                                     invoiceRecipient, treatedPerson));
        }

        return result;
    }

    /**
     * Normalizes flags, schedules payment reminders when the due date lies ahead of the server
     * clock, then encrypts and uploads through upload. Null reminder configurations or server time
     * are fetched here, so single-invoice calls work without the batch wrapper. The given invoice
     * is mutated and returned, carrying the server id and version afterwards.
     */
    @Nonnull
    @Override
    public Invoice uploadInvoice(@Nonnull final Invoice invoice,
                                 @Nullable final Collection<PaymentReminderConfiguration> paymentReminderConfigurations,
                                 @Nullable final DateTime serverTime,
                                 @Nullable final Person invoiceRecipient,
                                 @Nullable final Person treatedPerson)
    {
        // A missing archived flag is stored as false instead of being left null.
        if (invoice.getArchived() == null)
        {
            invoice.setArchived(false);
        }

        // flag structuredData if there is a structured invoiceRequestMessage
        invoice.setStructuredData(invoice.getInvoiceRequestMessage() != null ? Boolean.TRUE : Boolean.FALSE);

        // Reminders are only scheduled for a due date after the server time; a past or missing due
        // date creates no notifications.
        final DateTime serverTimeToUse = (serverTime == null) ? invoiceService.getServerTime() : serverTime;
        if (invoice.getDueOn() != null && invoice.getDueOn().isAfter(serverTimeToUse))
        {
            final Collection<PaymentReminderConfiguration> configurationsToUse = (paymentReminderConfigurations == null)
                ? shell.getBackendProxyFactory()
                       .createProxy("Invoice", PaymentReminderConfigurationService.class)
                       .findPaymentReminderConfiguration(invoice.getOwnerId())
                : paymentReminderConfigurations;
            // The returned notification ids are stored on the invoice so deleteInvoices can remove
            // those notifications later.
            invoice.setNotificationIds(createNotifications(invoice.getDueOn(), configurationsToUse));
        }

        // The owner's raw participant record is what encryptPayload receives for this upload,
        // regardless of who is logged in.
        final Participant participantDto = shell.getRawParticipantService().getParticipant(invoice.getOwnerId());
        try
        {
            upload(invoice, participantDto, invoiceKeyHandler, invoiceRecipient, treatedPerson);
            return invoice;
        }
        catch (InconsistentDataException e)
        {
            // upload reports a half-finished upload with InconsistentDataException; callers of
            // this method see it as OperationFailedException carrying the same message.
            throw new OperationFailedException(e.getMessage());
        }
    }

    /**
     * Builds one reminder per configuration, shifted back from the due time by its value in days
     * or hours, plus one overdue notice at the due time, and hands them to the messaging service,
     * returning the new ids. For due time T, a 3-day configuration and a 6-hour one give reminders
     * at T minus 3 days and T minus 6 hours, and the overdue notice fires at T. Any other unit
     * aborts the whole set with BadArgumentException before anything is sent.
     */
    @Nonnull
    private Collection<String> createNotifications(@Nonnull final DateTime dueOn,
                                                   @Nonnull final Collection<PaymentReminderConfiguration>
                                                       paymentReminderConfigurations)
    {
        final List<Notification> notifications = new LinkedList<>();

        for (PaymentReminderConfiguration nc : paymentReminderConfigurations)
        {
            final DateTime notificationTime;
            switch (nc.getUnit())
            {
                case DAYS:
                    notificationTime = dueOn.minusDays(nc.getValue());
                    break;
                case HOURS:
                    notificationTime = dueOn.minusHours(nc.getValue());
                    break;
                default:
                    throw new BadArgumentException(nc.getUnit().name() + " time interval not yet supported.");
            }
            notifications.add(buildNotification(nc.getChannel().name(), nc.getOwnerId(),
                                                MessagingTemplateUseCase.PAYMENT_REMINDER.name(),
                                                notificationTime));
        }

        // The overdue notice is added once, not per configuration, and takes channel and recipient
        // from the first configuration; with no configurations the list stays empty.
        if (!paymentReminderConfigurations.isEmpty())
        {
            final PaymentReminderConfiguration nc =
                paymentReminderConfigurations.iterator().next();

            notifications.add(buildNotification(nc.getChannel().name(), nc.getOwnerId(),
                                                MessagingTemplateUseCase.PAYMENT_OVERDUE.name(),
                                                dueOn));
        }

        // A fresh messaging proxy is created here instead of the notificationService field; only
        // new notifications are passed, with no ids to remove.
        return shell.getBackendProxyFactory()
                    .createProxy("Messaging", NotificationService.class)
                    .replaceNotifications(notifications, null, "dtl");
    }

    /**
     * Assembles a velocity-type notification for the shell's app id and locale; the template id is
     * the use-case name, and template fillers are resolved from the recipient's patient data
     * before the send time is set.
     */
    private Notification buildNotification(final String channel,
                                           final String recipientId,
                                           final String templateId,
                                           final DateTime notificationTime)
    {
        final Notification notification = new Notification();
        notification.setChannel(channel);
        notification.setRecipient(recipientId);
        notification.setTemplateId(templateId);
        notification.setAppId(shell.getAppId());
        notification.setLocale(shell.getLocale());
        notification.setTemplateType(NotificationTemplateType.velocity);
        setTemplateFillers(notification);
        notification.setNotificationTime(notificationTime);
        return notification;
    }

    /**
     * Fills greeting, salutation, app link, title and names for the template from the recipient's
     * patient record. Without a recipient, patient or personal data the notification is left
     * without fillers.
     */
    private void setTemplateFillers(final Notification notification)
    {
        if (notification == null
            || notification.getRecipient() == null)
        {
            return;
        }

        final Patient patient = shell.getParticipantLookupService().getPatient(notification.getRecipient());
        if (patient == null || patient.getPersonalData() == null)
        {
            return;
        }

        final Person person = patient.getPersonalData();
        final Map<String, FillerEntry> fillers = new HashMap<>();

        final Gender personGender = person.getGender();
        // A person without gender is looked up in the catalog under the code UNKNOWN, so a
        // greeting and salutation are still available.
        final String genderCode = (personGender != null) ? personGender.getCode() : "UNKNOWN";

        // The catalog entry is fetched even when the person's gender is set, because either its
        // greeting or its salutation may be missing and then falls back to the catalog value.
        final Gender catalogGender = (Gender) shell.getBackendProxyFactory().createProxy("Catalogs",
                                                                                CatalogService.class)
                                    .findByCodeAndLocale("Gender_id", genderCode,
                                                         shell.getLocale());

        // Field by field, the person's own greeting and salutation win; the catalog entry fills
        // only the missing ones.
        if (personGender != null)
        {
            fillers.put(MessagingTemplateVariable.RECEIVER_GREETING.getValue(), new FillerString(
                (personGender.getGreeting() != null) ? personGender.getGreeting() : catalogGender.getGreeting()));
            fillers.put(MessagingTemplateVariable.RECEIVER_SALUTATION.getValue(), new FillerString(
                (personGender.getSalutation() !=
                 null) ? personGender.getSalutation() : catalogGender.getSalutation()));
        }
        else
        {
            fillers.put(MessagingTemplateVariable.RECEIVER_GREETING.getValue(),
                        new FillerString(catalogGender.getGreeting()));
            fillers.put(MessagingTemplateVariable.RECEIVER_SALUTATION.getValue(),
                        new FillerString(catalogGender.getSalutation()));
        }

        // The link filler is the app URL found for the shell's app id and platform.
        final String appUrl = shell.getBackendProxyFactory().createProxy("AppStore",
                                                                         AppService.class)
                                   .findAppUrl(shell.getAppId(), shell.getAppPlatform(), null, null);
        fillers.put(MessagingTemplateVariable.LINK.getValue(), new FillerString(appUrl));
        fillers.put(MessagingTemplateVariable.RECEIVER_TITLE.getValue(), new FillerString(person.getTitle()));
        fillers.put(MessagingTemplateVariable.RECEIVER_FIRST_NAME.getValue(), new FillerString(person.getGivenName()));
        fillers.put(MessagingTemplateVariable.RECEIVER_LAST_NAME.getValue(), new FillerString(person.getFamilyName()));

        notification.setTemplateFillers(fillers);
    }

    /**
     * Update a single new invoice with partial content.
     *
     * @param invoice           Partial invoice structure containing only updated fields
     * @param updatedProperties Set of potentially updated properties - empty list => no change; null, "*" => change everything
     * @return The updated invoice
     */
    @Nonnull
    @Override
    public Invoice updateInvoice(@Nonnull final Invoice invoice,
                                 @Nullable final Collection<String> updatedProperties)
    {
        // Delegates with no reminder configurations and no server time, so the longer overload
        // fetches them itself only if it needs them.
        return updateInvoice(invoice, updatedProperties, null, null);
    }

    /**
     * Merges a partial invoice into the stored one: reads and decrypts the saved invoice,
     * reconciles documents and attachment files, copies selected fields, optionally reschedules
     * reminders, then re-encrypts and sends it with the attachment uploads and deletions. The
     * saved object, not the request, is encrypted and returned, so fields the request omits keep
     * their stored values.
     */
    @Nonnull
    @Override
    public Invoice updateInvoice(@Nonnull final Invoice invoice,
                                 @Nullable final Collection<String> updatedProperties,
                                 @Nullable final Collection<PaymentReminderConfiguration> paymentReminderConfigurations,
                                 @Nullable final DateTime serverTime)
    {
        final String invoiceId = invoice.getId();
        if (invoiceId == null || invoiceId.isEmpty())
        {
            throw new BadArgumentException("A valid id must be set in the request object");
        }

        // Read the existing invoice
        final Invoice savedInvoice = getInvoiceById(invoiceId);

        // A request may omit the owner; if it names one it must equal the stored owner exactly, so
        // ownership cannot be moved through this path.
        if (invoice.getOwnerId() != null && !invoice.getOwnerId().equals(savedInvoice.getOwnerId()))
        {
            throw new BadArgumentException("Bad owner id set in request object");
        }

        // These lists collect attachment changes from all documents; entries carry ids of the form
        // documentId/fileId and are turned into encrypted uploads and deletions by
        // prepareS3Attachments.
        List<AttachmentFile> updatableFiles = new ArrayList<>();
        List<AttachmentFile> deletableFiles = new ArrayList<>();
        InvoiceDocument savedDocument;
        InvoiceDocument document;

        // Check invoiceDocument
        savedDocument = savedInvoice.getInvoiceDocument();  // may be null
        document = invoice.getInvoiceDocument();            // may be null
        // A null document in the request leaves the stored one untouched; a non-null one replaces
        // it once its files are reconciled against the stored version.
        if (document != null)
        {
            updateInvoiceDocument(document, savedDocument, updatableFiles, deletableFiles);
            savedInvoice.setInvoiceDocument(document);
        }

        // Check invoiceRequestMessage
        savedDocument = savedInvoice.getInvoiceRequestMessage();    // may be null
        document = invoice.getInvoiceRequestMessage();              // may be null
        // Same handling as the main document; both passes reuse savedDocument as a scratch
        // variable.
        if (document != null)
        {
            updateInvoiceDocument(document, savedDocument, updatableFiles, deletableFiles);
            savedInvoice.setInvoiceRequestMessage(document);
        }

        // Check additionalDocuments
        final List<InvoiceDocument> savedAdditionalDocuments = savedInvoice.getAdditionalDocuments();   // may be null
        final List<InvoiceDocument> additionalDocuments = invoice.getAdditionalDocuments();             // may be null
        final List<InvoiceDocument> newOrUpdated = new ArrayList<>();
        // A null list leaves additional documents unchanged; a non-null list is the complete new
        // set, and stored documents missing from it are deleted together with their files.
        if (additionalDocuments != null)
        {
            for (InvoiceDocument doc : additionalDocuments)
            {
                final String id = doc.getDocumentId();

                // A document id must name a stored additional document; otherwise the update is
                // rejected before anything is sent.
                if (id != null) // Existing document (i.e. to update)
                {
                    boolean found = false;
                    for (InvoiceDocument d : savedAdditionalDocuments)
                    {
                        if (d != null && d.getDocumentId().equals(id))
                        {
                            savedDocument = d;
                            found = true;
                            break;
                        }
                    }
                    if (!found)
                    {
                        // Attempt to update a non-existing document => error
                        throw new BadArgumentException("Attempt to update a non-existing document - id: " + id);
                    }

                    updateInvoiceDocument(doc, savedDocument, updatableFiles, deletableFiles);
                    newOrUpdated.add(doc);
                }
                else    // New document
                {
                    // New documents are reconciled against no saved version, so all their files
                    // become uploads.
                    doc.setDocumentId(UUID.randomUUID().toString());
                    updateInvoiceDocument(doc, null, updatableFiles, deletableFiles);
                    newOrUpdated.add(doc);
                }
            }

            // Handle removed documents
            if (savedAdditionalDocuments != null && !savedAdditionalDocuments.isEmpty())
            {
                // Every stored document whose id is absent from the new list is dropped, and each
                // of its files is queued for deletion as savedDocumentId/fileId; null file entries
                // stay as null placeholders.
                for (InvoiceDocument savedDoc : savedAdditionalDocuments)
                {
                    final String savedId = savedDoc.getDocumentId();

                    boolean found = false;
                    for (InvoiceDocument d : additionalDocuments)
                    {
                        if (d != null && d.getDocumentId().equals(savedId))
                        {
                            found = true;
                            break;
                        }
                    }
                    if (!found)
                    {
                        // Delete all attached files
                        for (AttachmentFile f : savedDoc.getInvoiceFiles())
                        {
                            if (f != null)
                            {
                                final AttachmentFile emptyFile = new AttachmentFile();
                                emptyFile.setInternalId(savedId + '/' + f.getInternalId());
                                deletableFiles.add(emptyFile);
                            }
                            else
                            {
                                deletableFiles.add(null);
                            }
                        }
                    }
                }
            }
            // An empty resulting list is stored as null rather than as an empty list.
            savedInvoice.setAdditionalDocuments(!newOrUpdated.isEmpty() ? newOrUpdated : null);
        }

        // Update specified fields
        mapUpdatableFields(invoice, savedInvoice, updatedProperties);

        // Blank author fields are cleared and an amount without value is dropped before
        // encryption; see fixFieldValues.
        fixFieldValues(savedInvoice);

        InvoiceEncrypted invoiceEncrypted = new InvoiceEncrypted();
        // The owner's participant record is the encryption target for the re-encrypted payload.
        final Participant participant = shell.getParticipantService().getParticipant(savedInvoice.getOwnerId());

        // Copy S3 attachments
        final List<InvoiceAttachment> s3Attachments = new ArrayList<>(prepareS3Attachments(updatableFiles,
                                                                                           deletableFiles,
                                                                                           savedInvoice));

        // Reminders are rescheduled only when the request is not marked paid, the caller lists
        // dueOn or the wildcard, and the new due date is still in the future; with
        // updatedProperties null the due date can change without new reminders.
        if (!isPaid(invoice)
            && updatedProperties != null
            && (updatedProperties.contains("*")
                || updatedProperties.contains("dueOn"))
            && invoice.getDueOn() != null
            && invoice.getDueOn().isAfter(serverTime != null ? serverTime : invoiceService.getServerTime()))
        {
            savedInvoice.setNotificationIds(createNotifications(invoice.getDueOn(),
                                                                paymentReminderConfigurations != null ? paymentReminderConfigurations : shell.getBackendProxyFactory()
                                                                                                                                             .createProxy(
                                                                                                                                                 "Invoice",
                                                                                                                                                 PaymentReminderConfigurationService.class)
                                                                                                                                             .findPaymentReminderConfiguration(
                                                                                                                                                 savedInvoice.getOwnerId())));
        }

        // The saved invoice keeps the key it was decrypted with, so the payload here and the
        // attachment content prepared above are encrypted under the same key.
        payloadDecryptor.encryptPayload(participant, savedInvoice, invoiceEncrypted, invoiceKeyHandler);

        // An empty attachment list is sent as null.
        invoiceEncrypted = invoiceService.updateInvoice(invoiceEncrypted,
                                                        !s3Attachments.isEmpty() ? s3Attachments : null);
        // Only version and id are copied back; the rest of the returned object is the locally
        // merged state.
        savedInvoice.setObjVersion(invoiceEncrypted.getObjVersion());
        savedInvoice.setId(invoiceEncrypted.getId());

        return savedInvoice;
    }

    /**
     * Update the due date of an invoice.
     *
     * @param invoiceId Invoice id of the invoice to update
     * @param dueOn     Due date
     * @return The updated invoice entity
     */
    @Nonnull
    @Override
    public Invoice updateInvoiceDueOn(@Nonnull final String invoiceId, final @Nonnull DateTime dueOn)
    {
        if (StringUtils.isBlank(invoiceId))
        {
            throw new BadArgumentException("A valid id must be set in the request object");
        }

        // Loads the invoice, changes only the due date, re-encrypts it for the owner and sends it
        // to the dedicated due-date endpoint; unlike updateInvoice, no reminders are touched.
        final Invoice savedInvoice = getInvoiceById(invoiceId);
        savedInvoice.setDueOn(dueOn);
        final Participant participant = shell.getParticipantService().getParticipant(savedInvoice.getOwnerId());
        InvoiceEncrypted invoiceEncrypted = new InvoiceEncrypted();
        payloadDecryptor.encryptPayload(participant, savedInvoice, invoiceEncrypted, invoiceKeyHandler);
        invoiceEncrypted = invoiceService.updateInvoiceDueOn(invoiceEncrypted);
        // The server's response is decrypted again so the caller gets the stored state; a null
        // decrypt result is reported as NotAuthorizedException.
        final Invoice invoice = payloadDecryptor.decryptPayload(invoiceEncrypted, null, Invoice.class,
                                                                null, invoiceKeyHandler);
        if (invoice != null)
        {
            return invoice;
        }
        else
        {
            throw new NotAuthorizedException("Invoice with id '" + invoiceEncrypted.getId() + "' not decryptable.");
        }
    }

    /**
     * Reads the paid flag from the invoice's private data; a missing private data object or a null
     * flag counts as unpaid.
     */
    private boolean isPaid(@Nonnull final Invoice invoice)
    {
        if (invoice.getPrivateData() != null && invoice.getPrivateData().getPaid() != null)
        {
            return invoice.getPrivateData().getPaid();
        }
        return false;
    }

    /**
     * Deletes the (multiple) specified invoice
     *
     * @param invoices The invoices to delete
     */
    @Override
    public void deleteInvoices(@Nonnull final Collection<Invoice> invoices)
    {
        // Collects invoice ids, stored file ids and notification ids for the whole batch, so the
        // backend deletion is one call and the notification removal another.
        final Collection<String> s3Ids = new ArrayList<>();
        final Collection<String> invoiceIds = new ArrayList<>();
        final Collection<String> notificationsToDelete = new ArrayList<>();

        for (Invoice invoice : invoices)
        {
            final String invoiceId = invoice.getId();

            if (invoice.getNotificationIds() != null)
            {
                notificationsToDelete.addAll(invoice.getNotificationIds());
            }

            invoiceIds.add(invoiceId);
            // File ids are built as invoiceId/documentId/fileId for the request message, the main
            // document and each additional document; null documents add nothing.
            extractS3Ids(invoiceId, invoice.getInvoiceRequestMessage(), s3Ids);
            extractS3Ids(invoiceId, invoice.getInvoiceDocument(), s3Ids);
            if (invoice.getAdditionalDocuments() != null)
            {
                for (final InvoiceDocument invoiceDocument : invoice.getAdditionalDocuments())
                {
                    extractS3Ids(invoiceId, invoiceDocument, s3Ids);
                }
            }
        }

        invoiceService.deleteInvoices(invoiceIds, s3Ids);
        // Notifications are removed only after the backend deletion returns, so a failed deletion
        // leaves the reminders in place.
        deleteInvoiceNotifications(notificationsToDelete);
    }

    /**
     * Passes the ids as the removal list with no new notifications; null or empty input skips the
     * call.
     */
    private void deleteInvoiceNotifications(final Collection<String> notificationIds)
    {
        if (notificationIds != null && notificationIds.size() > 0)
        {
            notificationService.replaceNotifications(null, notificationIds, null);
        }

    }

    /**
     * Create a submission for all (specified) invoices. It is assumed that all invoices contain a
     * feasible encryption key, e.g. they have been loaded from the server to ensure definiteness.
     *
     * @param invoices       List of invoices
     * @param insuranceId ID of the insurance company
     * @param comment        Optional comment
     * @return Server assigned submission id
     */
    @Nonnull
    @Override
    public String createSubmission(@Nonnull final Collection<Invoice> invoices,
                                   @Nonnull final String insuranceId,
                                   @Nullable final String comment)
    {
        // The insurance participant is resolved first because both the per-invoice rights and the
        // submission key are encrypted for it.
        final Participant insurance = shell.getParticipantService().getParticipant(insuranceId);

        // Rights start at the beginning of the current local day and have no end date.
        final DateTime validFrom = DateTime.now().withTimeAtStartOfDay();
        final DateTime validUntil = null;

        final Collection<InvoiceEncrypted> encryptedInvoices = new ArrayList<>(invoices.size());
        final Collection<Right> rights = new ArrayList<>(invoices.size());
        for (final Invoice invoice : invoices)
        {
            // Invoices travel only as id references inside the submission; their content is
            // already on the server.
            final InvoiceEncrypted invoiceEncrypted = new InvoiceEncrypted();
            invoiceEncrypted.setId(invoice.getId());
            encryptedInvoices.add(invoiceEncrypted);

            // Create access right for the insurance company
            try
            {
                // Each Right carries the invoice key wrapped for the insurance and is signed with
                // the login credentials; the invoice must have its id and encryption key set.
                rights.add(prepareRight(insurance, invoice, validFrom, validUntil));
            }
            catch (GeneralSecurityException ex)
            {
                throw new BadArgumentException("The read right could not be created");
            }
        }

        // Need to create the key and serialize it. This key is shared with the insurance
        // company (recipient) and allows that company to decrypt the submission details.
        final Submission submission = new Submission();
        submission.setRecipient(insuranceId);
        submission.setOwnerId(shell.getLoginState().getParticipantId());
        submission.setComment(comment);
        final SubmissionEncrypted submissionEncrypted = new SubmissionEncrypted();

        // Encrypt without participant, since we want symmetric encryption
        payloadDecryptor.encryptPayload(null, submission, submissionEncrypted, invoiceKeyHandler);

        // The invoice references go on the encrypted wrapper; the Submission payload itself holds
        // only recipient, owner and comment.
        submissionEncrypted.setInvoices(encryptedInvoices);
        try
        {
            // The submission key read here is the one available after encryptPayload; wrapping it
            // for the insurance lets that participant decrypt the submission.
            submissionEncrypted.setCurrentUserKey(KeyHandler
                                                      .encryptForParticipant(insurance, submission.getEncryptionKey()));
        }
        catch (GeneralSecurityException e)
        {
            throw new BadStateException("Cannot encrypt");
        }

        // Submission and rights are sent in one backend call, which returns the server-assigned
        // id.
        return invoiceService.createSubmission(submissionEncrypted, rights);
    }

    /**
     * Return the non-detailed list of submissions for the current user
     *
     * @return Collection of submissions
     */
    @Override
    public Collection<Submission> getSubmissions(@Nullable final ListPage listPage)
    {
        // Lists the current user's submissions; an exception during decryption drops that entry,
        // while a null decrypt result is added to the list as is.
        final Collection<SubmissionEncrypted> encryptedSubmissions =
            invoiceService.getSubmissionsByOwner(shell.getLoginState().getParticipantId(), listPage);
        final List<Submission> submissions = new ArrayList<>(encryptedSubmissions.size());

        for (SubmissionEncrypted submissionEncrypted : encryptedSubmissions)
        {
            try
            {
                submissions.add(payloadDecryptor.decryptPayload(submissionEncrypted, null, Submission.class, null,
                                                                invoiceKeyHandler));
            }
            catch (Exception ignored)
            {
                // ignored
            }
        }
        return submissions;
    }

    /**
     * Return the non detailed list of submissions for the current user
     *
     * @return Collection of submissions
     */
    @Nullable
    @Override
    public Collection<Submission> getSubmissionsList(@Nullable final ListPage listPage)
    {
        // Same as getSubmissions except that an empty server result is returned as null instead of
        // an empty list.
        final Collection<SubmissionEncrypted> encryptedSubmissions =
            invoiceService.getSubmissionsByOwner(shell.getLoginState().getParticipantId(), listPage);

        if (encryptedSubmissions.isEmpty())
        {
            return null;
        }

        final List<Submission> submissions = new ArrayList<>(encryptedSubmissions.size());

        for (SubmissionEncrypted submissionEncrypted : encryptedSubmissions)
        {
            try
            {
                submissions.add(payloadDecryptor.decryptPayload(submissionEncrypted, null, Submission.class,
                                                                null, invoiceKeyHandler));
            }
            catch (Exception ignored)
            {
                // ignored
            }
        }

        return submissions;
    }

    @Nonnull
    @Override
    public Collection<Submission> findSubmissionsByIds(@Nonnull final Collection<String> submissionIds)
    {
        // No exception handling here: a decryption failure aborts the whole lookup, and null
        // results from decryptSubmission are added as is.
        final Collection<SubmissionEncrypted> submissionsEncrypted = invoiceService.findSubmissionsByIds(submissionIds);

        final List<Submission> submissions = new ArrayList<>(submissionsEncrypted.size());

        for (final SubmissionEncrypted submissionEncrypted : submissionsEncrypted)
        {
            final Submission submission = decryptSubmission(submissionEncrypted, invoiceKeyHandler);
            submissions.add(submission);
        }

        return submissions;
    }

    @Nonnull
    @Override
    public Collection<Submission> getSubmissionsByFilter(@Nonnull final SubmissionFilter filter)
    {
        // Full submissions are the slim query with no exclusions.
        return getSlimSubmissionsByFilter(filter, null);
    }

    @Nonnull
    @Override
    public Collection<Submission> getSlimSubmissionsByFilter(@Nonnull SubmissionFilter filter,
                                                             @Nullable final Collection<String> excludes)
    {
        // excludes is passed to the backend unchanged; decryption works as in
        // findSubmissionsByIds.
        final Collection<SubmissionEncrypted> submissionsEncrypted =
            invoiceService.getSlimSubmissionsByFilter(filter, excludes);

        final List<Submission> submissions = new ArrayList<>(submissionsEncrypted.size());

        for (final SubmissionEncrypted submissionEncrypted : submissionsEncrypted)
        {
            final Submission submission = decryptSubmission(submissionEncrypted, invoiceKeyHandler);
            submissions.add(submission);
        }
        return submissions;
    }

    /**
     * Returns a list of links for the requested consents
     *
     * @param insuranceIds - the institution identifiers
     * @return the list of links
     */
    @Override
    public List<String> getConsentPDFLinksForInstitutions(List<String> insuranceIds)
    {
        // A fresh access-control proxy is created per call; the links are returned as the backend
        // sends them.
        return shell.getBackendProxyFactory().createProxy("Invoice", AccessControlService.class)
                    .getConsentPdfLinksForInstitutions(insuranceIds);
    }

    /**
     * Returns a list of links for the requested access rights
     *
     * @param rightIds - the rights identifiers
     * @return the list of links
     */
    @Override
    public List<String> getConsentPDFLinksForRights(List<String> rightIds)
    {
        return shell.getBackendProxyFactory().createProxy("Invoice", AccessControlService.class)
                    .getConsentPdfLinksForRights(rightIds);
    }

    /**
     * Add an access right to all future invoices.
     *
     * @param institution ID of the insurance company
     * @param validFrom   Start date of the validity of the right
     * @param validUntil  Optional end date of the validity of the right
     */
    @Override
    public void addInsertRight(@Nonnull final String institution,
                               @Nonnull final DateTime validFrom,
                               @Nullable final DateTime validUntil)
    {
        // Grants the institution an INSERT right on the current user's invoices, with the current
        // user as owner, issuer and signer. javax.annotation.Nonnull is not enforced at run time,
        // so validFrom is checked explicitly.
        if (validFrom == null)
        {
            throw new BadArgumentException("Missing: validFrom date");
        }

        try
        {
            // No clearing-house key step follows here, unlike addAccessControlRight with type
            // INSERT.
            accessControlService.addAccessControlRights(Collections.singleton(
                prepareAccessControlRight(AccessControlType.INSERT,
                                          shell.getLoginState().getParticipantId(),
                                          shell.getLoginState().getParticipantId(),
                                          institution,
                                          shell.getLoginState().getCredentialKey(),
                                          shell.getLoginState().getCredentialId(),
                                          validFrom,
                                          validUntil,
                                          null)));
        }
        catch (GeneralSecurityException e)
        {
            throw new BadArgumentException(e.getMessage());
        }
    }

    /**
     * Add a generalized access right to an invoice (submission, access or sharing)
     *
     * @param type        Type of the right.
     * @param owner       ID of the owner participant.
     * @param recipient   ID of the recipient of the right or null for everybody
     * @param validFrom   Start date of the validity of the right
     * @param validUntil  Optional end date of the validity of the right
     * @param subject     Optional subject id of the right
     */
    @Override
    public void addAccessControlRight(@Nonnull final AccessControlType type,
                                      @Nonnull final String owner,
                                      @Nullable final String recipient,
                                      @Nonnull final DateTime validFrom,
                                      @Nullable final DateTime validUntil,
                                      @Nullable final String subject)
    {

        // Both missing parameters are reported together, e.g. type and validFrom both null give
        // "Missing: type,validFrom".
        final StringBuilder sb = new StringBuilder();
        if (type == null)
        {
            sb.append("type");
        }
        if (validFrom == null)
        {
            if (sb.length() > 0)
            {
                sb.append(',');
            }
            sb.append("validFrom");
        }

        if (sb.length() > 0)
        {
            throw new BadArgumentException("Missing: " + sb.toString());
        }

        // The current user is issuer and signer; owner and recipient come from the caller.
        final String participantId = shell.getLoginState().getParticipantId();
        try
        {
            accessControlService.addAccessControlRights(Collections.singleton(
                prepareAccessControlRight(type,
                                          owner,
                                          participantId,
                                          recipient,
                                          shell.getLoginState().getCredentialKey(),
                                          shell.getLoginState().getCredentialId(),
                                          validFrom,
                                          validUntil,
                                          subject)));
        }
        catch (GeneralSecurityException e)
        {
            throw new BadArgumentException(e.getMessage());
        }

        // After the right is stored, the clearing house found by the fixed organization
        // identification drives key handling; when the lookup returns null the id stays empty and
        // no key step runs.
        String dalimedCgmUid = "";
        final ClearingHouse dalimedClearingHouse =
            clearingHouseService.findByOrganizationIdentification("DTL", "DALiMED");

        if (dalimedClearingHouse != null)
        {
            dalimedCgmUid = dalimedClearingHouse.getCgmUid();
        }

        if (!dalimedCgmUid.isEmpty())
        {
            // Granting INSERT creates the shared key pair without re-checking rights, granting
            // DENY_INSERT removes it, and other types do nothing; the right's recipient plays no
            // part in this choice.
            switch (type)
            {
                case INSERT:
                    generateAndStoreDalimedSecretKeys(dalimedCgmUid, false);
                    break;

                case DENY_INSERT:
                    removeDalimedSecretKeys(dalimedCgmUid);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Revoke a list of access rights to invoices.
     *
     * @param accessControlRights List of access rights to revoke.
     */
    @Override
    public void revokeAccessControlRights(@Nonnull final Collection<AccessControlRight> accessControlRights)
    {
        // Revocation is expressed by setting validUntil to now; each right is then re-signed, so
        // its signature is computed over the changed right.
        final DateTime validUntil = DateTime.now();

        final ECPrivateKey credentialKey = shell.getLoginState().getCredentialKey();
        final String credentialId = shell.getLoginState().getCredentialId();
        try
        {
            for (AccessControlRight right : accessControlRights)
            {
                right.setValidUntil(validUntil);

                byte[] message = right.toRawData();
                byte[] signature = crypt.sign(credentialKey.getAlgorithm(), credentialKey, message);

                right.setSignature(signature);
                right.setSignatureCredentials(credentialId);
            }
        }
        catch (GeneralSecurityException e)
        {
            throw new BadArgumentException(e.getMessage());
        }

        // The batch is revoked only after every right was signed; a signing failure sends nothing.
        accessControlService.revokeAccessControlRights(accessControlRights);

        String dalimedCgmUid = "";
        final ClearingHouse dalimedClearingHouse =
            clearingHouseService.findByOrganizationIdentification("DTL", "DALiMED");
        if (dalimedClearingHouse != null)
        {
            dalimedCgmUid = dalimedClearingHouse.getCgmUid();
        }

        if (!dalimedCgmUid.isEmpty())
        {
            // Key handling is the inverse of adding: revoking a DENY_INSERT creates the key pair
            // and revoking an INSERT removes it, once for each such right in the list.
            for (AccessControlRight right : accessControlRights)
            {
                if (right.getType().equals(AccessControlType.DENY_INSERT))
                {
                    generateAndStoreDalimedSecretKeys(dalimedCgmUid, false);
                }
                else if (right.getType().equals(AccessControlType.INSERT))
                {
                    removeDalimedSecretKeys(dalimedCgmUid);
                }
            }
        }
    }

    /**
     * Allowed when the owner gave INSERT either to this recipient or to everyone, stored with a
     * null recipient, and has not explicitly denied INSERT to this recipient; a general INSERT
     * plus a DENY_INSERT for the recipient yields false.
     */
    private boolean validateGenerateKeyIsAllowed(String recipientCgmUid, String keyOwner)
    {
        final boolean accessAllowed = accessControlService.hasAccessControlRight(
            AccessControlType.INSERT, keyOwner, recipientCgmUid)
                                      || accessControlService.hasAccessControlRight(AccessControlType.INSERT,
                                                                                    keyOwner,
                                                                                    null);

        final boolean accessDeniedExplicit = accessControlService.hasAccessControlRight(
            AccessControlType.DENY_INSERT, keyOwner, recipientCgmUid);

        return accessAllowed && !accessDeniedExplicit;
    }

    /**
     * Creates one RSA key pair and stores it twice through the participant secret service, under
     * the clearing house's id and under the current user's id. Nothing happens when the user
     * already holds the user-side public-key secret, so repeated calls keep the first pair. With
     * checkAccessRights the access-control check runs first and a refusal returns silently.
     */
    protected void generateAndStoreDalimedSecretKeys(String recipientCgmUid, boolean checkAccessRights)
    {
        final String keyOwner = shell.getLoginState().getParticipantId();

        if (checkAccessRights)
        {
            if (!validateGenerateKeyIsAllowed(recipientCgmUid, keyOwner))
            {
                return;
            }
        }

        if (participantSecretService.getParticipantSecrets("DalimedPublicKeyForUser").isEmpty())
        {
            try
            {
                // A 2048-bit RSA pair; both halves are stored in their encoded byte form.
                final KeyPair keyPair = CryptoEngine.getSoftwareCrypt().generateRSAKeyPair(2048);
                final byte[] publicKey = keyPair.getPublic().getEncoded();
                final byte[] privateKey = keyPair.getPrivate().getEncoded();

                // Store Public and Private keys in Dalimed recipient
                participantSecretService.storeParticipantSecret("DalimedPublicKeyForDalimed",
                                                                recipientCgmUid, publicKey);
                participantSecretService.storeParticipantSecret("DalimedPrivateKeyForDalimed",
                                                                recipientCgmUid, privateKey);

                // Store Public and Private keys in the user
                participantSecretService.storeParticipantSecret("DalimedPublicKeyForUser", keyOwner, publicKey);
                participantSecretService.storeParticipantSecret("DalimedPrivateKeyForUser", keyOwner, privateKey);
            }
            catch (Exception e)
            {
                // Any failure, including one after some secrets were already stored, surfaces as
                // BadStateException; earlier stores are not rolled back.
                throw new BadStateException("Error while generating or storing secrets for DALiMED"
                                            + e.getMessage());
            }
        }
    }

    /**
     * Removes all four secrets, and only when the user-side public-key secret exists, mirroring
     * the guard in the generation step.
     */
    private void removeDalimedSecretKeys(String dalimedCgmUid)
    {
        if (!participantSecretService.getParticipantSecrets("DalimedPublicKeyForUser").isEmpty())
        {
            final String keyOwner = shell.getLoginState().getParticipantId();
            try
            {
                participantSecretService.deleteSecretForRecipient("DalimedPublicKeyForUser", keyOwner);
                participantSecretService.deleteSecretForRecipient("DalimedPrivateKeyForUser", keyOwner);
                participantSecretService.deleteSecretForRecipient("DalimedPublicKeyForDalimed", dalimedCgmUid);
                participantSecretService.deleteSecretForRecipient("DalimedPrivateKeyForDalimed", dalimedCgmUid);
            }
            catch (Exception e)
            {
                throw new BadStateException("Error while removing secrets for DALiMED" + e.getMessage());
            }
        }
    }

    /**
     * Create and add a right for an institution to have access to an invoice (submission)
     *
     * @param recipient  Recipient company
     * @param invoice    Invoice for which the right will be created
     * @param validFrom  Start date of the validity of the right
     * @param validUntil Optional end date of the validity of the right
     */
    @Override
    public void addRight(@Nonnull final Participant recipient,
                         @Nonnull final Invoice invoice,
                         @Nonnull final DateTime validFrom,
                         @Nullable final DateTime validUntil)
    {
        // Builds one Right signed with the login credentials and sends it; security failures while
        // wrapping the key or signing become BadArgumentException.
        Collection<Right> rights = new HashSet<>();
        Right right;

        try
        {
            right = prepareRight(recipient, invoice, validFrom, validUntil);
        }
        catch (GeneralSecurityException e)
        {
            throw new BadArgumentException(e.getMessage());
        }

        rights.add(right);
        rightService.addRights(rights);
    }

    @Override
    public void addRight(@Nonnull final String recipientId, @Nonnull final Invoice invoice,
                         @Nonnull final DateTime validFrom, @Nullable final DateTime validUntil)
    {
        // The participant is resolved so the invoice key can be wrapped for its public key.
        final Participant recipient = shell.getParticipantService().getParticipant(recipientId);
        addRight(recipient, invoice, validFrom, validUntil);
    }

    @Override
    public void removeRight(@Nonnull final String recipientId, @Nonnull final String invoiceId)
    {
        rightService.removeRight(recipientId, invoiceId);
    }

    @Override
    public boolean hasRight(@Nonnull final String recipientId, @Nonnull final String invoiceId)
    {
        return rightService.hasRight(recipientId, invoiceId);
    }

    @Nonnull
    @Override
    public Map<String, Boolean> checkInvoiceRightsForRecipient(@Nonnull final String recipientId,
                                                               @Nonnull final Collection<String> invoiceIds)
    {
        return rightService.checkRightsForRecipient(recipientId, invoiceIds);
    }

    @Nonnull
    @Override
    public Collection<GrantedRight> getGrantedRights()
    {
        // Patients see the rights they granted as owners; every other user type sees the rights
        // granted to them as recipient.
        if (UserType.PATIENT == shell.getLoginState().getUserType())
        {
            return rightService.getGrantedRightsByOwner(shell.getLoginState().getParticipantId());
        }
        return rightService.getGrantedRightsByRecipient(shell.getLoginState().getParticipantId());
    }

    /**
     * Configures the access control for the custodian of a managed account.
     */
    @Override
    public void initializeAccessControlForCustodian()
    {
        // Only a managed account has a custodian; any other account is refused.
        final String custodianId = shell.getLoginState().getCustodianId();
        if (custodianId == null)
        {
            throw new BadStateException("Not a managed Life account context");
        }

        final DateTime validFrom = DateTime.now();

        final String ownerId = shell.getLoginState().getParticipantId();

        final String credentialId = shell.getLoginState().getCredentialId();
        final ECPrivateKey credentialKey = shell.getLoginState().getCredentialKey();

        // Existing rights are checked first, so repeated calls add only what is missing and make
        // no rights call when both exist.
        final boolean hasInsertRight = accessControlService.hasAccessControlRight(AccessControlType.INSERT,
                                                                                  ownerId, custodianId);
        final boolean hasFutureAccess = accessControlService.hasAccessControlRight(AccessControlType.FUTURE_ACCESS,
                                                                                   ownerId, custodianId);

        try
        {
            final Set<AccessControlRight> rights = new HashSet<>();
            if (!hasInsertRight)
            {
                // The custodian is both issuer and recipient of the new rights, while the
                // signature comes from the current user's credential.
                rights.add(prepareAccessControlRight(AccessControlType.INSERT, ownerId, custodianId,
                                                     custodianId, credentialKey, credentialId, validFrom, null, null));
            }
            if (!hasFutureAccess)
            {
                rights.add(prepareAccessControlRight(AccessControlType.FUTURE_ACCESS, ownerId, custodianId,
                                                     custodianId, credentialKey, credentialId, validFrom, null, null));
            }
            if (!rights.isEmpty())
            {
                accessControlService.addAccessControlRights(rights);
            }

            // Share the DSS pseudonym with the custodian => Put into participant state of owner
            shell.getParticipantSecretService()
                 .storeParticipantSecret("AidAgency", custodianId,
                                         shell.getPseudonym(DSS_PROJECT_ID));
        }
        catch (GeneralSecurityException e)
        {
            throw new BadStateException(e.getMessage());
        }
    }

    /**
     * Authorizes transmission of insured information to the account of the current user.
     * The authorization is done based on a previous sending of the account info to the
     * insured person. The aforementioned data is identified in the parameter of this method.
     *
     * @param insuredPerson An InsuredPerson object.
     * @throws BadArgumentException, BadStateException, or NotLoggedInException.
     */
    @Override
    public void authorizeInsuredPerson(@Nonnull final InsuredPerson insuredPerson)
    {
        // Validate input
        final StringBuilder sb = new StringBuilder();
        // All missing fields are gathered before failing, e.g. a missing id and key give "Missing
        // in insuredPerson object: id,encryptionKey".
        if (insuredPerson.getId() == null || insuredPerson.getId().isEmpty())
        {
            sb.append("id");
        }
        final String recipientId = insuredPerson.getInsuredPersonId();
        if (recipientId == null || recipientId.isEmpty())
        {
            if (sb.length() > 0)
            {
                sb.append(',');
            }
            sb.append("insuredPersonId");
        }
        if (insuredPerson.getEncryptionKey() == null)
        {
            if (sb.length() > 0)
            {
                sb.append(',');
            }
            sb.append("encryptionKey");
        }

        if (sb.length() > 0)
        {
            throw new BadArgumentException("Missing in insuredPerson object: " + sb.toString());
        }

        // The owner defaults to the logged-in participant; an owner given in the object must equal
        // it.
        String ownerId = insuredPerson.getOwnerId();

        // If there is no owner set yet, we will set it to the current user
        if (ownerId == null)
        {
            ownerId = shell.getLoginState().getParticipantId();
            if (ownerId == null || ownerId.isEmpty())
            {
                // not logged in => error
                throw new NotLoggedInException("Login required");
            }
        }

        // The owner must always be equal to the current user.
        else if (!ownerId.equals(shell.getLoginState().getParticipantId()))
        {
            throw new BadArgumentException("Inconsistent ownerId in insuredPerson object: "
                                           + insuredPerson.getOwnerId());
        }

        final ECPrivateKey credentialKey = shell.getLoginState().getCredentialKey();
        final String signatureCredentialId = shell.getLoginState().getCredentialId();
        if (credentialKey == null || signatureCredentialId == null || signatureCredentialId.isEmpty())
        {
            // no login => no key => error
            throw new BadStateException("Bad credentials");
        }

        // The insured person id names the participant who receives the right and whose public key
        // wraps the data key.
        final Participant recipient = shell.getParticipantService().getParticipant(recipientId);

        final AccessRight accessRight = new AccessRight();
        accessRight.setObjectType(AccessRightType.INSURED_PERSON);
        accessRight.setObjectId(insuredPerson.getId());
        accessRight.setOwnerId(ownerId);
        accessRight.setIssuerId(ownerId);
        accessRight.setRecipientId(recipientId);
        accessRight.setSignatureCredentials(signatureCredentialId);
        // validFrom must be set before signing because toRawData reads its milliseconds.
        accessRight.setValidFrom(DateTime.now());

        try
        {
            // The key is wrapped before signing since the signed string contains the Base64 form
            // of the wrapped key.
            accessRight.setEncryptionKey(KeyHandler
                                             .encryptForParticipant(recipient, insuredPerson.getEncryptionKey()));
            accessRight.setSignature(crypt.sign(credentialKey.getAlgorithm(),
                                                credentialKey, toRawData(accessRight)));
        }
        catch (GeneralSecurityException e)
        {
            // something wrong with the credentials => failed to sign the request
            throw new BadStateException(e.getMessage());
        }

        // Create Access Right
        accessControlService.issueAccessRights(Collections.singleton(accessRight));
    }

    /**
     * Check whether enrollment for invoice management is allowed for the insured person.
     *
     * @param policyNumber  (used to find the correct person)
     * @param givenName     (used to find the correct person)
     * @param familyName    (used to find the correct person)
     * @param dateOfBirth   (used to find the correct person)
     * @param insuranceCgmUid optional: may be null if all insurances can be searched for the person
     */
    @Override
    @Nonnull
    public Boolean checkEnrollmentForInvoiceManagementAllowed(@Nonnull final String policyNumber,
                                                              @Nonnull final String givenName,
                                                              @Nonnull final String familyName,
                                                              @Nonnull final LocalDate dateOfBirth,
                                                              @Nullable final String insuranceCgmUid)
    {
        // Passes the search data unchanged to the insured-person service; there is no local
        // validation.
        return insuredPersonService.checkEnrollmentForInvoiceManagement(policyNumber,
                                                                        givenName,
                                                                        familyName,
                                                                        dateOfBirth,
                                                                        insuranceCgmUid);

    }

    /**
     * Enroll participant for invoice management.
     *
     * @param policyNumber      necessary for enrollment (used to find the correct person)
     * @param enrollPatient     necessary for enrollment (used to find the correct person)
     * @param activationCode    may be null (in case the insurance did not support the activation code)
     * @param requestAccounting whether online accounting is requested
     * @param insuranceCgmUid   optional: may be null if all insurances can be searched for the person
     */
    @Override
    public void enrollParticpantForInvoiceManagement(@Nonnull final String policyNumber,
                                                     @Nonnull final EnrollPatient enrollPatient,
                                                     @Nullable final String activationCode,
                                                     final boolean requestAccounting,
                                                     @Nullable final String insuranceCgmUid)
    {
        // Plain delegation; activation code and insurance id may be null as documented above.
        insuredPersonService.enrollParticipantForInvoiceManagement(policyNumber, enrollPatient, activationCode,
                                                                   requestAccounting, insuranceCgmUid);
    }

    /**
     * Enroll insurant for invoice management.
     *
     * @param policyNumber            necessary for enrollment (used to find the correct person)
     * @param enrollInsuranceCosts    necessary for enrollment (used to find the correct person)
     * @param activationCode          may be null (in case the insurance did not support the activation code)
     * @param requestOnlineAccounting whether online accounting is requested
     * @param insuranceCgmUid         optional: may be null if all insurances can be searched for the person
     */
    @Override
    public void enrollInsurantForInvoiceManagement(@Nonnull final String policyNumber,
                                                   @Nonnull final EnrollPatient enrollInsuranceCosts,
                                                   @Nullable final String activationCode,
                                                   final boolean requestOnlineAccounting,
                                                   @Nullable final String insuranceCgmUid)
    {
        insuredPersonService.enrollInsurantForInvoiceManagement(policyNumber,
                                                                enrollInsuranceCosts,
                                                                activationCode,
                                                                requestOnlineAccounting,
                                                                insuranceCgmUid);
    }

    /**
     * Enroll insured person for invoice management.
     *
     * @param policyNumber        necessary for enrollment (used to find the correct person)
     * @param insuredPersonNumber necessary for enrollment (used to find the correct person)
     * @param ownerCgmUid         CGM id of the insured person
     * @param insuranceCgmUid     optional: may be null if all insurances can be searched for the person
     */
    @Override
    public void enrollInsuredPersonForInvoiceManagement(@Nonnull final String policyNumber,
                                                        @Nonnull final String insuredPersonNumber,
                                                        @Nonnull final String ownerCgmUid,
                                                        @Nullable final String insuranceCgmUid)
    {
        insuredPersonService.enrollInsuredPersonForInvoiceManagement(
            policyNumber, insuredPersonNumber, ownerCgmUid, insuranceCgmUid);
    }

    /**
     * Polls and decrypts current HealthData of the current user.
     */
    @Nonnull
    @Override
    public InsuredHealthData getCurrentHealthData(@Nonnull final String insuranceCgmUid,
                                                  @Nullable final String insuredPersonId)
    {
        // The current premium refund and retention lists must each hold at least one entry,
        // because only the first is decrypted and get(0) fails on an empty list. The result
        // carries single-entry lists plus the decrypted policy.
        InsuredHealthData insuredHealthData = new InsuredHealthData();
        InsuredHealthDataEncrypted insuredHealthDataEncrypted =
            insuredPersonService.getCurrentInsuredHealthData(shell.getLoginState().getParticipantId(),
                                                             insuranceCgmUid,
                                                             insuredPersonId);

        PremiumRefundEncrypted currentPremiumRefundEncrypted =
            insuredHealthDataEncrypted.getPremiumRefundEncrypted().get(0);
        PremiumRefund currentPremiumRefund =
            payloadDecryptor.decryptPayload(currentPremiumRefundEncrypted, null,
                                            PremiumRefund.class, null, invoiceKeyHandler);
        // Capacity 0 is only a size hint; the list still grows to hold the one entry.
        final List<PremiumRefund> premiumRefundList = new ArrayList<>(0);
        premiumRefundList.add(currentPremiumRefund);

        RetentionEncrypted currentRetentionEncrypted = insuredHealthDataEncrypted.getRetentionEncrypted().get(0);
        Retention currentRetention = payloadDecryptor.decryptPayload(currentRetentionEncrypted, null,
                                                                     Retention.class, null, invoiceKeyHandler);
        final List<Retention> retentionList = new ArrayList<>(0);
        retentionList.add(currentRetention);

        PolicyEncrypted currentPolicyEncrypted = insuredHealthDataEncrypted.getPolicyEncrypted();
        Policy currentPolicy =
            payloadDecryptor.decryptPayload(currentPolicyEncrypted, null, Policy.class,
                                            null, invoiceKeyHandler);

        insuredHealthData.setRetentions(retentionList);
        insuredHealthData.setPremiumRefunds(premiumRefundList);
        insuredHealthData.setPolicy(currentPolicy);
        // Creator, owner and insured person ids come from the unencrypted wrapper, not from the
        // decrypted parts.
        insuredHealthData.setCreatorId(insuredHealthDataEncrypted.getCreatorId());
        insuredHealthData.setOwnerId(insuredHealthDataEncrypted.getOwnerId());
        insuredHealthData.setInsuredPersonId(insuredHealthDataEncrypted.getInsuredPersonId());

        return insuredHealthData;
    }

    /**
     * Polls and decrypts current PremiumRefund of the current user.
     */
    @Nullable
    @Override
    public PremiumRefund getCurrentPremiumRefund(@Nonnull final String insuranceCgmUid,
                                                 @Nullable final String insuredPersonId)
    {
        final PremiumRefundEncrypted premiumRefundEncrypted =
            insuredPersonService.getCurrentPremiumRefund(shell.getLoginState().getParticipantId(),
                                                         insuranceCgmUid, insuredPersonId);
        // A missing current refund yields null without any decryption attempt.
        return premiumRefundEncrypted == null ? null :
            payloadDecryptor.decryptPayload(premiumRefundEncrypted, null,
                                            PremiumRefund.class, null, invoiceKeyHandler);
    }

    /**
     * Polls and decrypts current Retention of the current user.
     */
    @Nullable
    @Override
    public Retention getCurrentRetention(@Nonnull final String insuranceCgmUid,
                                         @Nullable final String insuredPersonId)
    {
        final RetentionEncrypted retentionEncrypted =
            insuredPersonService.getCurrentRetention(shell.getLoginState().getParticipantId(),
                                                     insuranceCgmUid, insuredPersonId);
        return retentionEncrypted == null ? null :
            payloadDecryptor.decryptPayload(retentionEncrypted, null,
                                            Retention.class, null, invoiceKeyHandler);
    }

    /**
     * Polls and decrypts the current Policy of the current user.
     */
    @Nullable
    @Override
    public Policy getCurrentPolicy(@Nonnull final String insuranceCgmUid,
                                   @Nullable final String insuredPersonId)
    {
        final String currentUser = shell.getLoginState().getParticipantId();
        final PolicyEncrypted policyEncrypted = insuredPersonService.getCurrentPolicy(currentUser,
                                                                                      insuranceCgmUid,
                                                                                      insuredPersonId);
        final Policy policy = policyEncrypted == null ? null :
            payloadDecryptor.decryptPayload(policyEncrypted, null, Policy.class, null, invoiceKeyHandler);
        // When analysis is enabled for the policy owner, tariff names are copied to the analysis
        // store as a side effect; failures there are swallowed.
        if (policy != null && shell.isAnalysisEnabled(policy.getOwnerId()))
        {
            saveTariffToAnalysisServer(policy);
        }
        return policy;
    }

    /**
     * Polls and decrypts the PremiumRefunds of the current user.
     */
    @Nonnull
    @Override
    public Collection<PremiumRefund> getPremiumRefunds(@Nonnull final String insuranceCgmUid,
                                                        @Nullable final DateTime validFrom,
                                                        @Nullable final DateTime validUntil,
                                                        @Nullable final Collection<String> insuredPersonIds)
    {
        // Undecryptable refunds, whether null or throwing, are skipped, so the result may be
        // shorter than the server list.
        final Collection<PremiumRefundEncrypted> encryptedPremiumRefunds =
            insuredPersonService.getPremiumRefunds(shell.getLoginState().getParticipantId(),
                                                   insuranceCgmUid, validFrom, validUntil, insuredPersonIds);
        final Collection<PremiumRefund> premiumRefunds = new ArrayList<>(encryptedPremiumRefunds.size());
        for (final PremiumRefundEncrypted premiumRefundEncrypted : encryptedPremiumRefunds)
        {
            try
            {
                final PremiumRefund premiumRefund =
                    payloadDecryptor.decryptPayload(premiumRefundEncrypted, null,
                                                    PremiumRefund.class, null, invoiceKeyHandler);
                if (premiumRefund != null)
                {
                    premiumRefunds.add(premiumRefund);
                }
            }
            catch (Exception ignored)
            {
                // ignored
            }
        }
        return premiumRefunds;
    }

    /**
     * Polls and decrypts the Retentions of the current user.
     */
    @Nonnull
    @Override
    public Collection<Retention> getRetentions(@Nonnull final String insuranceCgmUid,
                                               @Nullable final DateTime validFrom,
                                               @Nullable final DateTime validUntil,
                                               @Nullable final Collection<String> insuredPersonIds)
    {
        final Collection<RetentionEncrypted> encryptedRetentions =
            insuredPersonService.getRetentions(shell.getLoginState().getParticipantId(),
                                               insuranceCgmUid, validFrom, validUntil, insuredPersonIds);
        final Collection<Retention> retentions = new ArrayList<>(encryptedRetentions.size());
        for (final RetentionEncrypted retentionEncrypted : encryptedRetentions)
        {
            try
            {
                final Retention retention =
                    payloadDecryptor.decryptPayload(retentionEncrypted, null, Retention.class, null,
                                                    invoiceKeyHandler);
                if (retention != null)
                {
                    retentions.add(retention);
                }
            }
            catch (Exception ignored)
            {
                // ignored
            }
        }
        return retentions;
    }

    /**
     * Polls and decrypts a collection of Policies of the current user.
     */
    @Nonnull
    @Override
    public Collection<Policy> getPolicies(@Nonnull final String insuranceCgmUid,
                                             @Nullable final DateTime validFrom,
                                             @Nullable final DateTime validUntil,
                                             @Nullable final Collection<String> insuredPersonIds)
    {
        final String currentUser = shell.getLoginState().getParticipantId();
        final Collection<PolicyEncrypted> encryptedPolicies =
            insuredPersonService.getPolicies(currentUser, insuranceCgmUid, validFrom, validUntil,
                                             insuredPersonIds);
        final Collection<Policy> policies = new ArrayList<>(encryptedPolicies.size());
        // The current year is computed once; only policies starting in it feed the analysis store.
        final int year = DateTime.now().getYear();
        for (PolicyEncrypted policyEncrypted : encryptedPolicies)
        {
            try
            {
                final Policy policy =
                    payloadDecryptor.decryptPayload(policyEncrypted, null,
                                                    Policy.class, null, invoiceKeyHandler);
                if (policy != null)
                {
                    // When analysis is enabled, a policy without validFrom throws here and is
                    // dropped by the surrounding catch, so it is not returned either.
                    if (shell.isAnalysisEnabled(policy.getOwnerId()) && policy.getValidFrom().getYear() == year)
                    {
                        saveTariffToAnalysisServer(policy);
                    }
                    policies.add(policy);
                }
            }
            catch (Exception ignored)
            {
                // ignored
            }
        }

        return policies;
    }

    /**
     * Stores the insurance name and the non-empty tariff names as JSON in the owner's blind store
     * under a random id and the profile_insurance key. A missing insurance or no usable tariff
     * name raises InconsistentDataException, which the catch swallows like every other failure, so
     * nothing is stored and callers never see an error.
     */
    private void saveTariffToAnalysisServer(Policy policy)
    {
        try
        {
            Collection<Tariff> tariffsForPolicy = policy.getTariffs();
            ArrayList<String> tariffsNames = new ArrayList<>();
            for (Tariff tariff : tariffsForPolicy)
            {
                if (tariff.getName() != null && !tariff.getName().isEmpty())
                {
                    tariffsNames.add(tariff.getName());
                }
            }

            // get insurance name
            final Insurance insurance = shell.getBackendProxyFactory()
                                             .createProxy("Insurance", InsuranceService.class)
                                             .findByCgmUid(policy.getCreatorId());

            final com.jalmenex.life.client.util.analyzable.Insurance insuranceInfo;
            insuranceInfo = new com.jalmenex.life.client.util.analyzable.Insurance();
            if (insurance != null && tariffsNames.size() > 0)
            {
                insuranceInfo.setInsuranceName(insurance.getName());
                insuranceInfo.setTariffs(tariffsNames);
            }
            else
            {
                throw new InconsistentDataException("Missing mandatory data");
            }

            String medicalJson = JsonMapper.toJson(JsonMappingFactory.tolerantFactory(),
                                                   insuranceInfo);
            shell.getMedicalService().saveToBlindstore(UUID.randomUUID().toString(),
                                                       policy.getOwnerId(),
                                                       "profile_insurance",
                                                       medicalJson, false);
        }
        catch (Exception ignored)
        {
            // ignored
        }
    }

    /**
     * Polls and decrypts multiple current InsuredPersonData of the current user.
     */
    @Nonnull
    @Override
    public Collection<InsuredPerson> getInsuredPersonData(@Nonnull final String insuranceCgmUid)
    {
        // The current user is passed as the insured person id for the lookup.
        return getInsuredPersons(insuranceCgmUid, shell.getLoginState().getParticipantId());
    }

    /**
     * Polls and decrypts multiple InsuredPersonData of the current user.
     */
    @Nonnull
    @Override
    public Collection<InsuredPerson> getInsuredPersons(@Nonnull final String insuranceId,
                                                       @Nonnull final String insuredPersonId)
    {
        // The backend call takes the insured person id first and the insurance id second, the
        // reverse of this method's parameters.
        final Collection<InsuredPersonEncrypted> encryptedInsuredPersons =
            insuredPersonService.getInsuredPersonData(insuredPersonId, insuranceId);
        final Collection<InsuredPerson> insuredPersons = new ArrayList<>(encryptedInsuredPersons.size());
        for (final InsuredPersonEncrypted insuredPersonEncrypted : encryptedInsuredPersons)
        {
            try
            {
                final InsuredPerson insuredPerson =
                    payloadDecryptor.decryptPayload(insuredPersonEncrypted, null, InsuredPerson.class, null, invoiceKeyHandler);
                if (insuredPerson != null)
                {
                    insuredPersons.add(insuredPerson);
                }
            }
            catch (Exception ignored)
            {
                // ignored
            }
        }
        return insuredPersons;
    }

    /**
     * Returns all AccountingStatements a participant has
     *
     * @param validFrom       Start date
     * @param validUntil      End date
     * @param listPage        Result paging
     * @param archived        If 'false' return only non-archived accounting statements, if 'true' only archived
     *                        accounting statements
     * @param insuranceCgmUid participant that has the rights to accounting statements.
     * @return Collection of AccountStatements for the participant
     */
    @Nonnull
    @Override
    public Collection<AccountingStatement> getAccountingStatements(@Nullable final LocalDate validFrom,
                                                                   @Nullable final LocalDate validUntil,
                                                                   @Nullable final ListPage listPage,
                                                                   @Nullable final Boolean archived,
                                                                   @Nullable final String insuranceCgmUid)
    {
        // A statement whose decryption throws is skipped, while a null decrypt result is added as
        // is.
        final Collection<AccountingStatementEncrypted> statements =
            this.invoiceService.getAccountingStatements(shell.getLoginState().getParticipantId(), validFrom,
                                                        validUntil, listPage, archived, insuranceCgmUid);
        final Collection<AccountingStatement> result = new ArrayList<>(statements.size());
        for (final AccountingStatementEncrypted s : statements)
        {
            try
            {
                result.add(payloadDecryptor.decryptPayload(s, null,
                                                           AccountingStatement.class, null, invoiceKeyHandler));
            }
            catch (Exception ignored)
            {
                // ignored
            }
        }
        return result;
    }

    /**
     * Mark specified invoices as "direct payment requested".
     *
     * @param directPaymentMap Map invoiceId => directPayment
     */
    @Override
    public void setDirectPaymentRequested(@Nonnull final Map<String, Boolean> directPaymentMap)
    {
        // Invoices are loaded through findInvoicesByIds, so ids that are unknown or undecryptable
        // are silently absent and no error names them.
        final Collection<Invoice> invoices = findInvoicesByIds(directPaymentMap.keySet());
        final List<InvoiceEncrypted> encrypteds = new LinkedList<>();

        for (Invoice invoice : invoices)
        {
            final String id = invoice.getId();
            final Boolean directPayment = directPaymentMap.get(id);

            // Each loaded invoice needs an explicit true or false; a null value aborts the batch
            // before any update is sent.
            if (directPayment == null)
            {
                throw new BadArgumentException("DirectPayment must not be null");
            }
            // Only NEW or TEMP invoices, compared case-insensitively, may change; the first other
            // status aborts the whole batch.
            if ((!"NEW".equalsIgnoreCase(invoice.getStatus())) && (!"TEMP".equalsIgnoreCase(invoice.getStatus())))
            {
                // Update for direct payment is allowed only, if invoice has not been sent yet
                throw new BadStateException("Only not sent invoices must be updated for directPayment");
            }

            // The payload is encrypted against the current user's raw participant record, looked
            // up again for each invoice.
            final Participant participant =
                shell.getRawParticipantService().getParticipant(shell.getLoginState().getParticipantId());

            invoice.setDirectPaymentRequested(directPayment);

            final InvoiceEncrypted invoiceEncrypted = new InvoiceEncrypted();
            payloadDecryptor.encryptPayload(participant, invoice, invoiceEncrypted, invoiceKeyHandler);
            invoiceEncrypted.setId(id);

            encrypteds.add(invoiceEncrypted);
        }
        // Only the payload field is written, for all invoices in one call.
        invoiceService.updateInvoices(encrypteds, Collections.singletonList("payload"));
    }

    /**
     * Set confidential private invoice data
     * Set a PrivateData object to a given invoive.
     *
     * @param privateDataMap Map invoiceId => PrivateData
     */
    @Override
    public void setPrivateInvoiceData(@Nonnull final Map<String, PrivateInvoiceData> privateDataMap)
    {
        // Private data is encrypted apart from the payload: each invoice's key comes from the
        // server's key container and is unwrapped by the download service, then JSON of the form
        // {privateData: ...} is AES-encrypted as UTF-8 bytes.
        final Collection<String> ids = privateDataMap.keySet();
        final List<InvoiceEncrypted> invoices = new ArrayList<>(ids.size());

        for (String id : ids)
        {
            final PrivateInvoiceData privateData = privateDataMap.get(id);
            if (privateData == null)
            {
                throw new BadArgumentException("PrivateData must not be null");
            }

            // One key-container request per invoice; an invoice whose key cannot be unwrapped
            // aborts the batch before anything is written.
            final KeyContainer keyContainer = invoiceService.fillKeyContainer(id, null, null);

            final byte[] dataEncrypted;
            try
            {
                Map<String, Object> privateDataEncrypted = new HashMap<>();
                privateDataEncrypted.put("privateData", privateData);

                dataEncrypted = crypt.aesEncrypt(downloadService.getDecryptionKey(keyContainer),
                                                 JsonMapper.toJson(JsonMappingFactory.tolerantFactory(),
                                                                   privateDataEncrypted)
                                                           .getBytes(Charset.forName("UTF-8")));
            }
            catch (IOException e1)
            {
                throw new BadStateException("Could not encrypt private data");
            }
            catch (GeneralSecurityException e1)
            {
                throw new BadStateException("Could not encrypt private data");
            }

            final InvoiceEncrypted invoice = new InvoiceEncrypted();
            invoice.setId(id);
            invoice.setPrivateDataEncrypted(dataEncrypted);

            invoices.add(invoice);
        }

        // Only the privateDataEncrypted field is updated, leaving the stored payload as it is.
        invoiceService.updateInvoices(invoices, Collections.singletonList("privateDataEncrypted"));
    }

    /**
     * Trigger update of myself in insurance.
     *
     * @param insurantCgmUid At which insurance the participant is insured.
     */
    @Override
    public void updateInsuredPersonAndHealthData(@Nullable final String insurantCgmUid)
    {
        // The last argument of the trigger is always false here.
        insuredPersonService.triggerInsuredPersonDataUpdate(shell.getLoginState().getParticipantId(),
                                                            insurantCgmUid, false);
    }

    /**
     * Revokes all rights for the given recipient.
     *
     * @param recipientId The recipient's cgmUid.
     */
    @Override
    public void removeGrantedRightsByRecipient(@Nonnull final String recipientId)
    {
        // revoking INSERT rights for the recipient

        Map<String, Map<String, Collection<AccessControlRight>>> accessControlrightMap =
            accessControlService.getUserTypeAccessControlRightsMapByOwners(
                AccessControlType.INSERT,
                Collections.singleton(
                    shell.getLoginState().getParticipantId()),
                null);

        Collection<AccessControlRight> toRevoke = new LinkedList<>();

        // The map is keyed by owner, so the current user's entry is read and every right in its
        // inner collections with this recipient is collected.
        for (Collection<AccessControlRight> accessControlRightCollection :
            accessControlrightMap.get(shell.getLoginState().getParticipantId()).values())
        {
            for (AccessControlRight right : accessControlRightCollection)
            {
                if (recipientId.equals(right.getRecipientId()))
                {
                    toRevoke.add(right);
                }
            }
        }

        // Revoking through this class re-signs the rights and also runs the clearing-house key
        // handling.
        revokeAccessControlRights(toRevoke);

        // revoking the grants for invoice rights
        rightService.removeInvoiceRightsByRecipient(recipientId);
    }

    /**
     * Mark a list of submissions viewed
     *
     * @param submissionIds List of IDs of the submissions
     */
    @Override
    public void denoteViewedSubmissions(@Nonnull final List<String> submissionIds)
    {
        invoiceService.setSubmissionsViewedTime(submissionIds);
    }

    /**
     * Mark the given Invoice as viewed.
     *
     * @param invoiceId Id of the viewed Invoice.
     */
    @Override
    public void denoteViewedInvoice(@Nonnull final String invoiceId)
    {
        invoiceService.setInvoiceViewed(invoiceId);
    }

    /**
     * Mark a list of accounting statements viewed
     *
     * @param accountingStatementIds IDs of the statemennts
     */
    @Override
    public void denoteViewedAccountingStatements(@Nonnull final Collection<String> accountingStatementIds)
    {
        invoiceService.setAccountingStatementViewedTime(accountingStatementIds);
    }

    /**
     * Returns all invoices a participant has
     *
     * @param ownerIds      List of owner id's (if null, return all invoices - for which the current user holds the access rights)
     * @param yearOfInvoice Encouters that began in the given year (if null, return all)
     * @param archived      If 'false' return only non-archived invoices, if 'true' only archived
     *                      invoices. null will return all invoices.
     * @param listPage      Result paging
     * @return Collection of Invoices for the participant
     */
    @Nonnull
    @Override
    public Collection<Invoice> getInvoices(@Nullable final Collection<String> ownerIds,
                                           @Nullable final String yearOfInvoice,
                                           @Nullable final Boolean archived,
                                           @Nullable final ListPage listPage)
    {
        // Builds the filter from owner ids, year and archive flag; unlike the single-owner
        // overload, it runs no owner-key repair and keeps null decrypt results.
        final InvoiceFilter invoiceFilter = new InvoiceFilter();
        invoiceFilter.setOwnerIds(ownerIds);
        invoiceFilter.setYearOfInvoice(yearOfInvoice);
        invoiceFilter.setArchived(archived);

        final Collection<InvoiceEncrypted> encryptedInvoices =
            invoiceService.findInvoicesByFilter(invoiceFilter, listPage);

        final List<Invoice> invoices = new ArrayList<>(encryptedInvoices.size());

        for (InvoiceEncrypted invoiceEncrypted : encryptedInvoices)
        {
            try
            {
                invoices.add(payloadDecryptor.decryptPayload(invoiceEncrypted, null, Invoice.class, null,
                                                             invoiceKeyHandler));
            }
            catch (Exception ignored)
            {
                // ignored
            }
        }

        return invoices;
    }

    /**
     * Retrieves an invoice by invoiceId (external)
     *
     * @param externalInvoiceId The external invoiceId provided by doctors, hospital, etc...
     * @return The invoice
     */
    @Nullable
    @Override
    public Invoice findInvoiceByExternalId(@Nonnull final String externalInvoiceId)
    {
        Invoice invoice = null;
        // An unknown external id yields null, while a found but undecryptable invoice is an error.
        final InvoiceEncrypted invoiceEncrypted = invoiceService.findInvoiceByExternalId(externalInvoiceId);
        if (invoiceEncrypted != null)
        {
            invoice = payloadDecryptor.decryptPayload(invoiceEncrypted, null, Invoice.class, null, invoiceKeyHandler);
            if (invoice == null)
            {
                // Unrecoverable error - if we cannot decrypt the invoice, the key is not available
                throw new InvoiceNotFoundException("Invoice with id '" + externalInvoiceId + "' not retrievable.");
            }
        }
        return invoice;
    }

    /**
     * Fetches all invoice receipts which belong to the invoices
     *
     * @param invoiceIds the invoice ids
     * @return the invoice receipts
     */
    @Nonnull
    @Override
    public Collection<InvoiceReceipt> findInvoiceReceiptsByInvoice(@Nonnull Collection<String> invoiceIds)
    {
        // An empty id list, or one containing an empty id, returns at once without a backend call.
        if ((invoiceIds.isEmpty()) || (invoiceIds.contains("")))
        {
            return Collections.emptyList();
        }

        final Collection<InvoiceReceiptEncrypted> invoiceReceiptEncrypteds =
            invoiceService.findInvoiceReceiptsByInvoice(invoiceIds);

        if (invoiceReceiptEncrypteds.isEmpty())
        {
            return Collections.emptyList();
        }

        final Collection<InvoiceReceipt> invoiceReceipts = new ArrayList<>(invoiceReceiptEncrypteds.size());
        for (final InvoiceReceiptEncrypted invoiceReceiptEncrypted : invoiceReceiptEncrypteds)
        {
            // Null entries from the server are skipped; an undecryptable receipt raises inside the
            // try and is dropped by its catch.
            if (invoiceReceiptEncrypted == null)
            {
                continue;
            }

            try
            {
                InvoiceReceipt invoiceReceipt = payloadDecryptor.decryptPayload(invoiceReceiptEncrypted, null,
                                                                                InvoiceReceipt.class, null,
                                                                                invoiceKeyHandler);

                if (invoiceReceipt == null)
                {
                    throw new InvoiceReceiptNotFoundException("invoiceReceipt with id "
                                                              + invoiceReceiptEncrypted.getInvoiceId()
                                                              + " not retrievable");
                }

                invoiceReceipts.add(invoiceReceipt);
            }
            catch (Exception ignored)
            {
                // ignored
            }
        }
        return invoiceReceipts;
    }

    /**
     * Upserts receipts in one backend call: stored ones are found by submission id, submission
     * part id and receipt id together and keep their id, version and key, while new ones pass a
     * null key to the encryption step. Owners whose receipt newly turns REJECTED for direct
     * payment get one email each afterwards.
     */
    @Override
    public void updateInvoiceReceipts(@Nonnull List<InvoiceReceipt> receipts)
    {
        final List<InvoiceReceiptEncrypted> encryptedInvoiceReceipts = new ArrayList<>(receipts.size());

        final List<String> submissionIds = new ArrayList<>(receipts.size());
        final List<String> submissionPartIds = new ArrayList<>(receipts.size());
        final List<String> receiptIds = new ArrayList<>(receipts.size());

        for (InvoiceReceipt receipt : receipts)
        {
            // The three lists are parallel by index and go to the backend lookup together.
            submissionIds.add(receipt.getSubmissionId());
            submissionPartIds.add(receipt.getSubmissionPartId());
            receiptIds.add(receipt.getReceiptId());
        }

        final List<InvoiceReceiptEncrypted> existingReceipts =
            invoiceService.findInvoiceReceipts(submissionIds, submissionPartIds, receiptIds);

        // A linked set sends at most one email per owner, in the order owners are first seen.
        final Set<String> rejectedDirectPaymentRecipients = new LinkedHashSet<>();

        for (InvoiceReceipt receipt : receipts)
        {
            final InvoiceReceiptEncrypted existingReceipt = findExistingReceipt(receipt, existingReceipts);
            final InvoiceReceiptEncrypted invoiceReceiptEncrypted = new InvoiceReceiptEncrypted();

            // check if rejected
            final String directPaymentStatus = receipt.getDirectPaymentStatus();

            // REJECTED triggers the email only when the receipt is new or the stored one was not
            // already REJECTED, so resending a rejection does not mail again.
            if (directPaymentStatus != null
                && directPaymentStatus.equalsIgnoreCase("REJECTED"))
            {
                if (existingReceipt == null)
                {
                    rejectedDirectPaymentRecipients.add(receipt.getOwnerId());
                }
                else
                {
                    InvoiceReceipt decryptedReceipt =
                        payloadDecryptor.decryptPayload(existingReceipt, null, InvoiceReceipt.class, null, invoiceKeyHandler);

                    // The assert runs only when the JVM has assertions enabled; otherwise a null
                    // decrypt result fails at the next line.
                    assert decryptedReceipt != null;
                    final String status = decryptedReceipt.getDirectPaymentStatus();
                    if (status == null || ! status.equalsIgnoreCase("REJECTED"))
                    {
                        rejectedDirectPaymentRecipients.add(receipt.getOwnerId());
                    }
                }

            }

            byte[] key;

            if (existingReceipt == null)
            {
                key = null; // generate where needed
            }
            else
            {
                // The stored key is reused so the update is encrypted under the same key as the
                // stored receipt.
                key = invoiceKeyHandler.decryptKey(existingReceipt);

                // put ids from existing object so matching takes place
                receipt.setId(existingReceipt.getId());

                // set other bits for optimistic locking
                receipt.setObjVersion(existingReceipt.getObjVersion());
                // Key fields are copied from the stored record together with the version and id
                // for the optimistic-locking update.
                invoiceReceiptEncrypted.setKeyOwner(existingReceipt.getKeyOwner());
                invoiceReceiptEncrypted.setKeyCreator(existingReceipt.getKeyCreator());
                invoiceReceiptEncrypted.setSymmetricKeyCreator(existingReceipt.getSymmetricKeyCreator());
                invoiceReceiptEncrypted.setSymmetricKeyOwner(existingReceipt.getSymmetricKeyOwner());
            }

            final Participant participant = shell.getRawParticipantService().getParticipant(receipt.getOwnerId());

            receipt.setEncryptionKey(key);

            payloadDecryptor.encryptPayload(participant, receipt, invoiceReceiptEncrypted, invoiceKeyHandler);
            encryptedInvoiceReceipts.add(invoiceReceiptEncrypted);
        }

        // Emails go out only after the batch is stored, so a failing update sends none.
        invoiceService.updateOrCreateInvoiceReceipts(encryptedInvoiceReceipts);

        if (!rejectedDirectPaymentRecipients.isEmpty())
        {
            shell.getAccountService().sendDirectPaymentRejectedEmails(rejectedDirectPaymentRecipients);
        }
    }

    @Nonnull
    @Override
    public InvoiceReceipt createInvoiceReceipt(@Nonnull InvoiceReceipt invoiceReceipt)
    {
        // Encrypts for the receipt owner, creates the receipt and copies server id, version and
        // creator id back onto the given object.
        final Participant participant =
            shell.getRawParticipantService().getParticipant(invoiceReceipt.getOwnerId());

        final InvoiceReceiptEncrypted receiptEncrypted = new InvoiceReceiptEncrypted();
        payloadDecryptor.encryptPayload(participant, invoiceReceipt, receiptEncrypted, invoiceKeyHandler);

        final InvoiceReceiptEncrypted encrypted = invoiceService.createInvoiceReceipt(receiptEncrypted);

        invoiceReceipt.setId(encrypted.getId());
        invoiceReceipt.setObjVersion(encrypted.getObjVersion());
        invoiceReceipt.setCreatorId(encrypted.getCreatorId());

        return invoiceReceipt;
    }

    @Nonnull
    @Override
    public InvoiceReceipt updateInvoiceReceipt(@Nonnull InvoiceReceipt invoiceReceipt)
    {
        final Participant participant = shell.getRawParticipantService().getParticipant(invoiceReceipt.getOwnerId());

        // Requires an id; the stored receipt then supplies the key, version and key fields, as in
        // updateInvoiceReceipts.
        final String invoiceReceiptId = invoiceReceipt.getId();
        if (invoiceReceiptId == null || invoiceReceiptId.isEmpty())
        {
            throw new BadArgumentException("A valid id must be set in the request object");
        }

        final InvoiceReceiptEncrypted existingReceipt = invoiceService.getInvoiceReceiptById(invoiceReceipt.getId());
        final InvoiceReceiptEncrypted invoiceReceiptEncrypted = new InvoiceReceiptEncrypted();

        byte[] key = invoiceKeyHandler.decryptKey(existingReceipt);

        // set other bits for optimistic locking
        invoiceReceipt.setObjVersion(existingReceipt.getObjVersion());
        invoiceReceiptEncrypted.setKeyOwner(existingReceipt.getKeyOwner());
        invoiceReceiptEncrypted.setKeyCreator(existingReceipt.getKeyCreator());
        invoiceReceiptEncrypted.setSymmetricKeyCreator(existingReceipt.getSymmetricKeyCreator());
        invoiceReceiptEncrypted.setSymmetricKeyOwner(existingReceipt.getSymmetricKeyOwner());

        invoiceReceipt.setEncryptionKey(key);

        payloadDecryptor.encryptPayload(participant, invoiceReceipt, invoiceReceiptEncrypted, invoiceKeyHandler);

        final InvoiceReceiptEncrypted updateInvoiceReceipt = invoiceService.updateInvoiceReceipt(invoiceReceiptEncrypted);

        // Only the new version is copied back onto the caller's object.
        invoiceReceipt.setObjVersion(updateInvoiceReceipt.getObjVersion());

        return invoiceReceipt;
    }

    @Override
    public void deleteInvoiceReceipt(@Nonnull String invoiceReceiptId)
    {
        invoiceService.deleteInvoiceReceipt(invoiceReceiptId);
    }

    @Override
    public void setSubmissionStatus(@Nonnull String submissionId, @Nonnull String status)
    {
        invoiceService.setSubmissionStatus(submissionId, status);
    }

    /**
     * Checks whether the given owner granted the current user an INSERT right.
     */
    @Override
    public boolean hasInsertRight(@Nonnull String ownerId)
    {
        final String recipientId = shell.getLoginState().getParticipantId();
        return accessControlService.hasAccessControlRight(AccessControlType.INSERT, ownerId, recipientId);
    }

    @Override
    public Collection<AccessControlRight> getInsertRights(@Nonnull String recipientId)
    {
        return accessControlService.getAccessControlRights(AccessControlType.INSERT, recipientId);
    }

    @Override
    public Map<String, Set<String>> getInsertRightsMapByOwners(@Nonnull List<String> ownerIds)
    {
        return accessControlService.getAccessControlRightsMapByOwners(AccessControlType.INSERT, ownerIds);
    }

    @Nonnull
    @Override
    public List<String> setInvoicesStatus(@Nonnull List<String> invoiceIds, @Nonnull String status)
    {
        return invoiceService.setInvoicesStatus(invoiceIds, status);
    }

    /**
     * Stores one insured person's policy, retentions and premium refunds in a single backend call.
     * The policy is re-encrypted under a stored key when one is found and is passed in the
     * policy-create position. Retentions and refunds are matched against stored records; matched
     * ones are re-encrypted with their stored id, version and key, and the rest are created.
     */
    @Override
    public void sendInsuredHealthData(@Nonnull InsuredHealthData insuredHealthData)
    {
        List<RetentionEncrypted> retentionsToCreate = new ArrayList<>(0);
        List<RetentionEncrypted> retentionsToUpdate = new ArrayList<>(0);
        List<PremiumRefundEncrypted> premiumRefundsToCreate = new ArrayList<>(0);
        List<PremiumRefundEncrypted> premiumRefundsToUpdate = new ArrayList<>(0);
        final Participant participant =
            shell.getRawParticipantService().getParticipant(insuredHealthData.getOwnerId());

        final Policy policy = insuredHealthData.getPolicy();

        // A stored policy with the same owner, creator and start date supplies its key container,
        // so the policy is encrypted under the same key again.
        final KeyContainer keyContainer = insuredPersonService.getKeyContainerForPolicyToUpdate(
            insuredHealthData.getOwnerId(),
            insuredHealthData.getCreatorId(),
            policy.getValidFrom());

        if (keyContainer != null)
        {
            final byte[] key;
            try
            {
                key = downloadService.getDecryptionKey(keyContainer);
            }
            catch (GeneralSecurityException e)
            {
                throw new BadStateException("Could not decrypt the key of existing policy");
            }
            policy.setEncryptionKey(key);
        }

        final PolicyEncrypted encryptedPolicy = new PolicyEncrypted();
        payloadDecryptor.encryptPayload(participant, policy, encryptedPolicy, invoiceKeyHandler);
        encryptedPolicy.setCreatorId(insuredHealthData.getCreatorId());
        encryptedPolicy.setOwnerId(insuredHealthData.getOwnerId());

        // retentions
        final List<Retention> retentions = insuredHealthData.getRetentions();

        // Search criteria carry only validity range and owner; the backend returns the candidates
        // that can be updated.
        final List<RetentionEncrypted> retentionSearchCriteria = new ArrayList<>(retentions.size());
        for (Retention retention : retentions)
        {
            RetentionEncrypted encryptedRetention = new RetentionEncrypted();
            encryptedRetention.setValidFrom(retention.getValidFrom());
            encryptedRetention.setValidUntil(retention.getValidUntil());
            encryptedRetention.setOwnerId(insuredHealthData.getOwnerId());
            retentionSearchCriteria.add(encryptedRetention);
        }

        final List<RetentionEncrypted> retentionEncryptedList =
            insuredPersonService.findRetentionsToUpdate(retentionSearchCriteria);

        // An identity map tracks each retention object separately, even when two retentions are
        // equal by value.
        final Map<Retention, RetentionEncrypted> retentionKeyMap = new IdentityHashMap<>();

        final List<Retention> existingRetentions = new ArrayList<>();
        final List<Retention> remainingRetentions = new ArrayList<>();

        for (Retention retention : retentions)
        {
            for (RetentionEncrypted retentionEncrypted : retentionEncryptedList)
            {
                // A match needs the same owner and the same start and end instants; isEqual
                // compares instants and ignores time zones.
                if (retention.getOwnerId().equals(retentionEncrypted.getOwnerId())
                    && retention.getValidFrom().isEqual(retentionEncrypted.getValidFrom())
                    && retention.getValidUntil().isEqual(retentionEncrypted.getValidUntil()))
                {

                    existingRetentions.add(retention);
                    retentionKeyMap.put(retention, retentionEncrypted);
                    // A matched record is removed from the candidates, so two identical retentions
                    // in the request cannot both update it and the second one is created; removing
                    // is safe because the loop breaks right after.
                    retentionEncryptedList.remove(retentionEncrypted);
                    break;
                }
            }

            if (!retentionKeyMap.containsKey(retention))
            {
                remainingRetentions.add(retention);
            }
        }

        // create
        for (Retention retention : remainingRetentions)
        {
            RetentionEncrypted encryptedRetention = new RetentionEncrypted();
            // New retentions get the owner id on the wrapper after encryption, just as in the
            // search criteria.
            payloadDecryptor.encryptPayload(participant, retention, encryptedRetention, invoiceKeyHandler);
            encryptedRetention.setOwnerId(insuredHealthData.getOwnerId());
            retentionsToCreate.add(encryptedRetention);
        }

        // update
        for (Retention retention : existingRetentions)
        {
            // The stored encrypted object is reused as the target, carrying its server fields into
            // the update while its payload is replaced.
            RetentionEncrypted encryptedRetention = retentionKeyMap.get(retention);
            final byte[] key = invoiceKeyHandler.decryptKey(encryptedRetention);

            retention.setId(encryptedRetention.getId());
            retention.setObjVersion(encryptedRetention.getObjVersion());
            retention.setEncryptionKey(key);

            payloadDecryptor.encryptPayload(participant, retention, encryptedRetention, invoiceKeyHandler);
            retentionsToUpdate.add(encryptedRetention);
        }

        // premium refunds
        final List<PremiumRefund> premiumRefunds = insuredHealthData.getPremiumRefunds();

        // Premium refunds are searched by year and owner only.
        final List<PremiumRefundEncrypted> premiumRefundSearchCriteria = new ArrayList<>(premiumRefunds.size());
        for (PremiumRefund refund : premiumRefunds)
        {
            PremiumRefundEncrypted encryptedRefund = new PremiumRefundEncrypted();
            encryptedRefund.setYear(refund.getYear());
            encryptedRefund.setOwnerId(insuredHealthData.getOwnerId());
            premiumRefundSearchCriteria.add(encryptedRefund);
        }

        final List<PremiumRefundEncrypted> premiumRefundEncryptedList =
            insuredPersonService.findPremiumRefundsToUpdate(premiumRefundSearchCriteria);

        final Map<PremiumRefund, PremiumRefundEncrypted> refundKeyMap = new IdentityHashMap<>();
        final List<PremiumRefund> existingPremiumRefunds = new ArrayList<>();
        final List<PremiumRefund> remainingPremiumRefunds = new ArrayList<>();

        for (PremiumRefund refund : premiumRefunds)
        {
            for (PremiumRefundEncrypted refundEncrypted : premiumRefundEncryptedList)
            {
                // Matching mirrors the retention case, with year in place of the validity range.
                if (refund.getOwnerId().equals(refundEncrypted.getOwnerId())
                    && refund.getYear().equals(refundEncrypted.getYear()))
                {

                    existingPremiumRefunds.add(refund);
                    refundKeyMap.put(refund, refundEncrypted);
                    premiumRefundEncryptedList.remove(refundEncrypted);
                    break;
                }
            }

            if (!refundKeyMap.containsKey(refund))
            {
                remainingPremiumRefunds.add(refund);
            }
        }

        // create
        for (PremiumRefund refund : remainingPremiumRefunds)
        {
            PremiumRefundEncrypted encryptedRefund = new PremiumRefundEncrypted();
            payloadDecryptor.encryptPayload(participant, refund, encryptedRefund, invoiceKeyHandler);
            encryptedRefund.setOwnerId(insuredHealthData.getOwnerId());
            premiumRefundsToCreate.add(encryptedRefund);
        }

        // update
        for (PremiumRefund refund : existingPremiumRefunds)
        {
            PremiumRefundEncrypted encryptedPremiumRefund = refundKeyMap.get(refund);
            final byte[] key = invoiceKeyHandler.decryptKey(encryptedPremiumRefund);

            refund.setId(encryptedPremiumRefund.getId());
            refund.setObjVersion(encryptedPremiumRefund.getObjVersion());
            refund.setEncryptionKey(key);
            payloadDecryptor.encryptPayload(participant, refund, encryptedPremiumRefund, invoiceKeyHandler);
            premiumRefundsToUpdate.add(encryptedPremiumRefund);
        }

        // The encrypted policy goes in the fifth list, which sendAllInsuredHealthData fills with
        // policies to create; the last list stays empty.
        insuredPersonService.updateOrCreateHealthData(premiumRefundsToCreate,
                                                      premiumRefundsToUpdate,
                                                      retentionsToCreate,
                                                      retentionsToUpdate,
                                                      Collections.singletonList(encryptedPolicy),
                                                      Collections.emptyList());
    }

    /**
     * Batch version for several insured persons; prepareInsuredHealthDataToCreateOrUpdate fills
     * all six lists, which are then sent in one call.
     */
    @Override
    public void sendAllInsuredHealthData(@Nonnull Collection<InsuredHealthData> insuredHealthDataOfInsuredPersons)
    {
        List<PolicyEncrypted> policiesToUpdate = new ArrayList<>();
        List<PolicyEncrypted> policiesToCreate = new ArrayList<>();
        List<PremiumRefundEncrypted> premiumRefundsToCreate = new ArrayList<>();
        List<PremiumRefundEncrypted> premiumRefundsToUpdate = new ArrayList<>();
        List<RetentionEncrypted> retentionsToCreate = new ArrayList<>();
        List<RetentionEncrypted> retentionsToUpdate = new ArrayList<>();

        prepareInsuredHealthDataToCreateOrUpdate(insuredHealthDataOfInsuredPersons,
                                                 premiumRefundsToCreate,
                                                 premiumRefundsToUpdate,
                                                 retentionsToCreate,
                                                 retentionsToUpdate,
                                                 policiesToCreate,
                                                 policiesToUpdate);

        insuredPersonService.updateOrCreateHealthData(premiumRefundsToCreate,
                                                      premiumRefundsToUpdate,
                                                      retentionsToCreate,
                                                      retentionsToUpdate,
                                                      policiesToCreate,
                                                      policiesToUpdate);
    }


    /**
     * Encrypts and stores insured person records, then issues AccessRights for every recipient
     * listed in the creation receipts. Receipts are read by index, so the server must return them
     * in the same order and count as the input; the data keys are kept in a parallel list for that
     * lookup.
     */
    @Override
    public void sendInsuredPersonData(@Nonnull Collection<InsuredPerson> insuredPersons)
    {
        final int size = insuredPersons.size();
        final List<InsuredPersonEncrypted> encryptedPersons = new ArrayList<>(size);

        final List<byte[]> encryptionKeys = new ArrayList<>(size);
        for (InsuredPerson insuredPerson : insuredPersons)
        {
            InsuredPersonEncrypted encrypted = new InsuredPersonEncrypted();
            final Participant participant =
                shell.getRawParticipantService().getParticipant(insuredPerson.getOwnerId());

            payloadDecryptor.encryptPayload(participant, insuredPerson, encrypted, invoiceKeyHandler);
            // Besides the payload, the record key is explicitly wrapped for the owner's
            // participant.
            invoiceKeyHandler.encryptKey(encrypted, insuredPerson.getEncryptionKey(), participant);

            encryptedPersons.add(encrypted);
            encryptionKeys.add(insuredPerson.getEncryptionKey());
        }

        final List<EntryCreationReceipt> created = insuredPersonService.updateInsuredPersonData(encryptedPersons);

        // A null receipt list means no access rights have to be issued.
        if (created == null)
        {
            // nothing more to do
            return;
        }

        // We need to create access rights for the stored InsuredPersonData

        final List<AccessRight> rights = new LinkedList<>();
        for (int i = 0; i < size; ++i)
        {
            final EntryCreationReceipt receipt = created.get(i);
            final Collection<AccessControlRight> accessControlRights = receipt.getAccessControlRights();
            if (accessControlRights == null || accessControlRights.isEmpty())
            {
                // Not relevant for sharing
                continue;
            }

            // Load all recipients of the access control rights at once
            final Set<String> participantIds = new HashSet<>();

            // Recipient participants are loaded in one call per receipt.
            for (AccessControlRight r : accessControlRights)
            {
                if (r != null)
                {
                    participantIds.add(r.getRecipientId());
                }
            }

            final Collection<Participant> recipients = shell.getParticipantService().getParticipants(participantIds);
            final Collection<Triple<String, String, String>> processed = new LinkedList<>();
            for (AccessControlRight accessControlRight : accessControlRights)
            {
                // Rights with the same owner, recipient and subject yield one AccessRight per
                // receipt; the check relies on Triple's equals.
                final Triple<String, String, String> current =
                    new Triple<>(accessControlRight.getOwnerId(),
                                 accessControlRight.getRecipientId(),
                                 accessControlRight.getSubjectId());
                if (!processed.contains(current))
                {
                    Participant recipient = null;
                    for (Participant r : recipients)
                    {
                        if (r.getId().equals(accessControlRight.getRecipientId()))
                        {
                            recipient = r;
                            break;
                        }
                    }
                    // Every recipient id must resolve to a loaded participant, otherwise
                    // post-processing fails before any right is issued.
                    if (recipient == null)
                    {
                        throw new OperationFailedException("Failed to post-process access control rights for newly saved "
                                                           + "insured person data");
                    }


                    final AccessRight right = new AccessRight();
                    right.setObjectId(receipt.getId());
                    right.setObjectType(AccessRightType.INSURED_PERSON);
                    right.setOwnerId(accessControlRight.getOwnerId());
                    right.setRecipientId(accessControlRight.getRecipientId());
                    right.setIssuerId(shell.getLoginState().getParticipantId());
                    // The right starts at the record's creation time and takes the end date of the
                    // access control right.
                    right.setValidFrom(receipt.getCreatedOn());
                    right.setValidUntil(accessControlRight.getValidUntil());

                    try
                    {
                        // Encrypt the key for the recipient and sign the right
                        final ECPublicKey publicKey = (ECPublicKey)crypt
                            .createPublicKey("EC",
                                             CryptoEngine.createKeySpec(recipient.getPublicKey(),
                                                                        recipient.getPublicKeyFormat()));
                        // The record key at index i is wrapped with ECIES under the recipient's EC
                        // public key, then the right is signed with ECDSA over toRawData, which
                        // includes that wrapped key.
                        right.setEncryptionKey(crypt.eciesEncrypt(publicKey, encryptionKeys.get(i)));
                        right.setSignature(crypt.ecdsaSign(shell.getLoginState().getCredentialKey(),
                                                           toRawData(right)));
                    }
                    catch (Exception e)
                    {
                        throw new OperationFailedException("Failed to create access right for insured person object "
                                                           + receipt.getId());
                    }

                    // The credential id is set after signing, as it is not part of the signed
                    // string.
                    right.setSignatureCredentials(shell.getLoginState().getCredentialId());
                    rights.add(right);

                    processed.add(current);
                }
            }
        }

        // Rights from all receipts are issued in a single call.
        if (!rights.isEmpty())
        {
            // Create AccessRights
            accessControlService.issueAccessRights(rights);
        }
    }

    /**
     * Decrypt SubmissionEncrypted object
     *
     * @param submissionEncrypted the encrypted submission to decrypt
     * @return submission Object
     */
    @Nullable
    @Override
    public Submission decryptSubmission(@Nonnull final SubmissionEncrypted submissionEncrypted)
    {
        return decryptSubmission(submissionEncrypted, invoiceKeyHandler);
    }

    /**
     * Creates a new accounting statement
     *
     * @param accountingStatement The accounting statement to create (statement, owner)
     * @return The autogenerated id, objVersion, document and files ids
     */
    @Override
    @Nonnull
    public AccountingStatement uploadAccountingStatement(@Nonnull final AccountingStatement accountingStatement)
    {
        // Same pattern as upload: file bytes move into attachment entries before the payload is
        // encrypted, then each entry is AES-encrypted with the statement's key.
        final Participant participant =
            shell.getRawParticipantService().getParticipant(accountingStatement.getOwnerId());

        final List<InvoiceAttachment> attachments = new ArrayList<>();
        // extractAttachment assigns fresh document and file ids and empties the file contents, so
        // the payload carries only metadata.
        extractAttachment(accountingStatement.getAccountingStatement(), attachments);
        final AccountingStatementEncrypted statementEncrypted = new AccountingStatementEncrypted();
        payloadDecryptor.encryptPayload(participant, accountingStatement, statementEncrypted, invoiceKeyHandler);

        try
        {
            for (InvoiceAttachment attachment : attachments)
            {
                // This reads the statement's encryption key after encryptPayload has run.
                attachment.setContent(crypt.aesEncrypt(accountingStatement.getEncryptionKey(), attachment.getContent()));
            }
        }
        catch (GeneralSecurityException e)
        {
            throw new NotAuthorizedException(e.getMessage());
        }

        final AccountingStatementEncrypted encrypted =
            invoiceService.createAccountingStatement(statementEncrypted, attachments);

        accountingStatement.setId(encrypted.getId());
        accountingStatement.setObjVersion(encrypted.getObjVersion());

        return accountingStatement;
    }

    /**
     * Updates an existing accounting statement.
     *
     * @param accountingStatement The accounting statement to update
     * @return The updated accounting statement object
     */
    @Nonnull
    @Override
    public AccountingStatement updateAccountingStatement(@Nonnull final AccountingStatement accountingStatement,
                                                         @Nullable final Collection<String> updatedProperties)
    {
        final String accountingStatementId = accountingStatement.getId();
        if (accountingStatementId == null || accountingStatementId.isEmpty())
        {
            throw new BadArgumentException("A valid id must be set in the request object");
        }

        // Read the existing accounting statement
        AccountingStatementEncrypted accountingStatementEncrypted =
            invoiceService.getAccountingStatementById(accountingStatementId);
        // Unlike updateInvoice, a statement that cannot be decrypted is reported as
        // BadArgumentException.
        final AccountingStatement savedStatement =
            payloadDecryptor.decryptPayload(accountingStatementEncrypted, null,
                                            AccountingStatement.class, null, invoiceKeyHandler);
        if (savedStatement == null)
        {
            throw new BadArgumentException("Unable to decrypt accountingStatement");
        }

        // The owner check ignores case here, whereas updateInvoice compares owners exactly.
        if (accountingStatement.getOwnerId() != null &&
            !accountingStatement.getOwnerId().equalsIgnoreCase(accountingStatementEncrypted.getOwnerId()))
        {
            throw new BadArgumentException("Bad owner id set in request object");
        }
        final Participant participant =
            shell.getRawParticipantService().getParticipant(accountingStatementEncrypted.getOwnerId());

        Collection<AttachmentFile> updatableFiles = new LinkedList<>();
        Collection<AttachmentFile> deletableFiles = new LinkedList<>();

        // Check accountingStatement document
        InvoiceDocument savedDocument = savedStatement.getAccountingStatement();
        final InvoiceDocument document = accountingStatement.getAccountingStatement();
        // Only the single statement document can change; its files are reconciled in the same way
        // as invoice documents.
        if (document != null)
        {
            updateInvoiceDocument(document, savedDocument, updatableFiles, deletableFiles);
            savedStatement.setAccountingStatement(document);
        }

        // Copy S3 attachments
        final Collection<InvoiceAttachment> s3Attachments = prepareS3Attachments(updatableFiles, deletableFiles,
                                                                                 savedStatement);

        // The fetched encrypted object is re-encrypted in place, keeping its server fields for the
        // update.
        payloadDecryptor.encryptPayload(participant, savedStatement, accountingStatementEncrypted, invoiceKeyHandler);

        // Attachments are passed even when empty, unlike updateInvoice, which sends null then.
        accountingStatementEncrypted =
            invoiceService.updateAccountingStatement(accountingStatementEncrypted, s3Attachments);
        savedStatement.setId(accountingStatementEncrypted.getId());
        savedStatement.setObjVersion(accountingStatementEncrypted.getObjVersion());

        return savedStatement;
    }

    /**
     * Turns the collected file changes into attachment entries: uploads first, with content
     * AES-encrypted under the saved object's key, then deletions that carry only the id. Null
     * placeholders keep their place in both parts, and with no changes the result is an empty list
     * rather than null.
     */
    private <T extends Encryptable>
    Collection<InvoiceAttachment> prepareS3Attachments(@Nonnull final Collection<AttachmentFile> updatableFiles,
                                                       @Nonnull final Collection<AttachmentFile> deletableFiles,
                                                       @Nonnull final T saved)
    {
        List<InvoiceAttachment> updatableAttachments = null;
        if (!updatableFiles.isEmpty())
        {
            final byte[] encryptionKey = saved.getEncryptionKey();
            updatableAttachments = new ArrayList<>();
            for (AttachmentFile f : updatableFiles)
            {
                if (f != null)
                {
                    InvoiceAttachment a = new InvoiceAttachment();
                    a.setInternalId(f.getInternalId());
                    try
                    {
                        a.setContent(crypt.aesEncrypt(encryptionKey, f.getContent()));
                    }
                    catch (GeneralSecurityException e)
                    {
                        // A failed AES encryption is reported as NotAuthorizedException.
                        throw new NotAuthorizedException(e.getMessage());
                    }
                    updatableAttachments.add(a);
                }
                else
                {
                    updatableAttachments.add(null);
                }
            }
        }

        List<InvoiceAttachment> deletableAttachments = null;
        if (!deletableFiles.isEmpty())
        {
            deletableAttachments = new ArrayList<>();
            for (AttachmentFile f : deletableFiles)
            {
                if (f != null)
                {
                    final InvoiceAttachment a = new InvoiceAttachment();
                    a.setInternalId(f.getInternalId());
                    deletableAttachments.add(a);
                }
                else
                {
                    deletableAttachments.add(null);
                }
            }
        }

        final List<InvoiceAttachment> s3Attachments = new ArrayList<>();
        if (updatableAttachments != null)
        {
            s3Attachments.addAll(updatableAttachments);
        }
        if (deletableAttachments != null)
        {
            s3Attachments.addAll(deletableAttachments);
        }
        return s3Attachments;
    }

    /**
     * Encrypts and uploads an invoice with its attachments.
     *
     * @param invoice          Invoice data to write.
     * @param participant      Participant instance as encryption base.
     * @param keyHandler       Key handler to use
     * @param invoiceRecipient Optional recipient person of the invoice (used for the ident hash)
     * @param treatedPerson    Optional treated person (used for the ident hash)
     * @throws InconsistentDataException Thrown, if the invoice upload failed half-way
     */
    @Nonnull
    protected Invoice upload(@Nonnull final Invoice invoice,
                             @Nullable final Participant participant,
                             final InvoiceKeyHandler keyHandler,
                             final Person invoiceRecipient,
                             Person treatedPerson)
        throws InconsistentDataException
    {
        // Author data and amount are normalized before anything is extracted or encrypted.
        fixFieldValues(invoice);

        // Handle attachments (if any)

        final List<InvoiceAttachment> s3Attachments = new ArrayList<>();
        // Request message, main document and additional documents each get new document and file
        // ids and hand their file bytes to the attachment list.
        extractAttachment(invoice.getInvoiceRequestMessage(), s3Attachments);
        extractAttachment(invoice.getInvoiceDocument(), s3Attachments);
        if (invoice.getAdditionalDocuments() != null)
        {
            for (InvoiceDocument invoiceDocument : invoice.getAdditionalDocuments())
            {
                extractAttachment(invoiceDocument, s3Attachments);
            }
        }

        final InvoiceEncrypted invoiceEncrypted = new InvoiceEncrypted();

        // The attachment loop below and the recipient rights read invoice.getEncryptionKey() after
        // this call.
        payloadDecryptor.encryptPayload(participant, invoice, invoiceEncrypted, keyHandler);

        try
        {
            for (InvoiceAttachment attachment : s3Attachments)
            {
                attachment.setContent(crypt.aesEncrypt(invoice.getEncryptionKey(), attachment.getContent()));
            }
        }
        catch (GeneralSecurityException e)
        {
            throw new NotAuthorizedException(e.getMessage());
        }

        String recipientIdentHash = null;
        if (invoiceRecipient != null)
        {
            // When recipient and treated person are equal, only the recipient enters the ident
            // hash.
            if (treatedPerson != null && invoiceRecipient.equals(treatedPerson))
            {
                // filter out person data if identical to the invoice recipient for hash calculation
                treatedPerson = null;
            }
            recipientIdentHash = IdentHashHelper.getIdentHash(invoiceRecipient,
                                                              treatedPerson);
        }

        // The invoice is created here; a failure after this point leaves it on the server without
        // all its rights, which is what InconsistentDataException reports.
        final InvoiceCreatedReceipt receipt =
            invoiceService.createInvoice(invoiceEncrypted, s3Attachments, recipientIdentHash);

        // Copy relevant information
        invoice.setObjVersion(receipt.getObjVersion());
        invoice.setId(receipt.getId());
        // Status transitions are copied only when the server returned some.
        if (CollectionUtils.isNotEmpty(receipt.getStatusTransitions()))
        {
            invoice.setStatusTransitions(receipt.getStatusTransitions());
        }

        // If auto-sharing took place for the uploaded invoice, then we need to add
        // the respective InvoiceRight(s) as well.
        final Collection<AccessControlRight> takeRights = receipt.getTakeRights();
        if (takeRights != null && !takeRights.isEmpty())
        {
            // can never be null
            final Collection<String> participantIds = new HashSet<>();

            // Recipient ids of all take rights are resolved in one call; a null entry adds a null
            // id to the request.
            for (AccessControlRight r : takeRights)
            {
                if (r != null)
                {
                    participantIds.add(r.getRecipientId());
                }
                else
                {
                    participantIds.add(null);
                }
            }

            final Collection<Participant> recipients = shell.getParticipantService().getParticipants(
                participantIds);
            final Collection<Right> rights = new ArrayList<>(recipients.size());
            // Rights are built per returned participant; each needs a matching take right,
            // otherwise the upload is reported as inconsistent.
            for (Participant recipient : recipients)
            {
                AccessControlRight takeRight = null;
                for (AccessControlRight r : takeRights)
                {
                    if (r != null && r.getRecipientId().equals(recipient.getId()))
                    {
                        takeRight = r;
                        break;
                    }
                }

                // Should not happen ever -- it is a consequence of a possible serverside problem
                if (takeRight == null)
                {
                    throw new InconsistentDataException("Invoice " + invoice.getId()
                                                        + " uploaded to server without the required access rights!");
                }

                try
                {
                    final Right right = new Right();
                    right.setInvoiceId(receipt.getId());
                    right.setOwnerId(takeRight.getOwnerId());
                    right.setRecipientId(takeRight.getRecipientId());
                    right.setIssuerId(shell.getLoginState().getParticipantId());
                    right.setValidFrom(receipt.getCreatedOn());
                    right.setValidUntil(takeRight.getValidUntil());
                    // The invoice key is wrapped with ECIES for the recipient's EC public key and
                    // the right is signed with ECDSA using the login credential key; any exception
                    // becomes InconsistentDataException.
                    final ECPublicKey publicKey = (ECPublicKey)crypt
                        .createPublicKey("EC",
                                         CryptoEngine.createKeySpec(recipient.getPublicKey(),
                                                                    recipient.getPublicKeyFormat()));
                    right.setEncryptedInvoiceKey(
                        crypt.eciesEncrypt(publicKey, invoice.getEncryptionKey()));
                    right.setSignature(crypt.ecdsaSign(shell.getLoginState().getCredentialKey(),
                                                       toRawData(right)));
                    right.setSignatureCredentials(shell.getLoginState().getCredentialId());
                    rights.add(right);
                }
                catch (Exception e)
                {
                    throw new InconsistentDataException("Invoice " + invoice.getId()
                                                        + " uploaded to server without the required access rights!");
                }
            }
            // All rights are added in one call once every one of them was prepared.
            rightService.addRights(rights);
        }

        return invoice;
    }

    /**
     * Normalizes author data and the invoice amount, then logs the names of all offending fields
     * in one warning, e.g. an empty author name and an empty mobile phone give "name, phone
     * mobile". It never rejects the invoice.
     */
    private void fixFieldValues(Invoice invoice)
    {
        StringBuilder errors = new StringBuilder();
        checkAuthor(errors, invoice.getClearinghouse());
        checkAuthor(errors, invoice.getHealthCareProvider());
        checkInvoiceAmount(errors, invoice);

        if (errors.length() > 0)
        {
            LOG.warn(errors.toString());
        }
    }

    /**
     * An amount object without value is removed entirely; a null amount is left alone.
     */
    private void checkInvoiceAmount(StringBuilder errors, Invoice invoice)
    {
        if (invoice.getInvoiceAmount() == null)
        {
            return;
        }
        if (invoice.getInvoiceAmount().getValue() == null)
        {
            concateErrorString(errors, "invoiceAmount");
            invoice.setInvoiceAmount(null);
        }
    }

    /**
     * Empty strings in the name and the three phone fields are reset to null; null values stay
     * untouched.
     */
    private void checkAuthor(StringBuilder errors, Author author)
    {
        if (author == null)
        {
            return;
        }
        if (author.getName() != null && author.getName().isEmpty())
        {
            concateErrorString(errors, "name");
            author.setName(null);
        }
        // Address fields are only reported, never cleared.
        checkAddress(errors, author.getAddress());
        if (author.getPhonePrivate() != null && author.getPhonePrivate().isEmpty())
        {
            concateErrorString(errors, "phone private");
            author.setPhonePrivate(null);
        }
        if (author.getPhoneBusiness() != null && author.getPhoneBusiness().isEmpty())
        {
            concateErrorString(errors, "phone business");
            author.setPhoneBusiness(null);
        }
        if (author.getPhoneMobile() != null && author.getPhoneMobile().isEmpty())
        {
            concateErrorString(errors, "phone mobile");
            author.setPhoneMobile(null);
        }
    }

    /**
     * Joins field names with a comma and a space, with no separator before the first.
     */
    private void concateErrorString(StringBuilder buffer, String errorField)
    {
        if (buffer.length() > 0)
        {
            buffer.append(", ");
        }
        buffer.append(errorField);
    }

    /**
     * Reports each empty address field by name; unlike the author fields, none are changed.
     */
    private void checkAddress(StringBuilder errors, Address address)
    {
        if (address == null)
        {
            return;
        }

        if (address.getAddendum() != null && address.getAddendum().isEmpty())
        {
            concateErrorString(errors, "addendum");
        }
        if (address.getCity() != null && address.getCity().isEmpty())
        {
            concateErrorString(errors, "city");
        }
        if (address.getCountry() != null && address.getCountry().isEmpty())
        {
            concateErrorString(errors, "country");
        }
        if (address.getHouseNumber() != null && address.getHouseNumber().isEmpty())
        {
            concateErrorString(errors, "housenumber");
        }
        if (address.getStreet() != null && address.getStreet().isEmpty())
        {
            concateErrorString(errors, "street");
        }
        if (address.getZip() != null && address.getZip().isEmpty())
        {
            concateErrorString(errors, "zip");
        }
        if (address.getState() != null && address.getState().isEmpty())
        {
            concateErrorString(errors, "state");
        }
    }

    /**
     * Moves the file contents of the given document into separate attachments to allow an export to S3
     *
     * @param invoiceDocument invoice document - will be modified s.a.
     * @param s3Attachments   Result: Attachments
     */
    protected void extractAttachment(final InvoiceDocument invoiceDocument,
                                     final List<InvoiceAttachment> s3Attachments)
    {
        // A null document adds nothing; a present document needs at least one file, and every file
        // needs non-empty content, otherwise the upload is rejected.
        if (invoiceDocument != null)
        {
            if (invoiceDocument.getInvoiceFiles() == null || invoiceDocument.getInvoiceFiles().isEmpty())
            {
                throw new BadArgumentException("Invoice document without files");
            }

            // Ids are always regenerated, even when the caller set them, so attachment ids and
            // payload ids agree.
            invoiceDocument.setDocumentId(UUID.randomUUID().toString());

            for (final AttachmentFile invoiceFile : invoiceDocument.getInvoiceFiles())
            {
                final byte[] content = invoiceFile.getContent();
                if (content == null || content.length == 0)
                {
                    throw new BadArgumentException("Missing content for invoice file");
                }

                invoiceFile.setInternalId(UUID.randomUUID().toString());
                invoiceFile.setContentSize(content.length);

                final InvoiceAttachment invoiceAttachment = new InvoiceAttachment();
                invoiceAttachment.setContent(content);
                // The attachment id is documentId/fileId; the download path used by
                // getInvoiceAttachmentContent puts the invoice id in front of it.
                invoiceAttachment.setInternalId(invoiceDocument.getDocumentId() + '/' + invoiceFile.getInternalId());
                s3Attachments.add(invoiceAttachment);

                // Content is cleared after copying, so the encrypted payload carries only ids and
                // size.
                invoiceFile.setContent(null);
            }
        }
    }

    /**
     * Decrypt SubmissionEncrypted object
     *
     * @param submissionEncrypted - the encrypted submission to decrypt
     * @param keyHandler          - The key handler for non-standard decryption
     * @return the decrypted submission or null
     */
    @Nullable
    protected Submission decryptSubmission(@Nonnull final SubmissionEncrypted submissionEncrypted,
                                           @Nonnull final InvoiceKeyHandler keyHandler)
    {
        // The result may be null; there is no exception handling here.
        final Submission submission = payloadDecryptor.decryptPayload(submissionEncrypted, null,
                                                                     Submission.class, null,
                                                                     keyHandler);
        return submission;
    }

    /**
     * Cancels the given invoices
     *
     * @param externalInvoiceIds The external invoiceId provided by doctors, hospital, etc...
     */
    @Override
    public void cancelInvoiceByExternalIds(@Nonnull final Collection<String> externalInvoiceIds)
    {
        invoiceService.cancelInvoiceByExternalIds(externalInvoiceIds);
    }

    /**
     * Fills the six output lists for a batch of insured health data. The participant of the first
     * entry's owner encrypts every record, so the collection must be non-empty and the entries are
     * expected to share that owner. Policies, retentions and premium refunds are each searched on
     * the server in one call, matched by insured person, owner and validity or year, and sorted
     * into update and create lists.
     */
    private void prepareInsuredHealthDataToCreateOrUpdate(
        @Nonnull final Collection<InsuredHealthData> insuredHealthDataOfAllInsuredPersons,
        List<PremiumRefundEncrypted> premiumRefundsToCreate,
        List<PremiumRefundEncrypted> premiumRefundsToUpdate,
        List<RetentionEncrypted> retentionsToCreate,
        List<RetentionEncrypted> retentionsToUpdate,
        List<PolicyEncrypted> policiesToCreate,
        List<PolicyEncrypted> policiesToUpdate)
    {
        // iterator().next() throws on an empty collection.
        final Participant participant =
            shell.getRawParticipantService().getParticipant(
                insuredHealthDataOfAllInsuredPersons.iterator().next().getOwnerId());

        final List<PolicyEncrypted> policySearchCriteria = new ArrayList<>();
        for (InsuredHealthData healthData : insuredHealthDataOfAllInsuredPersons)
        {
            final PolicyEncrypted encryptedPolicy = new PolicyEncrypted();
            encryptedPolicy.setValidFrom(healthData.getPolicy().getValidFrom());
            encryptedPolicy.setInsuredPersonId(healthData.getPolicy().getInsuredPersonId());
            encryptedPolicy.setOwnerId(healthData.getPolicy().getOwnerId());
            encryptedPolicy.setCreatorId(healthData.getPolicy().getCreatorId());
            policySearchCriteria.add(encryptedPolicy);
        }

        final List<PolicyEncrypted> policyEncryptedToUpdate =
            insuredPersonService.findPoliciesToUpdate(policySearchCriteria);

        final List<Policy> existingPolicies = new ArrayList<>();
        final List<Policy> remainingPolicies = new ArrayList<>();

        for (InsuredHealthData healthData : insuredHealthDataOfAllInsuredPersons)
        {
            // Every policy starts as remaining; matched ones are taken out after the loop through
            // removeAll, which relies on Policy's equals.
            remainingPolicies.add(healthData.getPolicy());
            // policy
            for (PolicyEncrypted policyEncrypted : policyEncryptedToUpdate)
            {
                // Start dates are compared with equals, which for a DateTime also compares
                // chronology and time zone, not only the instant.
                if (healthData.getPolicy().getInsuredPersonId().equals(policyEncrypted.getInsuredPersonId())
                    && healthData.getPolicy().getOwnerId().equals(policyEncrypted.getOwnerId())
                    && healthData.getPolicy().getValidFrom().equals(policyEncrypted.getValidFrom()))
                {

                    existingPolicies.add(healthData.getPolicy());

                    // A matched policy is re-encrypted under its stored key, with stored id and
                    // version, into a new encrypted object.
                    final byte[] key = invoiceKeyHandler.decryptKey(policyEncrypted);
                    healthData.getPolicy().setId(policyEncrypted.getId());
                    healthData.getPolicy().setObjVersion(policyEncrypted.getObjVersion());
                    healthData.getPolicy().setEncryptionKey(key);

                    final PolicyEncrypted encryptedPolicy = new PolicyEncrypted();
                    payloadDecryptor.encryptPayload(participant, healthData.getPolicy(), encryptedPolicy,
                                                    invoiceKeyHandler);
                    policiesToUpdate.add(encryptedPolicy);
                    break;
                }
            }
        }

        remainingPolicies.removeAll(existingPolicies);

        for (Policy policy : remainingPolicies)
        {
            PolicyEncrypted encryptedPolicy = new PolicyEncrypted();
            payloadDecryptor.encryptPayload(participant, policy, encryptedPolicy, invoiceKeyHandler);
            policiesToCreate.add(encryptedPolicy);
        }

        // retentions
        final List<RetentionEncrypted> retentionSearchCriteria = new ArrayList<>();
        for (InsuredHealthData healthData : insuredHealthDataOfAllInsuredPersons)
        {
            for (Retention retention : healthData.getRetentions())
            {
                final RetentionEncrypted encryptedRetention = new RetentionEncrypted();

                encryptedRetention.setValidFrom(retention.getValidFrom());
                encryptedRetention.setValidUntil(retention.getValidUntil());
                // Search criteria take ids from the surrounding health data, while the matching
                // below reads the ids on each retention.
                encryptedRetention.setOwnerId(healthData.getOwnerId());
                encryptedRetention.setCreatorId(healthData.getCreatorId());
                encryptedRetention.setInsuredPersonId(healthData.getInsuredPersonId());
                retentionSearchCriteria.add(encryptedRetention);
            }
        }

        final List<RetentionEncrypted> retentionEncryptedToUpdate =
            insuredPersonService.findRetentionsToUpdate(retentionSearchCriteria);

        List<Retention> existingRetentions = new ArrayList<>();
        List<Retention> remainingRetentions = new ArrayList<>();
        for (InsuredHealthData healthData : insuredHealthDataOfAllInsuredPersons)
        {
            remainingRetentions.addAll(healthData.getRetentions());
            for (Retention retention : healthData.getRetentions())
            {
                for (RetentionEncrypted retentionEncrypted : retentionEncryptedToUpdate)
                {
                    // Matched server records stay in the candidate list here, unlike in
                    // sendInsuredHealthData, so equal retentions in the input can both match one
                    // stored record.
                    if (retention.getOwnerId().equals(retentionEncrypted.getOwnerId())
                        && retention.getValidFrom().isEqual(retentionEncrypted.getValidFrom())
                        && retention.getValidUntil().isEqual(retentionEncrypted.getValidUntil())
                        && retention.getInsuredPersonId().equals(retentionEncrypted.getInsuredPersonId()))
                    {

                        existingRetentions.add(retention);

                        final byte[] key = invoiceKeyHandler.decryptKey(retentionEncrypted);
                        retention.setId(retentionEncrypted.getId());
                        retention.setObjVersion(retentionEncrypted.getObjVersion());
                        retention.setEncryptionKey(key);
                        final RetentionEncrypted encryptedRetention = new RetentionEncrypted();
                        payloadDecryptor.encryptPayload(participant, retention, encryptedRetention, invoiceKeyHandler);
                        retentionsToUpdate.add(encryptedRetention);
                        break;
                    }
                }
            }
        }

        // removeAll relies on Retention's equals to drop the matched entries.
        remainingRetentions.removeAll(existingRetentions);

        for (Retention retention : remainingRetentions)
        {
            RetentionEncrypted encryptedRetention = new RetentionEncrypted();
            payloadDecryptor.encryptPayload(participant, retention, encryptedRetention, invoiceKeyHandler);
            retentionsToCreate.add(encryptedRetention);
        }

        List<PremiumRefundEncrypted> premiumRefundSearchCriteria = new ArrayList<>();
        for (InsuredHealthData healthData : insuredHealthDataOfAllInsuredPersons)
        {
            for (PremiumRefund refund : healthData.getPremiumRefunds())
            {
                PremiumRefundEncrypted encryptedRefund = new PremiumRefundEncrypted();
                encryptedRefund.setYear(refund.getYear());
                // Refund criteria take owner, creator and insured person from each refund itself.
                encryptedRefund.setOwnerId(refund.getOwnerId());
                encryptedRefund.setCreatorId(refund.getCreatorId());
                encryptedRefund.setInsuredPersonId(refund.getInsuredPersonId());
                premiumRefundSearchCriteria.add(encryptedRefund);
            }
        }

        List<PremiumRefundEncrypted> premiumRefundEncryptedToUpdate =
            insuredPersonService.findPremiumRefundsToUpdate(premiumRefundSearchCriteria);

        List<PremiumRefund> existingPremiumRefunds = new ArrayList<>();
        List<PremiumRefund> remainingPremiumRefunds = new ArrayList<>();

        for (InsuredHealthData healthData : insuredHealthDataOfAllInsuredPersons)
        {
            remainingPremiumRefunds.addAll(healthData.getPremiumRefunds());
            for (PremiumRefund refund : healthData.getPremiumRefunds())
            {
                for (PremiumRefundEncrypted refundEncrypted : premiumRefundEncryptedToUpdate)
                {
                    if (refund.getOwnerId().equals(refundEncrypted.getOwnerId())
                        && refund.getYear().equals(refundEncrypted.getYear())
                        && refund.getInsuredPersonId().equals(refundEncrypted.getInsuredPersonId()))
                    {

                        existingPremiumRefunds.add(refund);

                        byte[] key = invoiceKeyHandler.decryptKey(refundEncrypted);
                        refund.setId(refundEncrypted.getId());
                        refund.setObjVersion(refundEncrypted.getObjVersion());
                        refund.setEncryptionKey(key);
                        PremiumRefundEncrypted encryptedRefund = new PremiumRefundEncrypted();
                        payloadDecryptor.encryptPayload(participant, refund, encryptedRefund, invoiceKeyHandler);
                        premiumRefundsToUpdate.add(encryptedRefund);
                        break;
                    }
                }
            }
        }

        remainingPremiumRefunds.removeAll(existingPremiumRefunds);

        for (PremiumRefund refund : remainingPremiumRefunds)
        {
            PremiumRefundEncrypted encryptedRefund = new PremiumRefundEncrypted();
            payloadDecryptor.encryptPayload(participant, refund, encryptedRefund, invoiceKeyHandler);
            premiumRefundsToCreate.add(encryptedRefund);
        }
    }

    /**
     * Adds one invoiceId/documentId/fileId entry per file; a present document must have a non-null
     * file list.
     */
    private void extractS3Ids(final String invoiceId,
                              final InvoiceDocument invoiceDocument,
                              final Collection<String> s3Ids)
    {
        if (invoiceDocument != null)
        {
            for (final AttachmentFile invoiceFile : invoiceDocument.getInvoiceFiles())
            {
                String s3DocumentId =
                    invoiceId + '/' + invoiceDocument.getDocumentId() + '/' + invoiceFile.getInternalId();
                s3Ids.add(s3DocumentId);
            }
        }
    }

    /**
     * Signs with the current login credentials by passing no issuer, key or credential id.
     */
    private Right prepareRight(@Nonnull final Participant recipient,
                               @Nonnull final Invoice invoice,
                               @Nonnull final DateTime validFrom,
                               @Nullable final DateTime validUntil)
        throws GeneralSecurityException
    {
        return prepareRight(recipient, invoice, validFrom, validUntil, null, null, null);
    }

    /**
     * Builds a Right that gives the recipient the invoice key wrapped for its participant key.
     * With no issuer, key and credential id given, all three come from the login state; if any one
     * is given, all three are required. Missing values are reported together with a missing
     * invoice id, e.g. "Missing: credentialKey,invoice.id".
     */
    private Right prepareRight(@Nonnull final Participant recipient,
                               @Nonnull final Invoice invoice,
                               @Nonnull final DateTime validFrom,
                               @Nullable final DateTime validUntil,
                               @Nullable String issuerId,
                               @Nullable ECPrivateKey credentialKey,
                               @Nullable String signatureCredentials)
        throws GeneralSecurityException
    {
        // Validate input
        final StringBuilder sb = new StringBuilder();

        // Login mode is chosen only when all three values are absent.
        if (credentialKey == null && (signatureCredentials == null || signatureCredentials.isEmpty())
            && (issuerId == null || issuerId.isEmpty()))
        {
            issuerId = shell.getLoginState().getParticipantId();
            if (issuerId == null || issuerId.isEmpty())
            {
                // not logged in => missing information
                throw new NotLoggedInException("Method requires login");
            }

            credentialKey = shell.getLoginState().getCredentialKey();
            signatureCredentials = shell.getLoginState().getCredentialId();
        }
        else
        {
            if (credentialKey == null)
            {
                if (sb.length() > 0)
                {
                    sb.append(',');
                }
                sb.append("credentialKey");
            }
            if (signatureCredentials == null || signatureCredentials.isEmpty())
            {
                if (sb.length() > 0)
                {
                    sb.append(',');
                }
                sb.append("signatureCredentials");
            }
            if (issuerId == null || issuerId.isEmpty())
            {
                if (sb.length() > 0)
                {
                    sb.append(',');
                }
                sb.append("issuerId");
            }
        }
        if (invoice.getId() == null || invoice.getId().isEmpty())
        {
            if (sb.length() > 0)
            {
                sb.append(',');
            }
            sb.append("invoice.id");
        }

        if (sb.length() > 0)
        {
            throw new BadArgumentException("Missing: " + sb);
        }


        final Right right = new Right();
        right.setIssuerId(issuerId);
        right.setOwnerId(invoice.getOwnerId());
        right.setRecipientId(recipient.getId());
        right.setInvoiceId(invoice.getId());
        right.setValidFrom(validFrom);
        right.setValidUntil(validUntil);

        // Create the encryption key (encrypted) the recipient has to use in order to get
        // access to the submission content.
        right.setEncryptedInvoiceKey(KeyHandler.encryptForParticipant(recipient, invoice.getEncryptionKey()));

        // Sign the right for the InvoiceRight service
        if (credentialKey != null)
        {
            // The right is signed only when a credential key is available; in login mode a login
            // state without key leaves it unsigned.
            final String algorithm = credentialKey.getAlgorithm();
            final byte[] message = toRawData(right);
            byte[] signature = crypt.sign(algorithm, credentialKey, message);
            right.setSignature(signature);
            right.setSignatureCredentials(signatureCredentials);
        }

        return right;
    }

    /**
     * Every field is set before signing because toRawData must see the final values; the signature
     * is then set on the same object.
     */
    private AccessControlRight prepareAccessControlRight(@Nonnull final AccessControlType type,
                                                         @Nonnull final String ownerId,
                                                         @Nonnull final String issuerId,
                                                         @Nullable final String recipientId,
                                                         @Nonnull final ECPrivateKey credentialKey,
                                                         @Nonnull final String signatureCredential,
                                                         @Nonnull final DateTime validFrom,
                                                         @Nullable final DateTime validUntil,
                                                         @Nullable final String subjectId)
        throws GeneralSecurityException
    {
        final AccessControlRight accessControlRight = new AccessControlRight();
        accessControlRight.setType(type);
        accessControlRight.setOwnerId(ownerId);
        accessControlRight.setIssuerId(issuerId);
        accessControlRight.setRecipientId(recipientId);
        accessControlRight.setSignatureCredentials(signatureCredential);
        accessControlRight.setValidFrom(validFrom);
        accessControlRight.setValidUntil(validUntil);
        accessControlRight.setSubjectId(subjectId);

        // Sign the AccessControlRight
        final String algorithm = credentialKey.getAlgorithm();
        final byte[] message = accessControlRight.toRawData();
        byte[] signature = crypt.sign(algorithm, credentialKey, message);
        accessControlRight.setSignature(signature);

        return accessControlRight;
    }

    /**
     * Update an invoice EncryptedAttachment document or create a new one.
     * Update a single invoice file or create a new one.
     *
     * @param document         The target InvoiceDocument
     * @param savedDocument    The existing InvoiceDocument to update
     * @param updatableFiles   (inout) Pass updated files information
     * @param deletableFiles   (inout) Pass deleted files information
     */
    private void updateInvoiceDocument(@Nonnull final InvoiceDocument document,
                                       @Nullable final InvoiceDocument savedDocument,
                                       @Nonnull final Collection<AttachmentFile> updatableFiles,
                                       @Nonnull final Collection<AttachmentFile> deletableFiles)
    {
        // Reconciles the files of an incoming document with its stored version and records
        // attachment uploads and deletions as documentId/fileId. The document id is forced to the
        // stored one, or a new random id, so a request cannot rename a document. For stored files
        // A and B and a request with A carrying new content plus a new file C, uploads are doc/A
        // and doc/C and the deletion is doc/B.
        List<AttachmentFile> savedFiles = null;
        if (savedDocument != null)
        {
            savedFiles = savedDocument.getInvoiceFiles();
        }

        // Ensure that an id is set
        document.setDocumentId(savedDocument != null ? savedDocument.getDocumentId() : UUID.randomUUID().toString());

        // A null file list keeps the stored files; see the else branch at the end.
        final List<AttachmentFile> files = document.getInvoiceFiles();
        if (files != null)
        {
            for (final AttachmentFile file : files)
            {
                final String id = file.getInternalId();
                if (id != null)     // Existing attachment
                {
                    // A file id is valid only when the stored document has files and one of them
                    // carries that id.
                    if (savedFiles == null)
                    {
                        throw new BadArgumentException("Attempt to update non-existing attachment file");
                    }

                    // Ensure that a matching file is found. Fail otherwise (cannot handle otherwise)
                    AttachmentFile savedFile = null;
                    for (final AttachmentFile f : savedFiles)
                    {
                        if (f != null && f.getInternalId().equals(id))
                        {
                            savedFile = f;
                            break;
                        }
                    }
                    if (savedFile == null)
                    {
                        throw new BadArgumentException("Attempt to update non-existing attachment file - id: " + id);
                    }

                    // If any optional fields are not set, copy them from the saved invoice
                    if (file.getName() == null)
                    {
                        file.setName(savedFile.getName());
                    }
                    if (file.getMimetype() == null)
                    {
                        file.setMimetype(savedFile.getMimetype());
                    }
                    // Non-empty content means the file itself changes and goes to the upload list;
                    // otherwise only metadata changes and the stored size is kept. Content is
                    // cleared from the payload in both cases.
                    if (file.getContent() != null && file.getContent().length != 0)
                    {
                        // Update the file itself => attachment document
                        // Internally, there our actual InvoiceAttachment objects with id "docId/fileId"
                        final AttachmentFile updatableFile = new AttachmentFile();
                        updatableFile.setInternalId(document.getDocumentId() + '/' + savedFile.getInternalId());
                        updatableFile.setContent(file.getContent());
                        updatableFiles.add(updatableFile);

                        file.setContentSize(file.getContent().length);
                        file.setContent(null);
                    }
                    else
                    {
                        file.setContentSize(savedFile.getContentSize());
                        file.setContent(null);
                    }
                }
                else    // new file
                {
                    // A new file always becomes an upload, even with null content, whose size then
                    // stays unset.
                    file.setInternalId(UUID.randomUUID().toString());
                    final AttachmentFile updatableFile = new AttachmentFile();
                    updatableFile.setInternalId(document.getDocumentId() + '/' + file.getInternalId());
                    updatableFile.setContent(file.getContent());
                    updatableFiles.add(updatableFile);

                    if (file.getContent() != null)
                    {
                        file.setContentSize(file.getContent().length);
                        file.setContent(null);
                    }
                }
            }

            // Deletions are computed only when a stored version exists.
            if (savedFiles != null)
            {
                // Check for removed files
                if (!savedFiles.isEmpty())
                {
                    for (AttachmentFile savedFile : savedFiles)
                    {
                        final String savedId = savedFile.getInternalId();
                        boolean found = false;
                        for (final AttachmentFile f : files)
                        {
                            if (f != null && f.getInternalId().equals(savedId))
                            {
                                found = true;
                                break;
                            }
                        }
                        if (!found)
                        {
                            final AttachmentFile deletableFile = new AttachmentFile();
                            deletableFile.setInternalId(document.getDocumentId() + '/' + savedId);
                            deletableFiles.add(deletableFile);
                        }
                    }
                }
            }
        }
        else    // files == null
        {
            // With no file list the document keeps the stored files; without a stored document the
            // list stays null.
            document.setInvoiceFiles(savedFiles);
        }
    }

    /**
     * Map updatable fields from new to saved invoice version.
     * Fields that must not be updated are ignored
     *
     * @param invoice           New invoice object version
     * @param savedInvoice      Existing saved invoice object
     * @param updatedProperties Updated property list (names or selectors)
     */
    private static void mapUpdatableFields(@Nonnull final Invoice invoice,
                                           final Invoice savedInvoice,
                                           @Nullable final Collection<String> updatedProperties)
    {
        // Copies selected fields from the request to the saved invoice. With updatedProperties
        // null, every non-null request field is copied; otherwise a field is copied only when its
        // name matches a pattern, and then even a null value overwrites the stored one. An empty
        // collection copies nothing.
        Collection<Pattern> patterns = null;
        if (updatedProperties != null)
        {
            patterns = new ArrayList<>(updatedProperties.size());
            for (String updatedProperty : updatedProperties)
            {
                // Literal runs are quoted and star runs become .*, so healthCareProvider.* becomes
                // \QhealthCareProvider.\E.* and a lone * matches every field name.
                final String regex = updatedProperty.replaceAll("[^*]+", "\\\\Q$0\\\\E").replaceAll("\\*+", ".*");
                patterns.add(Pattern.compile(regex));

                // Also enable top-level objects and their children (for mapping of new objects)
                String prefix = updatedProperty;
                // Each dotted prefix is added too, so healthCareProvider.address.city also enables
                // healthCareProvider.address and healthCareProvider, letting the nested blocks
                // below be entered.
                for (int pos = prefix.lastIndexOf('.'); pos >= 0; pos = prefix.lastIndexOf('.'))
                {
                    prefix = prefix.substring(0, pos);
                    final String prefixRegex = prefix.replaceAll("[^*]+", "\\\\Q$0\\\\E").replaceAll("\\*+", ".*");
                    patterns.add(Pattern.compile(prefixRegex));
                }
            }
        }

        // Top-level fields follow the same rule one by one; this list defines which fields a
        // partial update can touch at all.
        if ((invoice.getStatus() != null && patterns == null)
            || matchesAny("status", patterns))
        {
            savedInvoice.setStatus(invoice.getStatus());
        }

        if ((invoice.getDocumentType() != null && patterns == null)
            || matchesAny("documentType", patterns))
        {
            savedInvoice.setDocumentType(invoice.getDocumentType());
        }

        if ((invoice.getDirectPaymentRequested() != null && patterns == null)
            || matchesAny("directPaymentRequested", patterns))
        {
            savedInvoice.setDirectPaymentRequested(invoice.getDirectPaymentRequested());
        }

        if ((invoice.getDueOn() != null && patterns == null)
            || matchesAny("dueOn", patterns))
        {
            savedInvoice.setDueOn(invoice.getDueOn());
        }

        if ((invoice.getCancelled() != null && patterns == null)
            || matchesAny("cancelled", patterns))
        {
            savedInvoice.setCancelled(invoice.getCancelled());
        }

        if ((invoice.getViewed() != null && patterns == null)
            || matchesAny("viewed", patterns))
        {
            savedInvoice.setViewed(invoice.getViewed());
        }

        if ((invoice.getYearOfInvoice() != null && patterns == null)
            || matchesAny("yearOfInvoice", patterns))
        {
            savedInvoice.setYearOfInvoice(invoice.getYearOfInvoice());
        }

        if ((invoice.getPrivateData() != null && patterns == null)
            || matchesAny("privateData", patterns))
        {
            savedInvoice.setPrivateData(invoice.getPrivateData());
        }

        if ((invoice.getInvoiceEffectiveTime() != null && patterns == null)
            || matchesAny("invoiceEffectiveTime", patterns))
        {
            savedInvoice.setInvoiceEffectiveTime(invoice.getInvoiceEffectiveTime());
        }

        if ((invoice.getInvoiceNumber() != null && patterns == null)
            || matchesAny("invoiceNumber", patterns))
        {
            savedInvoice.setInvoiceNumber(invoice.getInvoiceNumber());
        }

        if ((invoice.getInvoiceAmount() != null && patterns == null)
            || matchesAny("invoiceAmount", patterns))
        {
            savedInvoice.setInvoiceAmount(invoice.getInvoiceAmount());
        }

        if ((invoice.getInPatientStayStart() != null && patterns == null)
            || matchesAny("inPatientStayStart", patterns))
        {
            savedInvoice.setInPatientStayStart(invoice.getInPatientStayStart());
        }

        if ((invoice.getInPatientStayEnd() != null && patterns == null)
            || matchesAny("inPatientStayEnd", patterns))
        {
            savedInvoice.setInPatientStayEnd(invoice.getInPatientStayEnd());
        }

        if ((invoice.getIrmIdentifier() != null && patterns == null)
            || matchesAny("irmIdentifier", patterns))
        {
            savedInvoice.setIrmIdentifier(invoice.getIrmIdentifier());
        }

        if ((invoice.getAidAgencyStatus() != null && patterns == null)
            || matchesAny("aidAgencyStatus", patterns))
        {
            savedInvoice.setAidAgencyStatus(invoice.getAidAgencyStatus());
        }

        // Nested authors are created on the saved side when missing, then their fields are copied
        // under the same rule using dotted names.
        if ((invoice.getHealthCareProvider() != null && patterns == null)
            || matchesAny("healthCareProvider", patterns))
        {
            if (savedInvoice.getHealthCareProvider() == null)
            {
                savedInvoice.setHealthCareProvider(new Author());
            }

            if ((invoice.getHealthCareProvider().getAddress() != null && patterns == null)
                || matchesAny("healthCareProvider.address", patterns))
            {
                if (savedInvoice.getHealthCareProvider().getAddress() == null)
                {
                    savedInvoice.getHealthCareProvider().setAddress(new Address());
                }

                if ((invoice.getHealthCareProvider().getAddress().getAddendum() != null && patterns == null)
                    || matchesAny("healthCareProvider.address.addendum", patterns))
                {
                    savedInvoice.getHealthCareProvider()
                                .getAddress()
                                .setAddendum(invoice.getHealthCareProvider().getAddress().getAddendum());
                }

                if ((invoice.getHealthCareProvider().getAddress().getCity() != null && patterns == null)
                    || matchesAny("healthCareProvider.address.city", patterns))
                {
                    savedInvoice.getHealthCareProvider()
                                .getAddress()
                                .setCity(invoice.getHealthCareProvider().getAddress().getCity());
                }

                if ((invoice.getHealthCareProvider().getAddress().getCountry() != null && patterns == null)
                    || matchesAny("healthCareProvider.address.country", patterns))
                {
                    savedInvoice.getHealthCareProvider()
                                .getAddress()
                                .setCountry(invoice.getHealthCareProvider().getAddress().getCountry());
                }

                if ((invoice.getHealthCareProvider().getAddress().getHouseNumber() != null && patterns == null)
                    || matchesAny("healthCareProvider.address.houseNumber", patterns))
                {
                    savedInvoice.getHealthCareProvider()
                                .getAddress()
                                .setHouseNumber(invoice.getHealthCareProvider().getAddress().getHouseNumber());
                }

                if ((invoice.getHealthCareProvider().getAddress().getState() != null && patterns == null)
                    || matchesAny("healthCareProvider.address.state", patterns))
                {
                    savedInvoice.getHealthCareProvider()
                                .getAddress()
                                .setState(invoice.getHealthCareProvider().getAddress().getState());
                }

                if ((invoice.getHealthCareProvider().getAddress().getStreet() != null && patterns == null)
                    || matchesAny("healthCareProvider.address.street", patterns))
                {
                    savedInvoice.getHealthCareProvider()
                                .getAddress()
                                .setStreet(invoice.getHealthCareProvider().getAddress().getStreet());
                }

                if ((invoice.getHealthCareProvider().getAddress().getZip() != null && patterns == null)
                    || matchesAny("healthCareProvider.address.zip", patterns))
                {
                    savedInvoice.getHealthCareProvider()
                                .getAddress()
                                .setZip(invoice.getHealthCareProvider().getAddress().getZip());
                }
            }

            if ((invoice.getHealthCareProvider().getComment() != null && patterns == null)
                || matchesAny("healthCareProvider.comment", patterns))
            {
                savedInvoice.getHealthCareProvider().setComment(invoice.getHealthCareProvider().getComment());
            }

            if ((invoice.getHealthCareProvider().getEmail() != null && patterns == null)
                || matchesAny("healthCareProvider.email", patterns))
            {
                savedInvoice.getHealthCareProvider().setEmail(invoice.getHealthCareProvider().getEmail());
            }

            if ((invoice.getHealthCareProvider().getFax() != null && patterns == null)
                || matchesAny("healthCareProvider.fax", patterns))
            {
                savedInvoice.getHealthCareProvider().setFax(invoice.getHealthCareProvider().getFax());
            }

            if ((invoice.getHealthCareProvider().getName() != null && patterns == null)
                || matchesAny("healthCareProvider.name", patterns))
            {
                savedInvoice.getHealthCareProvider().setName(invoice.getHealthCareProvider().getName());
            }

            if ((invoice.getHealthCareProvider().getPhoneBusiness() != null && patterns == null)
                || matchesAny("healthCareProvider.phoneBusiness", patterns))
            {
                savedInvoice.getHealthCareProvider()
                            .setPhoneBusiness(invoice.getHealthCareProvider().getPhoneBusiness());
            }

            if ((invoice.getHealthCareProvider().getPhoneMobile() != null && patterns == null)
                || matchesAny("healthCareProvider.phoneMobile", patterns))
            {
                savedInvoice.getHealthCareProvider().setPhoneMobile(invoice.getHealthCareProvider().getPhoneMobile());
            }

            if ((invoice.getHealthCareProvider().getPhonePrivate() != null && patterns == null)
                || matchesAny("healthCareProvider.phonePrivate", patterns))
            {
                savedInvoice.getHealthCareProvider().setPhonePrivate(invoice.getHealthCareProvider().getPhonePrivate());
            }

            if ((invoice.getHealthCareProvider().getRefParticipant() != null && patterns == null)
                || matchesAny("healthCareProvider.refParticipant", patterns))
            {
                savedInvoice.getHealthCareProvider()
                            .setRefParticipant(invoice.getHealthCareProvider().getRefParticipant());
            }
        }

        // Clearing house author data follows the same nested pattern as the health care provider.
        if ((invoice.getClearinghouse() != null && patterns == null)
            || matchesAny("clearinghouse", patterns))
        {
            if (savedInvoice.getClearinghouse() == null)
            {
                savedInvoice.setClearinghouse(new Author());
            }

            if ((invoice.getClearinghouse().getAddress() != null && patterns == null)
                || matchesAny("clearinghouse.address", patterns))
            {
                if (savedInvoice.getClearinghouse().getAddress() == null)
                {
                    savedInvoice.getClearinghouse().setAddress(new Address());
                }

                if ((invoice.getClearinghouse().getAddress().getAddendum() != null && patterns == null)
                    || matchesAny("clearinghouse.address.addendum", patterns))
                {
                    savedInvoice.getClearinghouse()
                                .getAddress()
                                .setAddendum(invoice.getClearinghouse().getAddress().getAddendum());
                }

                if ((invoice.getClearinghouse().getAddress().getCity() != null && patterns == null)
                    || matchesAny("clearinghouse.address.city", patterns))
                {
                    savedInvoice.getClearinghouse()
                                .getAddress()
                                .setCity(invoice.getClearinghouse().getAddress().getCity());
                }

                if ((invoice.getClearinghouse().getAddress().getCountry() != null && patterns == null)
                    || matchesAny("clearinghouse.address.country", patterns))
                {
                    savedInvoice.getClearinghouse()
                                .getAddress()
                                .setCountry(invoice.getClearinghouse().getAddress().getCountry());
                }

                if ((invoice.getClearinghouse().getAddress().getHouseNumber() != null && patterns == null)
                    || matchesAny("clearinghouse.address.houseNumber", patterns))
                {
                    savedInvoice.getClearinghouse()
                                .getAddress()
                                .setHouseNumber(invoice.getClearinghouse().getAddress().getHouseNumber());
                }

                if ((invoice.getClearinghouse().getAddress().getState() != null && patterns == null)
                    || matchesAny("clearinghouse.address.state", patterns))
                {
                    savedInvoice.getClearinghouse()
                                .getAddress()
                                .setState(invoice.getClearinghouse().getAddress().getState());
                }

                if ((invoice.getClearinghouse().getAddress().getStreet() != null && patterns == null)
                    || matchesAny("clearinghouse.address.street", patterns))
                {
                    savedInvoice.getClearinghouse()
                                .getAddress()
                                .setStreet(invoice.getClearinghouse().getAddress().getStreet());
                }

                if ((invoice.getClearinghouse().getAddress().getZip() != null && patterns == null)
                    || matchesAny("clearinghouse.address.zip", patterns))
                {
                    savedInvoice.getClearinghouse()
                                .getAddress()
                                .setZip(invoice.getClearinghouse().getAddress().getZip());
                }
            }

            if ((invoice.getClearinghouse().getComment() != null && patterns == null)
                || matchesAny("clearinghouse.comment", patterns))
            {
                savedInvoice.getClearinghouse().setComment(invoice.getClearinghouse().getComment());
            }

            if ((invoice.getClearinghouse().getEmail() != null && patterns == null)
                || matchesAny("clearinghouse.email", patterns))
            {
                savedInvoice.getClearinghouse().setEmail(invoice.getClearinghouse().getEmail());
            }

            if ((invoice.getClearinghouse().getFax() != null && patterns == null)
                || matchesAny("clearinghouse.fax", patterns))
            {
                savedInvoice.getClearinghouse().setFax(invoice.getClearinghouse().getFax());
            }

            if ((invoice.getClearinghouse().getName() != null && patterns == null)
                || matchesAny("clearinghouse.name", patterns))
            {
                savedInvoice.getClearinghouse().setName(invoice.getClearinghouse().getName());
            }

            if ((invoice.getClearinghouse().getPhoneBusiness() != null && patterns == null)
                || matchesAny("clearinghouse.phoneBusiness", patterns))
            {
                savedInvoice.getClearinghouse().setPhoneBusiness(invoice.getClearinghouse().getPhoneBusiness());
            }

            if ((invoice.getClearinghouse().getPhoneMobile() != null && patterns == null)
                || matchesAny("clearinghouse.phoneMobile", patterns))
            {
                savedInvoice.getClearinghouse().setPhoneMobile(invoice.getClearinghouse().getPhoneMobile());
            }

            if ((invoice.getClearinghouse().getPhonePrivate() != null && patterns == null)
                || matchesAny("clearinghouse.phonePrivate", patterns))
            {
                savedInvoice.getClearinghouse().setPhonePrivate(invoice.getClearinghouse().getPhonePrivate());
            }

            if ((invoice.getClearinghouse().getRefParticipant() != null && patterns == null)
                || matchesAny("clearinghouse.refParticipant", patterns))
            {
                savedInvoice.getClearinghouse().setRefParticipant(invoice.getClearinghouse().getRefParticipant());
            }
        }
    }

    /**
     * Check if a property name is matching to any of the patterns
     *
     * @param propertyName Property name to check
     * @param patterns     pattern list (or null)
     * @return true, if at least one pattern fits
     */
    private static boolean matchesAny(@Nonnull final String propertyName,
                                      @Nullable final Collection<Pattern> patterns)
    {
        // Patterns must match the whole name, so dueOn does not match a pattern for due; null
        // patterns never match.
        if (patterns != null)
        {
            // check updated properties (if any), if update is valid
            for (final Pattern pattern : patterns)
            {
                if (pattern.matcher(propertyName).matches())
                {
                    return true;
                }
            }
        }

        return false;
    }

    /** Check if the invoice receipt already exists (to update) and return the encrypted object.
     *
     * @param invoiceReceipt            The active invoice receipt
     * @param existingInvoiceReceipts   List of existing invoice receipts
     * @return the existing InvoiceReceiptEncrypted on match otherwise null
     */
    private InvoiceReceiptEncrypted findExistingReceipt(InvoiceReceipt invoiceReceipt,
                                                        List<InvoiceReceiptEncrypted> existingInvoiceReceipts)
    {
        // Linear search over the stored receipts; submission part id, receipt id and submission id
        // must all be equal.
        for (InvoiceReceiptEncrypted existingInvoiceReceipt : existingInvoiceReceipts)
        {
            if (existingInvoiceReceipt.getSubmissionPartId().equals(invoiceReceipt.getSubmissionPartId())
                && existingInvoiceReceipt.getReceiptId().equals(invoiceReceipt.getReceiptId())
                && existingInvoiceReceipt.getSubmissionId().equals(invoiceReceipt.getSubmissionId()))
            {
                return existingInvoiceReceipt;
            }
        }
        return null;
    }

    private byte[] toRawData(Right right)
    {
        // Builds the signed string owner|issuer|recipient|invoiceId|Base64 key|validFrom millis|
        // followed by validUntil millis when set. Without an end date the string ends in the
        // separator, and null ids appear as the text null, as StringBuilder writes them. Field
        // order and separators are part of the signed format.
        StringBuilder data = new StringBuilder();
        data.append(right.getOwnerId()).append('|');
        data.append(right.getIssuerId()).append('|');
        data.append(right.getRecipientId()).append('|');
        data.append(right.getInvoiceId()).append('|');
        data.append(EncodingTools.encodeBase64String(right.getEncryptedInvoiceKey())).append('|');
        data.append(right.getValidFrom().getMillis()).append('|');
        if (right.getValidUntil() != null)
        {
            data.append(right.getValidUntil().getMillis());
        }
        return data.toString().getBytes(Charset.forName("UTF-8"));
    }

    private byte[] toRawData(AccessRight right)
    {
        // Same layout as the Right variant, with the object id in place of the invoice id and the
        // wrapped encryption key; validFrom must be set.
        final StringBuilder data = new StringBuilder();
        data.append(right.getOwnerId()).append('|');
        data.append(right.getIssuerId()).append('|');
        data.append(right.getRecipientId()).append('|');
        data.append(right.getObjectId()).append('|');
        data.append(EncodingTools.encodeBase64String(right.getEncryptionKey())).append('|');
        data.append(right.getValidFrom().getMillis()).append('|');
        if (right.getValidUntil() != null)
        {
            data.append(right.getValidUntil().getMillis());
        }
        return data.toString().getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Fix existing invoice keys on the server
     *
     * @param ownerId owner id
     * @param since   since when the created invoices needs to be fixed
     */
    @Override
    public void renewInvoiceOwnerKeys(String ownerId, DateTime since)
    {
        // Loads the owner's invoices from since onward through the normal filter read, which
        // already runs the conditional repair, and then forces the repair for all of them.
        final InvoiceFilter filter = new InvoiceFilter();
        filter.setOwnerIds(Collections.singletonList(ownerId));
        filter.setFrom(since);
        List<Invoice> invoices = findInvoicesByFilter(filter, null);
        fixInvoiceOwnerKeys(invoices, true);
    }

    /**
     * Changes the owner of an existing invoice on the server.
     *
     * @param invoiceId  the invoice ID
     * @param newOwnerId the new owner ID;
     */
    @Override
    public void changeInvoiceOwner(@Nonnull final String invoiceId, @Nonnull final String newOwnerId)
    {
        // Moves an invoice to a new owner by re-wrapping its key for that participant. The Invoice
        // built here holds only id, new owner and key, which is all prepareRight reads.
        final Collection<InvoiceEncrypted> foundInvoices = invoiceService.findInvoiceByIds(Collections.singleton(invoiceId));
        if (foundInvoices.isEmpty())
        {
            throw new BadArgumentException(String.format("No invoice with id %s found.", invoiceId));
        }

        final InvoiceEncrypted invoiceEncrypted = foundInvoices.iterator().next();

        final Invoice invoice = new Invoice();
        invoice.setId(invoiceEncrypted.getId());
        invoice.setOwnerId(newOwnerId);
        invoice.setEncryptionKey(invoiceKeyHandler.decryptKey(invoiceEncrypted));

        final Participant other = shell.getParticipantService().getParticipant(newOwnerId);
        invoiceEncrypted.setOwnerId(newOwnerId);
        invoiceKeyHandler.encryptKey(invoiceEncrypted, invoice.getEncryptionKey(), other);

        // The payload is cleared so only the owner and key changes are sent.
        invoiceEncrypted.setPayload(null);

        // Submissions from the invoice's creation time on are searched for one that contains it;
        // its recipient keeps access through a new right, which may be null.
        final SubmissionFilter filter = new SubmissionFilter();
        filter.setStartDate(invoiceEncrypted.getCreatedOn());
        final Collection<Submission> submissions = getSubmissionsByFilter(filter);
        final Right institutionRight = grantRightToRecipient(invoiceId, invoice, submissions);

        // the new owner has to retain access for the selected institution (which was decided by me, the old owner)

        final InvoiceCreatedReceipt invoiceCreatedReceipt =
            invoiceService.changeInvoiceOwner(invoiceEncrypted, institutionRight);

        // Without take rights the ownership change is complete.
        if (invoiceCreatedReceipt.getTakeRights() == null || invoiceCreatedReceipt.getTakeRights().isEmpty())
        {
            return;
        }

        final Collection<Right> toCreate = new LinkedList<>();
        for (AccessControlRight takeRight : invoiceCreatedReceipt.getTakeRights())
        {
            final Participant participant = shell.getParticipantService().getParticipant(takeRight.getRecipientId());
            try
            {
                // Each take-right recipient gets a right on the re-owned invoice, signed with the
                // login credentials and valid from now.
                toCreate.add(prepareRight(participant, invoice, DateTime.now(), null));
            }
            catch (GeneralSecurityException e)
            {
                throw new BadStateException("Could not prepare right for " + participant.getId()
                                            + " on the updated invoice.");
            }
        }

        rightService.addRights(toCreate);
    }

    /**
     * Restore one or more recipient access rights for one or more invoices. The calling Life account
     * must also be the owner of the provided rights.
     *
     * @param rights A list of Right objects to restore.
     */
    @Override
    public void restoreRecipientRights(final Collection<Right> rights)
    {
        // Re-signs the given rights: each right whose invoice can be loaded gets the invoice key
        // wrapped for its recipient, the current credential id and a new signature, while rights
        // whose invoice is not loaded are sent unchanged.
        try
        {
            // not logged in or bad credentials => missing information
            final ECPrivateKey credentialKey = shell.getLoginState().getCredentialKey();
            final String signatureCredentials = shell.getLoginState().getCredentialId();
            if (credentialKey == null || signatureCredentials == null || signatureCredentials.isEmpty())
            {
                throw new BadStateException("Bad credentials");
            }

            // Retrieve all relevant invoices for the provided rights
            final Set<String> invoiceIds = new HashSet<>();
            for (Right r : rights)
            {
                invoiceIds.add(r.getInvoiceId());
            }
            // Invoices are loaded through the shell's invoice service, so only decryptable ones
            // are found.
            Collection<Invoice> invoices = shell.getInvoiceService().findInvoicesByIds(invoiceIds);
            Map<String, Invoice> invoiceById = new HashMap<>();
            for (Invoice invoice : invoices)
            {
                invoiceById.put(invoice.getId(), invoice);
            }

            // Prepare the creation of all rights: set a correct signature and encrypted key using the
            // decryption key of the invoice.
            for (Right right : rights)
            {
                // Recipients are looked up one by one, including for rights skipped below.
                Participant recipient = shell.getParticipantService().getParticipant(right.getRecipientId());
                Invoice invoice = invoiceById.get(right.getInvoiceId());
                if (invoice != null)
                {
                    right.setSignatureCredentials(signatureCredentials);
                    right.setEncryptedInvoiceKey(
                        KeyHandler.encryptForParticipant(recipient, invoice.getEncryptionKey()));
                    final String algorithm = credentialKey.getAlgorithm();
                    final byte[] message = toRawData(right);
                    final byte[] signature = crypt.sign(algorithm, credentialKey, message);
                    right.setSignature(signature);
                }
            }

            // Actually restore the rights
            rightService.addRights(rights);
        }
        catch (GeneralSecurityException ex)
        {
            throw new BadStateException("Failed to reconstruct invoice rights");
        }
    }

    /**
     * Get the right which is granting insurer access
     *
     * @param invoiceId   for which invoice the grant should be searched for
     * @param invoice     from which invoice the rights should be created for the other recipient
     * @param submissions which submissions may contain the invoice
     * @return the access right
     */
    @Nullable
    private Right grantRightToRecipient(@Nonnull String invoiceId,
                                        final Invoice invoice,
                                        @Nonnull Collection<Submission> submissions)
    {
        // The first submission listing the invoice decides the institution; submissions without an
        // invoice list are skipped, and null is returned when none matches.
        for (Submission submission : submissions)
        {
            if (submission.getInvoices() == null)
            {
                continue;
            }

            for (Invoice subInvoice : submission.getInvoices())
            {
                if (invoiceId.equals(subInvoice.getId()))
                {
                    final Participant institution = shell.getParticipantService().getParticipant(submission.getRecipient());
                    try
                    {
                        return prepareRight(institution, invoice, DateTime.now(), null);
                    }
                    catch (GeneralSecurityException e)
                    {
                        throw new BadStateException(
                            "Could not prepare right for insurance on the updated invoice.");
                    }
                }
            }
        }
        return null;
    }

    /**
     * Discard multiple entries of InsuredPersonData of the current user.
     *
     * @param insuredPersonId of the insured person to delete
     */
    @Override
    public void discardInsuredPerson(@Nonnull String insuredPersonId)
    {
        insuredPersonService.discardInsuredPerson(insuredPersonId);
    }

    /**
     * Archive multiple invoices
     *
     * @param invoiceIds - list of IDs of the invoices to be archived
     */
    @Override
    public void setInvoiceArchived(@Nonnull final Collection<String> invoiceIds, final boolean archived)
    {
        invoiceService.setInvoiceArchived(invoiceIds, archived);
    }

    /**
     * Archive multiple accounting statements
     *
     * @param accountingStatementIds list of IDs of the accounting statements to be archived
     * @param archived               boolean
     */
    @Override
    public void setAccountingStatementArchived(@Nonnull final Collection<String> accountingStatementIds, final boolean archived)
    {
        invoiceService.setAccountingStatementArchived(accountingStatementIds, archived);
    }

    private void fixInvoiceOwnerKeys(@Nullable final Collection<Invoice> invoices)
    {
        fixInvoiceOwnerKeys(invoices, false);
    }

    /**
     * For patient users, re-wraps the invoice key for the owner of every invoice another
     * participant created, either for all such invoices in fixAll mode or for those modified
     * before the configured cutoff. Owners that cannot be loaded and keys that cannot be wrapped
     * are skipped, and the map of invoice id to wrapped key is sent even when empty.
     */
    private void fixInvoiceOwnerKeys(@Nullable final Collection<Invoice> invoices, boolean fixAll)
    {
        if (invoices == null || invoices.isEmpty())
        {
            return;
        }

        // Without a configured cutoff the automatic repair does nothing; fixAll bypasses that
        // gate.
        if (getOwnerKeysFixedVersionTimestamp() != null || fixAll)
        {
            if (shell.getLoginState().getUserType().equals(UserType.PATIENT))
            {
                final Map<String, byte[]> invoiceOwnerKeys = new HashMap<>();
                for (Invoice invoice : invoices)
                {
                    if (!invoice.getOwnerId().equals(invoice.getCreatorId()))
                    {
                        if (invoice.getModifiedOn().isBefore(getOwnerKeysFixedVersionTimestamp()) || fixAll)
                        {
                            Participant owner = null;
                            try
                            {
                                owner = shell.getParticipantService().getParticipant(invoice.getOwnerId());
                            }
                            catch (Exception ignored)
                            {
                                // ignored
                            }
                            if (owner != null)
                            {
                                try
                                {
                                    invoiceOwnerKeys
                                        .put(invoice.getId(),
                                             KeyHandler.encryptForParticipant(owner, invoice.getEncryptionKey()));
                                }
                                catch (GeneralSecurityException ignored)
                                {
                                    // ignored
                                }
                            }
                        }
                    }
                }
                invoiceService.updateInvoiceOwnerKeys(invoiceOwnerKeys);
            }
        }
    }

    /**
     * Reads the cutoff once per instance from the app property and parses it in
     * yyyy-MM-dd'T'HH:mm:ss form. A missing or empty property leaves null, while a malformed one
     * throws on every call because the flag is set only after parsing succeeds.
     */
    private DateTime getOwnerKeysFixedVersionTimestamp()
    {
        if (!fixOwnerKeysTimestampInitialized)
        {
            String property = shell.getBackendProxyFactory().createProxy("AppStore", AppService.class)
                                   .findAppProperty(FIX_INVOICE_OWNER_KEYS_BEFORE, shell.getAppId(), null, null);
            if (property != null && !property.isEmpty())
            {
                ownerKeysFixedVersionTimestamp = ISODateTimeFormat.dateHourMinuteSecond().parseDateTime(property);
            }
            fixOwnerKeysTimestampInitialized = true;
        }
        return ownerKeysFixedVersionTimestamp;
    }

    /**
     * Update the status and aid agency status of an invoice
     *
     * @param invoiceId   which invoice should be updated
     * @param status      which status is assigned for the invoice
     * @param aidStatus which aidStatus is assigned for the invoice
     */
    @Override
    public void updateInvoiceStatus(@Nonnull String invoiceId,
                                    @Nullable InvoiceStatus status, @Nullable InvoiceStatus aidStatus)
    {
        invoiceService.updateInvoiceStatus(invoiceId, status, aidStatus);
    }

    /**
     * Update an invoice's status and aidAgencyStatus.
     *
     * @param invoice an Invoice object with values to update for the field "status" and/or "aidAgencyStatus"
     */
    @Override
    public void updateInvoiceAttributes(@Nonnull Invoice invoice)
    {
        // Encrypts the given invoice for its owner and passes the wrapper to the attributes
        // endpoint.
        final Participant participant = shell.getParticipantService().getParticipant(invoice.getOwnerId());
        final InvoiceEncrypted invoiceEncrypted = new InvoiceEncrypted();
        payloadDecryptor.encryptPayload(participant, invoice, invoiceEncrypted, invoiceKeyHandler);
        invoiceService.updateInvoiceAttributes(invoiceEncrypted);
    }

    /**
     * Request the activation code letter to be sent to the insured person address.
     *
     * @param policyNumber    The policy number of the insured person.
     * @param givenName       The given name of the insured person.
     * @param familyName      The family name of the insured person.
     * @param dateOfBirth     The date of birth of the insured person.
     * @param insuranceCgmUid The insurance provider's cgm identifier.
     */
    @Override
    public boolean requestActivationCodeLetter(@Nonnull String policyNumber, @Nonnull String givenName,
                                               @Nonnull String familyName, @Nonnull LocalDate dateOfBirth,
                                               @Nonnull String insuranceCgmUid)
    {
        // Values are checked in order and the first missing one is reported alone.
        if (StringUtils.isEmpty(policyNumber))
        {
            throw new BadArgumentException("Missing policyNumber");
        }
        if (StringUtils.isEmpty(givenName))
        {
            throw new BadArgumentException("Missing givenName");
        }
        if (StringUtils.isEmpty(familyName))
        {
            throw new BadArgumentException("Missing familyName");
        }
        if (dateOfBirth == null)
        {
            throw new BadArgumentException("Missing dateOfBirth");
        }
        if (StringUtils.isEmpty(insuranceCgmUid))
        {
            throw new BadArgumentException("Missing insuranceCgmUid");
        }

        return insuredPersonService.requestActivationCodeLetter(policyNumber, givenName, familyName, dateOfBirth,
                                                                insuranceCgmUid);
    }

    /**
     * Check if identification data for the current user is present at the insurance.
     *
     * @param policyNumber for search
     * @param givenName for search
     * @param familyName for search
     * @param dateOfBirth for search
     * @param insuranceCgmUid for search
     * @return IdentificationDataStatus
     */
    @Nonnull
    @Override
    public IdentificationDataStatus checkIdentificationDataPresent(@Nonnull final String policyNumber,
                                                                   @Nonnull final String givenName,
                                                                   @Nonnull final String familyName,
                                                                   @Nonnull final LocalDate dateOfBirth,
                                                                   @Nullable final String insuranceCgmUid)
    {
        return insuredPersonService.checkIdentificationDataPresent(policyNumber,
                                                                   givenName,
                                                                   familyName,
                                                                   dateOfBirth,
                                                                   insuranceCgmUid);
    }

    /**
     * Identify the current user at the specified institution based on activation code.
     *
     * @return IdentificationResult containing the person's CGM UID
     */
    @Nonnull
    @Override
    public IdentificationResult identifyByInstitution(@Nonnull final String policyNumber,
                                                      @Nonnull final String givenName,
                                                      @Nonnull final String familyName,
                                                      @Nonnull final LocalDate dateOfBirth,
                                                      @Nonnull final String activationKey,
                                                      @Nullable final String organizationCgmUid)
    {
        return insuredPersonService.identifyByOrganisation(policyNumber,
                                                           givenName,
                                                           familyName,
                                                           dateOfBirth,
                                                           activationKey,
                                                           organizationCgmUid);
    }

    /**
     * Deregister a user from an insurance company.
     *
     * @param insuranceCgmUid The patient's CGM UIDs of the insurance to leave
     * @return true if succeeded
     */
    @Nonnull
    @Override
    public Boolean deregisterInsuredPerson(@Nonnull final String insuranceCgmUid)
    {
        // javax.annotation.Nonnull is not enforced at run time, so the id is checked here.
        if (insuranceCgmUid == null || insuranceCgmUid.isEmpty())
        {
            throw new BadArgumentException("insuranceCgmUid must be set");
        }
        return insuredPersonService.deregisterInsuredPerson(insuranceCgmUid);
    }

    /**
     * Register a user for an insurance (request insurance policy).
     *
     * @param insuranceNumber The user's insurance number (PolicyNumber)
     * @param dateOfBirth     The user's date of birth
     * @param insuranceCgmUid The patient's CGM UIDs of the insurance to join
     * @return true if succeeded
     */
    @Nonnull
    @Override
    public Boolean registerUserForInsurance(@Nonnull final String insuranceNumber,
                                            @Nonnull final LocalDate dateOfBirth,
                                            @Nonnull final String insuranceCgmUid)
    {
        if (insuranceNumber == null || insuranceNumber.isEmpty())
        {
            throw new BadArgumentException("insuranceNumber must be set");
        }
        if (dateOfBirth == null)
        {
            throw new BadArgumentException("dateOfBirth must be set");
        }
        if (insuranceCgmUid == null || insuranceCgmUid.isEmpty())
        {
            throw new BadArgumentException("insuranceCgmUid must be set");
        }

        return insuredPersonService.registerUserForInsurance(insuranceNumber, dateOfBirth, insuranceCgmUid);
    }

    /**
     * Efficiently lookup person identification hashes for a person including second person relationship
     *
     * @param policyHolder Policy holder person object
     * @param insuredPerson Insured person
     * @return details identification hashes
     */
    @Override
    public String getPersonIdentHash(@Nonnull final Person policyHolder,
                                     @Nullable final Person insuredPerson)
    {
        // The policy holder must have address, names and date of birth; the insured person is
        // optional and passed on unchecked.
        if (policyHolder == null)
        {
            throw new BadArgumentException("Policy holder cannot be empty");
        }

        if ((policyHolder.getAddress() == null)
            || (policyHolder.getFamilyName() == null)
            || (policyHolder.getGivenName() == null)
            || (policyHolder.getDateOfBirth() == null))
        {
            throw new BadArgumentException("Invalid policy holder data");
        }

        return insuredPersonService.getPersonIdentHash(policyHolder, insuredPerson);
    }

    @Override
    public String getServiceName()
    {
        return "LegacyInvoiceService";
    }

    @Override
    public boolean checkUpgradeAllowed(@Nonnull final String patientCgmUid, @Nonnull final String insuranceCgmUid)
    {
        // Both ids must be non-empty before the backend is asked.
        LifePreconditions.checkNotNullOrEmpty(patientCgmUid, "Missing patientCgmUid");
        LifePreconditions.checkNotNullOrEmpty(insuranceCgmUid, "Missing insuranceCgmUid");

        return insuredPersonService.checkUpgradeAllowed(patientCgmUid, insuranceCgmUid);
    }

    @Override
    public void generateSecretKeysForDalimedClearingHouse()
    {
        // Runs only when the login state returns a value from getPrivateRC(); then, if the
        // clearing house is found, the key pair is created subject to the access-control check,
        // unlike the unchecked creation in addAccessControlRight.
        if (shell.getLoginState().getPrivateRC() != null)
        {
            String dalimedCgmUid = "";
            final ClearingHouse dalimedClearingHouse =
                clearingHouseService.findByOrganizationIdentification("DTL", "DALiMED");
            if (dalimedClearingHouse != null)
            {
                dalimedCgmUid = dalimedClearingHouse.getCgmUid();
                generateAndStoreDalimedSecretKeys(dalimedCgmUid, true);
            }
        }
    }

    /**
     * Get the list of Ident hashes and their public keys.
     *
     * @param startFrom The date we need to start the data return.
     * @param markerInfo The marker info.
     * @param version The current read version.
     * @return an object with a list of IdentHashPublicKeys and a boolean
     * to indicate if the list is truncated
     */
    @Override
    public IdentHashPublicKeyData getIdentHashPublicKeyList(DateTime startFrom, MarkerInfo markerInfo, String version)
    {
        // Pages through two sources in order, driven by the markers in markerInfo, which is
        // updated in place and returned. First come ident hash changes since startFrom: DENIED
        // ones become entries without a key, and a truncated page returns at once with the next
        // ident-hash marker, leaving the secret marker untouched. Once that source is exhausted
        // its marker is cleared and public-key secrets are read, each mapped to its owner's ident
        // hashes as GRANTED entries. Callers repeat with the returned markers while truncated is
        // true.
        final IdentHashPublicKeyData identHashPublicKeyData = new IdentHashPublicKeyData();
        final List<IdentHashPublicKey> identHashPublicKeyList = new ArrayList<>();

        if(markerInfo.getIndentHashMarker() != null)
        {
            final IdentHashesDeltaResult identHashesDeltaResult =
                accessControlService.getIdentHashesDeltaByVersion(startFrom, markerInfo.getIndentHashMarker(), version);

            // Only DENIED changes are reported from this source; other change types are skipped.
            for (final IdentHashChange identHashChange : identHashesDeltaResult.getIdentHashChanges())
            {
                if (identHashChange.getChangeType().equals(IdentHashChangeType.DENIED))
                {
                    final IdentHashPublicKey identHashPublicKey = new IdentHashPublicKey();
                    identHashPublicKey.setIdentHash(identHashChange.getIdentHash());
                    identHashPublicKey.setPublicKey(null);
                    identHashPublicKey.setIdentHashChangeType(IdentHashChangeType.DENIED);
                    identHashPublicKeyList.add(identHashPublicKey);
                }
            }

            if (identHashesDeltaResult.isTruncated())
            {
                markerInfo.setIndentHashMarker(identHashesDeltaResult.getNextMarker());
                identHashPublicKeyData.setTruncated(identHashesDeltaResult.isTruncated());
                identHashPublicKeyData.setMarkerInfo(markerInfo);
                identHashPublicKeyData.setIdentHashPublicKeyList(identHashPublicKeyList);
                return identHashPublicKeyData;
            }
            else
            {
                identHashPublicKeyData.setTruncated(identHashesDeltaResult.isTruncated());
                markerInfo.setIndentHashMarker(null);
            }
        }

        // Without a secrets marker, this fresh SecretData decides the truncation flag and marker
        // set below.
        SecretData secretData = new SecretData();

        if(markerInfo.getSecretKeysMarker() != null)
        {
            secretData = participantSecretService.findParticipantSecretByTypeAndStartDate(
                "DalimedPublicKeyForDalimed", startFrom, markerInfo.getSecretKeysMarker());

            // Owners are gathered into a set so their ident hashes are fetched in one call.
            final Set<String> ownerSet = new HashSet<>();
            for (final Secret secret : secretData.getSecretList())
            {
                ownerSet.add(secret.getOwner());
            }

            if (!ownerSet.isEmpty())
            {
                final List<IdentHashCgmUidPair> identHashCgmUidPairs =
                    accessControlService.getIdentHashByCgmUids(ownerSet, version);

                for (final Secret secret : secretData.getSecretList())
                {
                    final IdentHashPublicKey identHashPublicKey = new IdentHashPublicKey();
                    identHashPublicKey.setPublicKey(secret.getValue());

                    for (final IdentHashCgmUidPair identHashCgmUidPair : identHashCgmUidPairs)
                    {
                        // A secret whose owner has no ident hash adds no entry.
                        if (secret.getOwner().equals(identHashCgmUidPair.getCgmUid()))
                        {
                            identHashPublicKey.setIdentHash(identHashCgmUidPair.getIdentHash());
                            identHashPublicKey.setIdentHashChangeType(IdentHashChangeType.GRANTED);
                            identHashPublicKeyList.add(identHashPublicKey);
                        }
                    }
                }
            }
        }

        // The truncation flag from the secrets page replaces the one set in the ident-hash phase.
        if (secretData.isTruncated())
        {
            identHashPublicKeyData.setTruncated(secretData.isTruncated());
            markerInfo.setSecretKeysMarker(secretData.getNextMarker());
        }
        else
        {
            identHashPublicKeyData.setTruncated(secretData.isTruncated());
            markerInfo.setSecretKeysMarker(null);
        }

        identHashPublicKeyData.setIdentHashPublicKeyList(identHashPublicKeyList);
        identHashPublicKeyData.setMarkerInfo(markerInfo);
        return identHashPublicKeyData;
    }
}
