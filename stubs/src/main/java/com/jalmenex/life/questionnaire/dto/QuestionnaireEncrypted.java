// Stand-in for the platform's API: encrypted questionnaire DTO.
package com.jalmenex.life.questionnaire.dto;

import com.jalmenex.life.common.dto.AbstractEncrypted;

public class QuestionnaireEncrypted extends AbstractEncrypted {
    private QuestionnaireStatus status;
    private String featureType;
    private String institutionId;

    public QuestionnaireStatus getStatus() { return status; }
    public void setStatus(QuestionnaireStatus status) { this.status = status; }

    public String getFeatureType() { return featureType; }
    public void setFeatureType(String featureType) { this.featureType = featureType; }

    public String getInstitutionId() { return institutionId; }
    public void setInstitutionId(String institutionId) { this.institutionId = institutionId; }
}
