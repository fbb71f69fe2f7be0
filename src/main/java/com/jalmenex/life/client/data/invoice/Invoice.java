/*
 * Holds one invoice on the client side. Identity, ownership, timestamps, version, status, and
 * state flags such as archived, viewed and cancelled are plain fields. Amounts, dates, the invoice
 * number, the parties, documents, notification ids and the direct-payment flag are @Encrypted, and
 * privateData is the one field whose annotation names a target. Each accessor only stores or
 * returns the reference it is given, with no validation, defaults or copies, so lists, collections
 * and the key array are shared with callers.
 */
package com.jalmenex.life.client.data.invoice;

import com.jalmenex.life.client.data.Encryptable;
import com.jalmenex.life.client.util.Encrypted;
import com.jalmenex.life.mdm.core.Author;
import com.jalmenex.life.mdm.core.UnitValue;
import java.util.Collection;
import java.util.List;
import org.joda.time.DateTime;

/** A decrypted invoice. Plain properties mirror the invoice DTO; @Encrypted ones travel in its payload, the private data in its own field. */
public class Invoice implements Encryptable {
    private String id;
    /**
     * externalId is held beside id, and this class sets no link between the two.
     */
    private String externalId;
    private String ownerId;
    private String creatorId;
    private DateTime createdOn;
    /**
     * createdOn and modifiedOn are set independently, and nothing here keeps modifiedOn at or
     * after createdOn.
     */
    private DateTime modifiedOn;
    /**
     * Boxed, so it may be null. Nothing here increments it when other fields change.
     */
    private Integer objVersion;
    /**
     * Boxed Boolean like the other flags, so null is possible, and unboxing a null value into a
     * boolean throws NullPointerException.
     */
    private Boolean archived;
    private Boolean structuredData;
    /**
     * Stored as a String rather than a number, so any ordering or range check on it is textual
     * unless the caller parses it.
     */
    private String yearOfInvoice;
    /**
     * A free String. No transition rule ties it to statusTransitions here.
     */
    private String status;
    private Boolean viewed;
    private Boolean cancelled;
    /**
     * Unlike viewed and cancelled just above, this flag is annotated, so it goes with the
     * encrypted fields even though it is a Boolean.
     */
    @Encrypted
    private Boolean directPaymentRequested;
    /**
     * Kept plain, next to status. The list is stored as given, and its order is the caller's.
     */
    private List<String> statusTransitions;
    @Encrypted
    private String documentType;
    @Encrypted
    private DateTime invoiceEffectiveTime;
    @Encrypted
    private String invoiceNumber;
    @Encrypted
    private UnitValue invoiceAmount;
    @Encrypted
    private DateTime inPatientStayStart;
    /**
     * No check keeps inPatientStayEnd at or after inPatientStayStart, and either may be null on
     * its own.
     */
    @Encrypted
    private DateTime inPatientStayEnd;
    @Encrypted
    private String irmIdentifier;
    /**
     * Not annotated, so it stays with the plain fields even though its neighbours are encrypted.
     */
    private String aidAgencyStatus;
    @Encrypted
    private DateTime dueOn;
    /**
     * Declared as a Collection, not a List, so callers can rely on neither order nor index access.
     */
    @Encrypted
    private Collection<String> notificationIds;
    @Encrypted
    private Author healthCareProvider;
    /**
     * healthCareProvider and clearinghouse share the Author type. Swapping the two setters still
     * compiles, so the caller must keep them apart.
     */
    @Encrypted
    private Author clearinghouse;
    @Encrypted
    private InvoiceDocument invoiceDocument;
    @Encrypted
    private InvoiceDocument invoiceRequestMessage;
    /**
     * Holds documents beyond invoiceDocument and invoiceRequestMessage, which are single
     * InvoiceDocument fields.
     */
    @Encrypted
    private List<InvoiceDocument> additionalDocuments;
    @Encrypted("privateDataEncrypted")
    private PrivateInvoiceData privateData;
    /**
     * getEncryptionKey returns this same array, so writing into the returned bytes changes the key
     * of this invoice.
     */
    private byte[] encryptionKey;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public DateTime getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(DateTime createdOn) {
        this.createdOn = createdOn;
    }

    public DateTime getModifiedOn() {
        return modifiedOn;
    }

    public void setModifiedOn(DateTime modifiedOn) {
        this.modifiedOn = modifiedOn;
    }

    public Integer getObjVersion() {
        return objVersion;
    }

    public void setObjVersion(Integer objVersion) {
        this.objVersion = objVersion;
    }

    public Boolean getArchived() {
        return archived;
    }

    public void setArchived(Boolean archived) {
        this.archived = archived;
    }

    public Boolean getStructuredData() {
        return structuredData;
    }

    public void setStructuredData(Boolean structuredData) {
        this.structuredData = structuredData;
    }

    public String getYearOfInvoice() {
        return yearOfInvoice;
    }

    public void setYearOfInvoice(String yearOfInvoice) {
        this.yearOfInvoice = yearOfInvoice;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Boolean getViewed() {
        return viewed;
    }

    public void setViewed(Boolean viewed) {
        this.viewed = viewed;
    }

    public Boolean getCancelled() {
        return cancelled;
    }

    public void setCancelled(Boolean cancelled) {
        this.cancelled = cancelled;
    }

    public Boolean getDirectPaymentRequested() {
        return directPaymentRequested;
    }

    public void setDirectPaymentRequested(Boolean directPaymentRequested) {
        this.directPaymentRequested = directPaymentRequested;
    }

    public List<String> getStatusTransitions() {
        return statusTransitions;
    }

    public void setStatusTransitions(List<String> statusTransitions) {
        this.statusTransitions = statusTransitions;
    }

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    public DateTime getInvoiceEffectiveTime() {
        return invoiceEffectiveTime;
    }

    public void setInvoiceEffectiveTime(DateTime invoiceEffectiveTime) {
        this.invoiceEffectiveTime = invoiceEffectiveTime;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public UnitValue getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(UnitValue invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public DateTime getInPatientStayStart() {
        return inPatientStayStart;
    }

    public void setInPatientStayStart(DateTime inPatientStayStart) {
        this.inPatientStayStart = inPatientStayStart;
    }

    public DateTime getInPatientStayEnd() {
        return inPatientStayEnd;
    }

    public void setInPatientStayEnd(DateTime inPatientStayEnd) {
        this.inPatientStayEnd = inPatientStayEnd;
    }

    public String getIrmIdentifier() {
        return irmIdentifier;
    }

    public void setIrmIdentifier(String irmIdentifier) {
        this.irmIdentifier = irmIdentifier;
    }

    public String getAidAgencyStatus() {
        return aidAgencyStatus;
    }

    public void setAidAgencyStatus(String aidAgencyStatus) {
        this.aidAgencyStatus = aidAgencyStatus;
    }

    public DateTime getDueOn() {
        return dueOn;
    }

    public void setDueOn(DateTime dueOn) {
        this.dueOn = dueOn;
    }

    public Collection<String> getNotificationIds() {
        return notificationIds;
    }

    public void setNotificationIds(Collection<String> notificationIds) {
        this.notificationIds = notificationIds;
    }

    public Author getHealthCareProvider() {
        return healthCareProvider;
    }

    public void setHealthCareProvider(Author healthCareProvider) {
        this.healthCareProvider = healthCareProvider;
    }

    public Author getClearinghouse() {
        return clearinghouse;
    }

    public void setClearinghouse(Author clearinghouse) {
        this.clearinghouse = clearinghouse;
    }

    public InvoiceDocument getInvoiceDocument() {
        return invoiceDocument;
    }

    public void setInvoiceDocument(InvoiceDocument invoiceDocument) {
        this.invoiceDocument = invoiceDocument;
    }

    public InvoiceDocument getInvoiceRequestMessage() {
        return invoiceRequestMessage;
    }

    public void setInvoiceRequestMessage(InvoiceDocument invoiceRequestMessage) {
        this.invoiceRequestMessage = invoiceRequestMessage;
    }

    public List<InvoiceDocument> getAdditionalDocuments() {
        return additionalDocuments;
    }

    public void setAdditionalDocuments(List<InvoiceDocument> additionalDocuments) {
        this.additionalDocuments = additionalDocuments;
    }

    public PrivateInvoiceData getPrivateData() {
        return privateData;
    }

    public void setPrivateData(PrivateInvoiceData privateData) {
        this.privateData = privateData;
    }

    public byte[] getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(byte[] encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

}
