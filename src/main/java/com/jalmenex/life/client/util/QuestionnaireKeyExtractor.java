/*
 * Supplies key containers for questionnaire documents by delegating to the questionnaire service,
 * which is fixed at construction; a call without a document ID fails with BadArgumentException
 * instead of reaching the service.
 */
package com.jalmenex.life.client.util;

import com.jalmenex.life.common.dto.KeyContainer;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.questionnaire.api.QuestionnaireService;

import javax.annotation.Nonnull;

public class QuestionnaireKeyExtractor extends KeyExtractor {

    private final QuestionnaireService questionnaireService;

    public QuestionnaireKeyExtractor(@Nonnull QuestionnaireService questionnaireService) {
        this.questionnaireService = questionnaireService;
    }

    @Override
    public KeyContainer fillKeyContainer(@Nonnull String objectType, @Nonnull String objectId, @Nonnull String documentId) {
        // The object type is not used; only the object ID and document ID are passed on to the
        // service.
        if (documentId != null)
            return questionnaireService.fillKeyContainer(objectId, documentId);
        else
            throw new BadArgumentException("The empty document id for questionnaire " + objectId + " is not allowed");
    }
}
