/*
 * Holds a recall as a mutable bean: a start date, a RecallDefinition with the interval list and
 * its counting type, and the ids of notifications. The start date, definition and notification ids
 * are marked @Encrypted. The id, institutionId and encryptionKey are plain.
 */
package com.jalmenex.life.client.data.recall;

import com.jalmenex.life.client.data.Encryptable;
import com.jalmenex.life.client.util.Encrypted;
import java.util.List;
import org.joda.time.LocalDate;

/** A decrypted recall: reminders of a patient from a start date on, by a definition of intervals. */
public class Recall implements Encryptable {
    private String id;
    private String institutionId;
    @Encrypted
    private LocalDate startDate;
    /**
     * A nested object, so its interval type and intervals sit under this one marked field;
     * RecallDefinition itself marks nothing.
     */
    @Encrypted
    private RecallDefinition definition;
    /**
     * Null until set; held and returned by reference.
     */
    @Encrypted
    private List<String> notificationIds;
    private byte[] encryptionKey;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getInstitutionId() {
        return institutionId;
    }

    public void setInstitutionId(String institutionId) {
        this.institutionId = institutionId;
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    public void setStartDate(LocalDate startDate) {
        this.startDate = startDate;
    }

    public RecallDefinition getDefinition() {
        return definition;
    }

    public void setDefinition(RecallDefinition definition) {
        this.definition = definition;
    }

    public List<String> getNotificationIds() {
        return notificationIds;
    }

    public void setNotificationIds(List<String> notificationIds) {
        this.notificationIds = notificationIds;
    }

    public byte[] getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(byte[] encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

}
