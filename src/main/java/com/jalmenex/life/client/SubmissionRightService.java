/*
 * Declares how submission rights are created, checked, listed and removed for an owner or a
 * delegatee, with each right tied to a SubmissionType.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.data.submission.SubmissionRight;
import com.jalmenex.life.client.data.submission.SubmissionType;
import com.jalmenex.life.core.LifeService;
import org.joda.time.DateTime;
import java.security.GeneralSecurityException;
import java.util.List;

public interface SubmissionRightService extends LifeService {
    /**
     * Returns a String for the created right and declares GeneralSecurityException, the only
     * checked exception in this contract.
     */
    String createSubmissionRight(String delegatee, String recipient, DateTime validFrom, DateTime validUntil, SubmissionType submissionType) throws GeneralSecurityException;
    void removeSubmissionRight(String delegationId);
    boolean hasRight(String owner, SubmissionType submissionType);
    List<SubmissionRight> getRights(String owner, SubmissionType submissionType);
    void removeSubmissionRightForDelegatee(String delegatee, SubmissionType submissionType);
}
