/*
 * Records that a delegatee may submit on an owner's behalf to a recipient, for a submission type,
 * within a validity window, as a mutable bean with no logic.
 */
package com.jalmenex.life.client.data.submission;

import org.joda.time.DateTime;

/** The right of a delegatee to submit on behalf of an owner to a recipient. */
public class SubmissionRight {
    private String owner;
    private String delegatee;
    private String recipient;
    /**
     * Both bounds are Joda DateTimes. Nothing here checks that either is set or that validFrom
     * comes before validUntil.
     */
    private DateTime validFrom;
    private DateTime validUntil;
    /**
     * A plain String, not typed as SubmissionType, so any value is accepted.
     */
    private String submissionType;

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getDelegatee() {
        return delegatee;
    }

    public void setDelegatee(String delegatee) {
        this.delegatee = delegatee;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public DateTime getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(DateTime validFrom) {
        this.validFrom = validFrom;
    }

    public DateTime getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(DateTime validUntil) {
        this.validUntil = validUntil;
    }

    public String getSubmissionType() {
        return submissionType;
    }

    public void setSubmissionType(String submissionType) {
        this.submissionType = submissionType;
    }

}
