/*
 * Links a patient to an aid agency from the catalog and reports whether that agency requires
 * printing. The participant aid-agency store knows each patient only by a pseudonym. The pseudonym
 * comes from the shell's participant secret service under the AidAgency secret type, or from the
 * shell's own pseudonym when no patient id is given. A stored record holds just the agency code,
 * which is turned back into a full AidAgency through the catalog service. The print-option queries
 * run only when the given institution id matches the logged-in participant.
 */
package com.jalmenex.life.client;

import static com.jalmenex.life.core.validation.LifePreconditions.checkNotNull;
import static com.jalmenex.life.core.validation.LifePreconditions.checkNotNullOrEmpty;

import com.jalmenex.life.catalogs.api.AidAgencyCatalogService;
import com.jalmenex.life.catalogs.dto.AidAgency;
import com.jalmenex.life.client.util.EncodingTools;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.participant.api.ParticipantAidAgencyService;
import com.jalmenex.life.participant.dto.ParticipantAidAgency;
import com.jalmenex.life.participant.exceptions.ParticipantSecretNotFoundException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The implementation of {@link AidAgencyService}.
 */
public class AidAgencyServiceImpl implements AidAgencyService {

    /** Secret type to be used when calling participant secret service **/
    public static final String PARTICIPANT_SECRET_TYPE = "AidAgency";

    /**
     * Supplies the login state, the participant secret service and the shell pseudonym used to
     * resolve patients.
     */
    private final Shell shell;
    private final AidAgencyCatalogService aidAgencyCatalogService;
    private final ParticipantAidAgencyService participantAidAgencyService;

    public AidAgencyServiceImpl(final Shell shell,
                                final AidAgencyCatalogService aidAgencyCatalogService,
                                final ParticipantAidAgencyService participantAidAgencyService) {
        this.shell = shell;
        this.aidAgencyCatalogService = aidAgencyCatalogService;
        this.participantAidAgencyService = participantAidAgencyService;
    }

    /**
     * Returns the whole catalog with no patient context involved.
     */
    public Collection<AidAgency> getAidAgencies() {
        return aidAgencyCatalogService.getAllEntries();
    }

    /**
     * Rejects a null agency or one without a code before any pseudonym lookup, so a missing
     * patient secret is only reached for otherwise valid input.
     */
    public void saveParticipantAidAgency(@Nonnull final AidAgency aidAgency, @Nullable final String patientId) {
        checkNotNull(aidAgency, "Parameter aidAgency must be provided.");

        if (aidAgency.getCode() == null || aidAgency.getCode().isEmpty()) {
            throw new BadArgumentException("Missing aid agency code");
        }

        // Builds or updates the record for the patient's pseudonym and stores it; getPseudonym
        // throws if the patient has no secret.
        participantAidAgencyService.storeParticipantAidAgency(createParticipantAidAgency(aidAgency.getCode(), getPseudonym(patientId)));
    }

    /**
     * Returns null when no record exists or its code is null or empty; otherwise returns the
     * catalog entry for the code, which the catalog may itself return as null.
     */
    @Nullable
    public AidAgency findParticipantAidAgency(@Nullable final String patientId) {
        final ParticipantAidAgency participantAidAgency = participantAidAgencyService.findParticipantAidAgency(getPseudonym(patientId));

        return participantAidAgency != null && participantAidAgency.getAidAgency() != null
            && !participantAidAgency.getAidAgency().isEmpty() ?
            aidAgencyCatalogService.findByCode(participantAidAgency.getAidAgency()) :
            null;
    }

    /**
     * Looks the record up by pseudonym first because deletion works by record id; returns false
     * when the patient has nothing stored, else whatever the store reports.
     */
    public boolean deleteParticipantAidAgency(@Nullable final String patientId) {
        final ParticipantAidAgency participantAidAgency = participantAidAgencyService.findParticipantAidAgency(getPseudonym(patientId));

        if (participantAidAgency == null) {
            return false;
        }

        return participantAidAgencyService.deleteParticipantAidAgency(participantAidAgency.getId());
    }

    /**
     * Returns null rather than false when the patient has no secret or no stored agency code.
     * Unlike getPseudonym, a missing secret here yields null instead of an exception.
     */
    public Boolean isPrintRequired(@Nonnull final String patientId, @Nonnull final String institutionId) {
        checkNotNull(patientId, "patientId must be provided");
        checkNotNull(institutionId, "institutionId must be provided");

        final String participantId = shell.getLoginState().getParticipantId();
        // A null participant id or a different institution id falls through to the exception at
        // the end.
        if (participantId != null && institutionId.equals(participantId)) {

            final byte[] pseudonym = shell.getParticipantSecretService().findParticipantSecret(PARTICIPANT_SECRET_TYPE, patientId);

            if (pseudonym == null) {
                return null;
            }

            final ParticipantAidAgency participantAidAgency = participantAidAgencyService.findParticipantAidAgency(pseudonym);

            if (participantAidAgency != null && participantAidAgency.getAidAgency() != null
                && !participantAidAgency.getAidAgency().isEmpty()) {
                // If the catalog has no entry for the stored code, getPrintOption fails its null
                // check.
                final AidAgency aidAgency = aidAgencyCatalogService.findByCode(participantAidAgency.getAidAgency());
                return getPrintOption(aidAgency);
            } else {
                return null;
            }
        }

        throw new BadArgumentException("Missing institutionId argument. This method is only to use for logged in practices.");
    }

    /**
     * A null patient id takes the shell's pseudonym under a fixed name; otherwise the patient's
     * AidAgency secret is used, and a missing secret throws ParticipantSecretNotFoundException, so
     * callers never receive null.
     */
    @Nonnull
    private byte[] getPseudonym(@Nullable final String patientId) {

        final byte[] pseudonym;

        if (patientId == null) {
            pseudonym = shell.getPseudonym("eINVOICE");
        } else {
            pseudonym = shell.getParticipantSecretService().findParticipantSecret(PARTICIPANT_SECRET_TYPE, patientId);
            if (pseudonym == null) {
                throw new ParticipantSecretNotFoundException("Participant secret not found for patient " + patientId);
            }
        }

        return pseudonym;
    }

    /**
     * Turns the pseudonym bytes into a String map key, since Java arrays compare by identity and
     * cannot key a HashMap by content.
     */
    @Nonnull
    private String toKey(@Nonnull final byte[] pseudonym) {
        return EncodingTools.newStringUtf8(pseudonym);
    }

    /**
     * Batch form of isPrintRequired: resolves each patient id to a pseudonym, fetches all records
     * in one call, then maps each record back to its patient through the string key. Patients
     * without a secret, record or agency code are left out of the result rather than mapped to
     * null.
     */
    public Map<String, Boolean> getPrintOptionByPatientIds(@Nonnull final List<String> patientIds, @Nonnull final String institutionId) {
        checkNotNull(patientIds, "patientIds must be provided");
        checkNotNull(institutionId, "institutionId must be provided");

        final String participantId = shell.getLoginState().getParticipantId();
        if (participantId != null && institutionId.equals(participantId)) {

            final Map<String, Boolean> result = new HashMap<>();
            final Map<String, String> pseudonymMap = new HashMap<>();
            final List<byte[]> pseudonymList = new ArrayList<>();

            for (final String patientId : patientIds) {
                final byte[] pseudonym = shell.getParticipantSecretService().findParticipantSecret(PARTICIPANT_SECRET_TYPE, patientId);

                // Null or zero-length secrets are skipped, so they reach neither the batch query
                // nor the key map. If two patient ids share a pseudonym, the later id overwrites
                // the earlier one in pseudonymMap, and only that id gets a result.
                if (pseudonym != null && pseudonym.length != 0) {
                    pseudonymMap.put(toKey(pseudonym), patientId);
                    pseudonymList.add(pseudonym);
                }
            }

            // With no usable pseudonym, an empty map is returned without calling the store.
            if (pseudonymList.isEmpty()) {
                return result;
            }

            final List<ParticipantAidAgency> participantAidAgencies = participantAidAgencyService.getParticipantAidAgencies(pseudonymList, null);

            for (final ParticipantAidAgency participantAidAgency : participantAidAgencies) {

                // A record without an agency code has no print option to report.
                if (participantAidAgency == null || participantAidAgency.getAidAgency() == null
                    || participantAidAgency.getAidAgency().isEmpty()) {
                    continue;
                }

                // Without a pseudonym the record cannot be matched back to a patient id.
                if (participantAidAgency.getPseudonym() == null || participantAidAgency.getPseudonym().length == 0) {
                    continue;
                }

                final byte[] pseudonym = participantAidAgency.getPseudonym();
                final String patientId = pseudonymMap.get(toKey(pseudonym));
                // Skips records whose pseudonym was not among those requested.
                if (patientId == null) {
                    continue;
                }

                final AidAgency aidAgency = aidAgencyCatalogService.findByCode(participantAidAgency.getAidAgency());

                result.put(patientId, getPrintOption(aidAgency));
            }

            return result;
        }

        throw new BadArgumentException("Missing institutionId argument. This method is only to use for logged in practices.");
    }

    /**
     * Fails the null check when the catalog returned no entry for a stored code.
     */
    private Boolean getPrintOption(final AidAgency aidAgency) {
        checkNotNull(aidAgency, "aidAgency must be provided");
        return aidAgency.isPrintRequired();
    }

    /**
     * Reuses the existing record for this pseudonym when there is one, so the store call updates
     * that record rather than adding a second one; in both cases the code is set to the new value.
     */
    private ParticipantAidAgency createParticipantAidAgency(@Nonnull final String code, @Nonnull final byte[] pseudonym) {
        checkNotNullOrEmpty(code, "Missing AidAgency code argument");
        checkNotNullOrEmpty(pseudonym, "Missing pseudonym argument");

        ParticipantAidAgency participantAidAgency = participantAidAgencyService.findParticipantAidAgency(pseudonym);

        if (participantAidAgency == null) {
            participantAidAgency = new ParticipantAidAgency();
            participantAidAgency.setAidAgency(code);
            participantAidAgency.setPseudonym(pseudonym);
        }
        participantAidAgency.setAidAgency(code);
        return participantAidAgency;
    }

    @Override
    public String getServiceName() {
        return "LegacyAidAgencyService";
    }
}
