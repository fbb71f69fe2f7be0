package com.jalmenex.life.client;

import com.jalmenex.life.common.dto.KeyContainer;

/**
 * A key extractor that can also fill the key container of an object reached through a submission.
 */
public interface SubmissionKeyExtractor {
    KeyContainer fillKeyContainerForSubmission(String submissionId, String objectId, Integer version);
}
