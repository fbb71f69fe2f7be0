/*
 * Holds a patient's questionnaire at an institution as a mutable bean. The patient uid,
 * definition, filled documents and attachments are marked @Encrypted. The id, institutionId,
 * status, featureType and encryptionKey are plain fields. Accessors store and return lists by
 * reference, with no copying or checks.
 */
package com.jalmenex.life.client.data.questionnaire;

import com.jalmenex.life.client.data.AttachmentFile;
import com.jalmenex.life.client.data.Encryptable;
import com.jalmenex.life.client.util.Encrypted;
import com.jalmenex.life.questionnaire.dto.QuestionnaireDefinition;
import com.jalmenex.life.questionnaire.dto.QuestionnaireDocument;
import com.jalmenex.life.questionnaire.dto.QuestionnaireStatus;
import java.util.List;

/** A decrypted questionnaire of a patient at an institution. */
public class Questionnaire implements Encryptable {
    private String id;
    @Encrypted
    private String patientUid;
    private String institutionId;
    /**
     * QuestionnaireStatus is imported from the questionnaire DTO package; no default is set, so
     * status is null until set.
     */
    private QuestionnaireStatus status;
    /**
     * A free String, not an enum, so any value, including null or empty, is accepted.
     */
    private String featureType;
    @Encrypted
    private QuestionnaireDefinition questionnaireDefinition;
    /**
     * Lists of DTO documents and of AttachmentFile objects. Either may be null or empty on its
     * own, and the getters return the stored lists themselves.
     */
    @Encrypted
    private List<QuestionnaireDocument> questionnaireDocuments;
    @Encrypted
    private List<AttachmentFile> attachments;
    private byte[] encryptionKey;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPatientUid() {
        return patientUid;
    }

    public void setPatientUid(String patientUid) {
        this.patientUid = patientUid;
    }

    public String getInstitutionId() {
        return institutionId;
    }

    public void setInstitutionId(String institutionId) {
        this.institutionId = institutionId;
    }

    public QuestionnaireStatus getStatus() {
        return status;
    }

    public void setStatus(QuestionnaireStatus status) {
        this.status = status;
    }

    public String getFeatureType() {
        return featureType;
    }

    public void setFeatureType(String featureType) {
        this.featureType = featureType;
    }

    public QuestionnaireDefinition getQuestionnaireDefinition() {
        return questionnaireDefinition;
    }

    public void setQuestionnaireDefinition(QuestionnaireDefinition questionnaireDefinition) {
        this.questionnaireDefinition = questionnaireDefinition;
    }

    public List<QuestionnaireDocument> getQuestionnaireDocuments() {
        return questionnaireDocuments;
    }

    public void setQuestionnaireDocuments(List<QuestionnaireDocument> questionnaireDocuments) {
        this.questionnaireDocuments = questionnaireDocuments;
    }

    public List<AttachmentFile> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<AttachmentFile> attachments) {
        this.attachments = attachments;
    }

    public byte[] getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(byte[] encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

}
