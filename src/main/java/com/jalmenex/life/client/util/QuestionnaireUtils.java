/*
 * Converts questionnaires between their encrypted transfer form and the client data form, using a
 * PayloadDecryptor for the cryptography and the shell's login state to decide which keys apply.
 * Both directions pick the key handler from the logged-in user type: patients get a patient key
 * handler, and every other type gets an institution key handler. Encryption also chooses the
 * target participant and the pseudonym by user type, so a practice user encrypts for the patient
 * rather than for the questionnaire's institution.
 */
package com.jalmenex.life.client.util;

import com.jalmenex.life.client.Shell;
import com.jalmenex.life.client.data.questionnaire.Questionnaire;
import com.jalmenex.life.common.dto.UserType;
import com.jalmenex.life.participant.api.InstitutionAdminService;
import com.jalmenex.life.pki.dto.Participant;
import com.jalmenex.life.questionnaire.dto.QuestionnaireEncrypted;
import com.jalmenex.life.serviceinformation.api.ServiceInformationService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuestionnaireUtils {

    /**
     * Project name passed to both pseudonym lookups.
     */
    private static final String DSS_PROJECT = "AIS.eServices";

    private static final Logger LOG = LoggerFactory.getLogger(QuestionnaireUtils.class);

    /*-
     * decrypt all questionnaires
     */
    public static List<Questionnaire> decryptQuestionnaires(Collection<QuestionnaireEncrypted> encryptedQuestionnaires,
            PayloadDecryptor payloadDecryptor, Shell shell) {

        // The output keeps input order but can be shorter than the input, because entries that
        // decrypt to null or throw are left out.
        List<Questionnaire> questionnaires = new ArrayList<>(encryptedQuestionnaires.size());
        for (final QuestionnaireEncrypted encrypted : encryptedQuestionnaires) {
            // Any exception for one questionnaire is logged and drops only that entry, so the
            // remaining entries are still decrypted.
            try {
                final Questionnaire questionnaire = payloadDecryptor.decryptPayload(
                        encrypted, null, Questionnaire.class, null, getKeyHandler(shell));
                if (questionnaire == null) {
                    continue;
                }
                // The DTO values are mapped onto the decrypted questionnaire before it is added to
                // the result.
                payloadDecryptor.mapDtoToDco(encrypted, questionnaire);
                questionnaires.add(questionnaire);
            } catch (Exception ex) {
                LOG.warn("Could not decrypt or map questionnaire", ex);
                continue;
            }
        }
        return questionnaires;
    }

    public static QuestionnaireEncrypted encryptQuestionnaire(Questionnaire questionnaire,
            QuestionnaireEncrypted encrypted, final String patientCgmId,
            PayloadDecryptor payloadDecryptor, Shell shell) {

        // For a PRACTICE user the recipient is the patient identified by patientCgmId; for any
        // other user type it is the institution stored in the questionnaire.
        Participant participant = shell.getParticipantService().getParticipant(
                shell.getLoginState().getUserType() == UserType.PRACTICE ? patientCgmId : questionnaire.getInstitutionId());
        byte[] pseudo = getPseudonymForPatient(patientCgmId, shell);
        // The given encrypted object is handed to encryptPayload as the target, and that same
        // instance is returned.
        payloadDecryptor.encryptPayload(participant, pseudo, questionnaire, encrypted, null, getKeyHandler(shell));
        return encrypted;
    }

    // user can create Questionnaire for Patient. In this case pseudonyms should be patient. So we have an own cache for
    // this patient and this workaround.
    private static byte[] getPseudonymForPatient(String patientParticipantId, Shell shell) {
        // Practice users act for a patient, so the patient's pseudonym comes from the login
        // state's per-patient cache, which is given newly created ServiceInformation and
        // Participant proxies; other users use their own pseudonym.
        if (UserType.PRACTICE == shell.getLoginState().getUserType()) {
            return shell.getLoginState().getPatientPseudonymsCache(DSS_PROJECT, patientParticipantId,
                    shell.getBackendProxyFactory().createProxy(
                            "ServiceInformation", ServiceInformationService.class),
                    shell.getBackendProxyFactory().createProxy("Participant",
                            InstitutionAdminService.class));
        } else {
            return shell.getPseudonym(DSS_PROJECT);
        }
    }

    private static KeyHandler<QuestionnaireEncrypted> getKeyHandler(Shell shell) {
        if (UserType.PATIENT == shell.getLoginState().getUserType()) {
            return new PatientKeyHandler<>(shell);
        }
        return new InstitutionKeyHandler<>(shell);
    }
}
