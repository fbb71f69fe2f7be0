/*
 * Keeps patients encrypted on the ProStorage backend and holds a decrypted, in-memory patient
 * index lookup in the shell's login state, so searches can run locally. Before reading the lookup,
 * callers run synchronizePatientLookup. If the institution config enables the zipPatientIndex
 * option, the lookup is refreshed from one gzipped CSV blob that is decrypted and parsed.
 * Otherwise only the per-patient encrypted indices changed since the stored timestamp are fetched.
 * Create, update and delete calls change the backend first; with the zip option on, they then
 * resync the lookup, patch it and upload the whole blob again. Search results are ranked or
 * filtered locally, sorted by a reflective comparator and paged by fetching full patients by id.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.appointment.dto.AppointmentEncrypted;
import com.jalmenex.life.appointment.dto.AppointmentFilter;
import com.jalmenex.life.appointment.helper.BooleanHelper;
import com.jalmenex.life.catalogs.api.CatalogService;
import com.jalmenex.life.catalogs.dto.CatalogEntry;
import com.jalmenex.life.client.data.PatientFilter;
import com.jalmenex.life.client.data.appointment.Appointment;
import com.jalmenex.life.client.data.prostorage.Patient;
import com.jalmenex.life.client.data.prostorage.PatientIndex;
import com.jalmenex.life.client.data.prostorage.PatientIndexBlob;
import com.jalmenex.life.client.data.prostorage.PatientSearchResult;
import com.jalmenex.life.client.util.CollectionUtils;
import com.jalmenex.life.client.util.IndexCsvConverter;
import com.jalmenex.life.client.util.InstitutionKeyHandler;
import com.jalmenex.life.client.util.KeyHandler;
import com.jalmenex.life.client.util.PayloadDecryptor;
import com.jalmenex.life.client.util.ShrinkedMethodUtils;
import com.jalmenex.life.client.util.StringUtils;
import com.jalmenex.life.client.util.UUIDTools;
import com.jalmenex.life.common.dto.AbstractEncrypted;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.mdm.core.CodedEntry;
import com.jalmenex.life.mdm.core.Telecom;
import com.jalmenex.life.mdm.core.personal.InsuranceData;
import com.jalmenex.life.participant.api.InstitutionAdminService;
import com.jalmenex.life.participant.dto.InstitutionConfig;
import com.jalmenex.life.participant.dto.InstitutionConfigOption;
import com.jalmenex.life.prostorage.dto.PatientEncrypted;
import com.jalmenex.life.prostorage.dto.PatientIndexBlobEncrypted;
import com.jalmenex.life.prostorage.dto.PatientIndexEncrypted;
import com.compugroup.vitax.crypto.CryptoEngine;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.SequenceWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.GeneralSecurityException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side implementation backed by the shell, which supplies backend proxies, the login state
 * (participant id, lookup map, lookup timestamp, symmetric key) and the locale used for sorting.
 */
@SuppressWarnings("squid:S1948")
public class PatientManagementServiceImpl implements PatientManagementService {

    /**
     * One decryptor instance does every encryption, decryption and DTO-to-DCO metadata copy in
     * this class; it is built in the constructor and reused.
     */
    protected final PayloadDecryptor payloadDecryptor;
    /**
     * Every backend call and every piece of shared session state goes through this shell, so all
     * methods of one instance work on the same lookup map.
     */
    private final Shell shell;
    /**
     * Stays null until the first getInsurantStatusCodes call; after that it is cached for the life
     * of this instance and never reloaded.
     */
    private Set<String> insurantStatusCodes;


    /**
     * The catalog is fetched by this id, but a patient's status entry is checked against the
     * separate catalog name below.
     */
    private static final String INSURANT_STATUS_CATALOG_Id = "InsurantStatus_Id";
    /**
     * A patient's insurant status must carry exactly this catalog name; the comparison uses
     * equals, so case matters.
     */
    private static final String INSURANT_STATUS_CATALOG_NAME = "insurantstatus";
    /**
     * Lower-case values only; checkRequiredFields lower-cases each incoming type before testing
     * membership.
     */
    private Collection<String> VALID_NOTIFICATIONS_TYPES = Arrays.asList("email", "sms", "none");

    Logger logger = LoggerFactory.getLogger(PatientManagementServiceImpl.class);

    /**
     * Only stores the shell and creates the decryptor; no backend call is made until a method
     * needs one.
     */
    public PatientManagementServiceImpl(Shell shell) {
        this.shell = shell;
        payloadDecryptor = new PayloadDecryptor();
    }

    /**
     * A new key handler per call, typed to the DTO being encrypted or decrypted, so each payload
     * uses the institution key through the shell.
     */
    private <T extends AbstractEncrypted> KeyHandler<T> getKeyHandler() {
        return new InstitutionKeyHandler<T>(shell);
    }

    /*
     * The responsibility from that method:
     * - download PatientIndexBlobEncrypted
     * - decrypt it and unzip the contained CSV into patient indices
     */
    @Nonnull
    List<PatientIndex> getPatientIndexFromBlob() {

        // Stream and CSV read failures are all turned into BadStateException, so callers only see
        // the project's exception types.
        try {
            // download PatientIndexBlobEncrypted
            PatientIndexBlobEncrypted patientIndexBlobEncrypted = shell.getBackendProxyFactory()
                    .createProxy("ProStorage", com.jalmenex.life.prostorage.api.PatientManagementService.class)
                    .findPatientIndexBlob();
            // Callers reach this only after the backend reported a non-null blob timestamp, so a
            // missing blob here means it vanished between the two calls.
            if (patientIndexBlobEncrypted == null) {
                throw new BadStateException("Current institution do not have an index blob yet");
            }

            // decrypt PatientIndexBlobEncrypted
            PatientIndexBlob decrypted = decryptZippedCSV(patientIndexBlobEncrypted);

            // unzip PatientIndexBlob
            InputStream is = new ByteArrayInputStream(decrypted.getZippedCSV());
            // The gzip stream reads the header while it is constructed, so a payload that is not
            // gzip fails here with an IOException.
            GZIPInputStream gzip = new GZIPInputStream(is);
            try {
                // Each CSV row is mapped to one PatientIndex by the shared converter, the same one
                // that writes the blob in updatePatientIndexBlob.
                MappingIterator<PatientIndex> reader = IndexCsvConverter.getReader(gzip);

                // possibly NULL inside
                List<PatientIndex> result = reader.readAll();

                // remove pure nulls
                result.removeAll(Collections.<PatientIndex>singleton(null));

                // remove null from list of null-containing elements
                for (PatientIndex pi : result) {
                    // Cleans the telecom list and then maps an empty list to null, so an index
                    // without phone data looks the same whether it came from the blob or was built
                    // directly.
                    if (pi.getTelecoms() != null) {
                        pi.getTelecoms().remove(null);
                    }
                    if (CollectionUtils.isEmpty(pi.getTelecoms())) {
                        pi.setTelecoms(null);
                    }
                }

                return result;
            } finally {
                // Runs even when parsing throws, so both streams get closed; the byte array stream
                // itself holds only memory.
                if (is != null) {
                    is.close();
                }
                if (gzip != null) {
                    gzip.close();
                }
            }
        } catch (IOException e) {
            // Wraps any I/O failure, including a corrupt gzip trailer found while reading.
            throw new BadStateException("Failed to get CSV from zip", e);
        }
    }

    /**
     * Upload patientIndeces to the ProStorage as PatientIndexBlobEncrypted.
     * @param patientIndices is used for updating patientIndexBlob
     * @return uploaded patientIndexBlob. Its modifiedOn used for informance, not syncronization
     */
    @Nonnull
    private PatientIndexBlob updatePatientIndexBlob(@Nonnull Collection<PatientIndex> patientIndices) {
        // Checked at run time because the annotation does not enforce anything; a null collection
        // fails with BadArgumentException before any stream is opened.
        if (patientIndices == null) {
            throw new BadArgumentException("Parameter patientIndeces must not be null.");
        }

        PatientIndexBlob blob = new PatientIndexBlob();
        // These are declared outside the try so the finally block can close whichever of them was
        // created.
        GZIPOutputStream gzipOut = null;
        SequenceWriter writer = null;
        ByteArrayOutputStream byteArrayOutputStream;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            // Data flows CSV writer, then gzip, then the in-memory buffer, so the buffer holds the
            // compressed CSV.
            gzipOut = new GZIPOutputStream(byteArrayOutputStream);
            writer = IndexCsvConverter.getWriter(gzipOut);
            for (PatientIndex idx : patientIndices) {
                try {
                    // A single index that fails to serialize is logged and skipped; the blob is
                    // still built and uploaded without that entry.
                    writer.write(idx);
                } catch (IOException e) {
                    logger.warn("exception thrown during patient index serialize. \t{}", e.getMessage());
                }
            }
        } catch (IOException e) {
            // Reached when creating the gzip stream or the writer fails; nothing has been uploaded
            // at this point.
            throw new BadStateException("Error during processing of patientIndices", e);
        } finally {
            // Each close sits in its own try, so a failure closing one stream still lets the other
            // close; close failures are only logged.
            try {
                if (gzipOut != null) {
                    gzipOut.close();
                }
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
        }
        // Only reached when the try finished without throwing, so the buffer is assigned and the
        // gzip stream is already closed.
        blob.setZippedCSV(byteArrayOutputStream.toByteArray());

        // encrypt blob symetrically
        PatientIndexBlobEncrypted encrypted = new PatientIndexBlobEncrypted();
        // Encrypts the blob into the DTO with the institution key and then copies the DTO's
        // metadata back into the plain blob object.
        payloadDecryptor.encryptPayload(null, blob, encrypted, getKeyHandler());
        payloadDecryptor.mapDtoToDco(encrypted, blob);

        // upload to ProStorage
        PatientIndexBlobEncrypted updateResult = shell.getBackendProxyFactory()
                .createProxy("ProStorage", com.jalmenex.life.prostorage.api.PatientManagementService.class)
                .updatePatientIndexBlob(encrypted);

        // update lastModifiedOn
        shell.getLoginState().setPatientLookupModifiedOn(updateResult.getModifiedOn());

        // Copies the server's stored metadata into the returned blob, so the caller sees the
        // version the backend kept.
        payloadDecryptor.mapDtoToDco(updateResult, blob);

        return blob;
    }

    /**
     * The counterpart of the encryption in updatePatientIndexBlob, using the same institution key
     * handler type.
     */
    private PatientIndexBlob decryptZippedCSV(@Nonnull PatientIndexBlobEncrypted patientIndexBlobEncrypted) {
        return payloadDecryptor.decryptPayload(patientIndexBlobEncrypted, null,
                PatientIndexBlob.class, null, getKeyHandler());
    }


    /*
     * returns lastModifiedOn of PatinetIndexBlobEncrypted updated from the ProStorage
     */
    private DateTime synchronizePatientLookup() {

        // --------- checking whether the zip mechanism is enabled
        InstitutionConfig institutionConfig = shell.getBackendProxyFactory()
                .createProxy("Participant", InstitutionAdminService.class)
                .getInstitutionConfig(shell.getLoginState().getParticipantId());
        // A missing or false zipPatientIndex property selects the incremental per-index path,
        // whose latest timestamp is returned instead.
        if (!BooleanHelper.valueOf(institutionConfig.getProperties().get(
                InstitutionConfigOption.zipPatientIndex.name()))) {
            return getPatientIndexWithoutZipMechanism();
        }

        // --------- Zip enabled ---------
        // find lastModifiedOn of ProStorage.PatientIndexBlobEncrypted
        DateTime lastModifiedOn = shell.getBackendProxyFactory()
                .createProxy("ProStorage", com.jalmenex.life.prostorage.api.PatientManagementService.class)
                .findPatientIndexBlobModifiedOn();

        DateTime modifiedOn = shell.getLoginState().getPatientLookupModifiedOn();
        // Decides what to do from two timestamps. Local 10:00 and server 10:05 means download the
        // blob. No local value and a server value also means download. No server value means build
        // and upload the first blob. Any other case (local not earlier than server) keeps the
        // current lookup.
        if ((modifiedOn != null && lastModifiedOn != null && modifiedOn.isBefore(lastModifiedOn))
            || (modifiedOn == null && lastModifiedOn != null)) {

            // get from PatientIndexBlobEncrypted from ProStorage
            List<PatientIndex> patientIndices = getPatientIndexFromBlob();

            // replace lastModifiedOn
            setPatientLookup(patientIndices, false);
            // Records the server time that matches the downloaded content, so an equal timestamp
            // on the next call skips the download.
            shell.getLoginState().setPatientLookupModifiedOn(lastModifiedOn);
            return lastModifiedOn;
        } else if (lastModifiedOn == null) {
            // there was no PatientIndexBlobEncrypted uploaded ever before
            // get patientLookup from patientIndexEncrypted and then save it to ProStorage
            getPatientIndexWithoutZipMechanism();
            updatePatientIndexBlob(shell.getLoginState().getPatientLookup().values());
            return shell.getLoginState().getPatientLookupModifiedOn();
        }
        // patient lookup is already and still synchronized
        return modifiedOn;
    }

    /*
     * replaces the existing patientLookup, unless isOldPatientIndex is set and a lookup exists;
     * in that case the given indices are merged into it
     */
    private void setPatientLookup(Collection<PatientIndex> patientIndices, boolean isOldPatientIndex) {
        // A new map is installed when none exists or when replacing; the next line reads the map
        // back from login state, so both branches fill the same map that the shell holds.
        if (shell.getLoginState().getPatientLookup() == null || !isOldPatientIndex) {
            Map<String, PatientIndex> lookup = new HashMap<>();
            shell.getLoginState().setPatientLookup(lookup);
        }
        Map<String, PatientIndex> lookup = shell.getLoginState().getPatientLookup();
        for (PatientIndex index : patientIndices) {
            // Keyed by index id; an id already present, or repeated in the input, keeps the last
            // index seen.
            lookup.put(index.getId(), index);
        }
    }

    /**
     * Fetches per-patient encrypted indices and merges them into the lookup, returning the
     * modifiedOn of the first returned index, or null when nothing came back.
     */
    private DateTime getPatientIndexWithoutZipMechanism() {
        Map<String, PatientIndex> lookup = shell.getLoginState().getPatientLookup();
        List<PatientIndexEncrypted> found;
        PatientIndexEncrypted first;
        DateTime latest;
        // With an existing lookup, only indices changed since the stored timestamp are requested;
        // without one, the null timestamp requests all of them.
        if (lookup != null) {
            found = shell.getBackendProxyFactory()
                    .createProxy("ProStorage", com.jalmenex.life.prostorage.api.PatientManagementService.class)
                    .findAllPatientIndices(shell.getLoginState().getParticipantId(),
                            shell.getLoginState().getPatientLookupModifiedOn());
            // The first returned element's modifiedOn becomes the new sync timestamp, so this path
            // relies on the backend returning the newest change first.
            first = found.iterator().hasNext() ? found.iterator().next() : null;

            // remove deleted ones
            Iterator<PatientIndexEncrypted> it = found.iterator();
            while (it.hasNext()) {
                PatientIndexEncrypted next = it.next();
                if (next.getDeletedOn() != null) {
                    it.remove();
                    lookup.remove(next.getId());
                }
            }
        } else {
            found = shell.getBackendProxyFactory()
                    .createProxy("ProStorage", com.jalmenex.life.prostorage.api.PatientManagementService.class)
                    .findAllPatientIndices(shell.getLoginState().getParticipantId(), null);
            first = found.iterator().hasNext() ? found.iterator().next() : null;
        }

        latest = first != null ? first.getModifiedOn() : null;
        // An empty response leaves the stored timestamp as it was, so the next call asks for
        // changes since the same point.
        if (first != null) {
            shell.getLoginState().setPatientLookupModifiedOn(latest);
        }

        List<PatientIndex> newIndices = new LinkedList<>();
        for (PatientIndexEncrypted encrypted : found) {
            PatientIndex decrypted = payloadDecryptor
                    .decryptPayload(encrypted, null, PatientIndex.class, null, getKeyHandler());
            newIndices.add(decrypted);
        }

        // Merges rather than replaces, because in the incremental case the response holds only the
        // changed indices.
        setPatientLookup(newIndices, true);
        return latest;
    }



    @Nonnull
    public Collection<Patient> createPatients(@Nonnull Collection<Patient> patients) {
        // Every patient is validated and encrypted before any backend call, so one invalid patient
        // aborts the whole batch with nothing sent.
        Collection<PatientEncrypted> patientsEncrypted = encryptPatients(patients);

        patientsEncrypted = shell.getBackendProxyFactory()
                .createProxy("ProStorage", com.jalmenex.life.prostorage.api.PatientManagementService.class)
                .createPatients(patientsEncrypted);
        // make clients out of it, and write them into patients
        Collection<Patient> patientsCreated = decryptPatients(patientsEncrypted);

        // checking whether the zip mechanism is enabled
        InstitutionConfig institutionConfig = shell.getBackendProxyFactory()
                .createProxy("Participant", InstitutionAdminService.class)
                .getInstitutionConfig(shell.getLoginState().getParticipantId());
        // Only the zip mechanism updates the blob here; without it the new indices reach the
        // lookup on the next incremental synchronization.
        if (BooleanHelper.valueOf(institutionConfig.getProperties().get(
                InstitutionConfigOption.zipPatientIndex.name()))) {
            createPatientIndexBlobByZipMechanism(patientsCreated);
        }

        return patientsCreated;
    }

    /**
     * Loads the insurant status catalog once and caches the set of its entry codes for all later
     * validations.
     */
    private Set<String> getInsurantStatusCodes() {
        if (insurantStatusCodes == null) {
            Collection<CatalogEntry> insurantStatus = shell.getBackendProxyFactory()
                    .createProxy("Catalogs", CatalogService.class).getAllEntries(
                            INSURANT_STATUS_CATALOG_Id, null, null);
            // The set is filled locally and stored in the field only after it is complete.
            HashSet<String> insurantStatusCodes = new HashSet<>(insurantStatus.size());
            for (CatalogEntry catalogEntry: insurantStatus) {
                insurantStatusCodes.add(catalogEntry.getCode());
            }
            this.insurantStatusCodes = insurantStatusCodes;
        }

        return this.insurantStatusCodes;
    }

    @Nonnull
    public Collection<Patient> updatePatients(@Nonnull Collection<Patient> patients) {

        // Uses the same validation and encryption as createPatients, so an update must also pass
        // checkRequiredFields.
        Collection<PatientEncrypted> patientsEncrypted = encryptPatients(patients);

        // send patients to ProStorage
        patientsEncrypted = shell.getBackendProxyFactory()
                .createProxy("ProStorage", com.jalmenex.life.prostorage.api.PatientManagementService.class)
                .updatePatients(patientsEncrypted);

        // make clients out of it, and write them into patients
        Collection<Patient> patientsUpdated = decryptPatients(patientsEncrypted);

        // checking whether the zip mechanism is enabled
        InstitutionConfig institutionConfig = shell.getBackendProxyFactory()
                .createProxy("Participant", InstitutionAdminService.class)
                .getInstitutionConfig(shell.getLoginState().getParticipantId());
        // With the zip option on, only indices already in the lookup are replaced; see
        // updatePatientIndexBlobByZipMechanism.
        if (BooleanHelper.valueOf(institutionConfig.getProperties().get(
                InstitutionConfigOption.zipPatientIndex.name()))) {
            updatePatientIndexBlobByZipMechanism(patientsUpdated);
        }
        return patientsUpdated;
    }

    /**
     * Throws BadArgumentException for the first rule a patient breaks: first and family name must
     * be non-blank after trimming, and the birth date must be set.
     */
    private void checkRequiredFields(@Nonnull Patient patient, @Nonnull Set<String> insurantStatusCodes) {
        String firstName = patient.getFirstName();
        if (firstName == null || firstName.trim().isEmpty()) {
            throw new BadArgumentException("Patients first name can not be empty.");
        }
        String familyName = patient.getFamilyName();
        if (familyName == null || familyName.trim().isEmpty()) {
            throw new BadArgumentException("Patients family name can not be empty.");
        }
        if (patient.getDateOfBirth() == null) {
            throw new BadArgumentException("Patients day of birth can not be empty.");
        }

        // The insurant status is optional, but when present it must name the insurantstatus
        // catalog and use one of the codes loaded from that catalog.
        if (patient.getInsuranceData() != null && patient.getInsuranceData().getInsurantStatus() != null) {
            CodedEntry insuranceStatus = patient.getInsuranceData().getInsurantStatus();
            String catalogName = insuranceStatus.getCatalogName();
            if (catalogName == null || !catalogName.equals(INSURANT_STATUS_CATALOG_NAME) ||
                !insurantStatusCodes.contains(insuranceStatus.getCode())) {

                throw new BadArgumentException("InsurantStatus is not a valid InsurantStatus_id");
            }
        }

        // The participant call runs only for a non-blank cgmId, and its return value is not used.
        String cgmId = patient.getCgmId();
        if (cgmId != null && !cgmId.trim().isEmpty()) {
            // this here is just for checking that the participant exists
            shell.getRawParticipantService().getParticipant(patient.getCgmId());
        }

        // acceptedNotificationTypes
        if (patient.getAcceptedNotificationTypes() != null && patient.getAcceptedNotificationTypes().size() > 0) {
            // Each type is lower-cased before the check and null entries are skipped. For example,
            // ["EMAIL","sms"] passes, ["none"] passes, but ["none","email"] fails, because "none"
            // is only allowed as the sole entry; a null beside it still counts toward the size.
            for (String acceptedNotificationTypes : patient.getAcceptedNotificationTypes()) {
                if (acceptedNotificationTypes != null && !VALID_NOTIFICATIONS_TYPES
                        .contains(acceptedNotificationTypes.toLowerCase())) {
                    throw new BadArgumentException("Invalid value for acceptedNotificationTypes: "
                            + acceptedNotificationTypes);
                }
                if ("none".equalsIgnoreCase(acceptedNotificationTypes)
                    && patient.getAcceptedNotificationTypes().size() > 1) {
                    throw new BadArgumentException("Invalid state for acceptedNotificationTypes: "
                            + acceptedNotificationTypes);
                }
            }
        }
    }

    /**
     * Decrypts each DTO with the institution key and keeps the backend's order in the returned
     * list.
     */
    private Collection<Patient> decryptPatients(Collection<PatientEncrypted> patientsEncrypted) {
        Collection<Patient> result = new LinkedList<>();
        for (PatientEncrypted encryptedPatient : patientsEncrypted) {
            // decrypt encrypted patients
            Patient patient = payloadDecryptor.decryptPayload(encryptedPatient, null, Patient.class, null,
                    getKeyHandler());
            result.add(patient);
        }
        return result;
    }

    /**
     * Copies only the fields that local search and filtering read: names, birth date, insured
     * person number, cgmId and telecoms.
     */
    private PatientIndex patientToPatientIndex(Patient patient) {
        // build patient index out of patient
        PatientIndex patientIndex = new PatientIndex();
        patientIndex.setFirstName(patient.getFirstName());
        patientIndex.setFamilyName(patient.getFamilyName());
        patientIndex.setDateOfBirth(patient.getDateOfBirth());
        // Patients without insurance data get a null insured person number in their index.
        patientIndex.setInsuredPersonNumber(patient.getInsuranceData() != null ? 
                patient.getInsuranceData().getInsuredPersonNumber() : null);
        patientIndex.setCgmId(patient.getCgmId());
        patientIndex.setTelecoms(patient.getTelecoms());

        String id = patient.getId();
        // A blank id is not copied, so a patient that has not been stored yet yields an index
        // without an id.
        if (id != null && !id.trim().isEmpty()) {
            patientIndex.setId(patient.getId());
        }
        return patientIndex;
    }

    /**
     * The catalog codes are fetched once before the loop, not once per patient.
     */
    private Collection<PatientEncrypted> encryptPatients(@Nonnull Collection<Patient> patients) {
        Collection<PatientEncrypted> patientsEncrypted = new LinkedList<>();

        Set<String> insurantStatusIds = getInsurantStatusCodes();

        for (Patient patient : patients) {

            // Validation happens inside the loop, so patients before an invalid one are already
            // encrypted but the exception discards the whole batch.
            checkRequiredFields(patient, insurantStatusIds);

            //encrypt patients
            PatientEncrypted encryptedPatient = new PatientEncrypted();
            // Both the patient DTO and its embedded index DTO carry the logged-in participant as
            // the owning institution.
            encryptedPatient.setInstitutionId(shell.getLoginState().getParticipantId());

            // build and encrypt patient index out of patient
            PatientIndex patientIndex = patientToPatientIndex(patient);
            PatientIndexEncrypted patientIndexEncrypted = new PatientIndexEncrypted();
            patientIndexEncrypted.setInstitutionId(shell.getLoginState().getParticipantId());
            // The index is encrypted and attached first; the full patient is then encrypted into
            // the same DTO that already holds the index.
            payloadDecryptor.encryptPayload(null, patientIndex, patientIndexEncrypted, getKeyHandler());
            encryptedPatient.setPatientIndex(patientIndexEncrypted);

            payloadDecryptor.encryptPayload(null, patient, encryptedPatient, getKeyHandler());

            patientsEncrypted.add(encryptedPatient);
        }
        return patientsEncrypted;
    }

     /*
      * updates patient lookup in the shell and in the PatientIndexBlob
     */
    private void updateLookupAndPatientIndexBlob(@Nonnull Collection<PatientIndex> patientIndices) {
        // Uploads first and replaces the shell lookup only after the upload succeeded; a failed
        // upload leaves the lookup as it was.
        try {
            // update patient lookup at index blob in ProStorage
            updatePatientIndexBlob(patientIndices);
        } catch (BadStateException e) {
            // Rewraps the upload failure with a message about the index blob, keeping the original
            // as the cause.
            throw new BadStateException("Failed to operate patients from index blob due to IO issue", e);
        }

        // update shell
        setPatientLookup(patientIndices, false);
    }

    /*
     * zip mechanism
     * should me be careful regards the syncronization of the different clients
     */
    private void createPatientIndexBlobByZipMechanism(@Nonnull Collection<Patient> patients) {
        // make sure patient lookup is actual and contains up-to-date patient indexes
        synchronizePatientLookup();

        // add all created patients
        Map<String, PatientIndex> found = shell.getLoginState().getPatientLookup();
        for (Patient patient : patients) {
            // Keyed by the id the backend returned, so newly created patients enter the lookup
            // under their stored ids.
            found.put(patient.getId(), patientToPatientIndex(patient));
        }

        // update lookup and PatientIndexBlob
        updateLookupAndPatientIndexBlob(found.values());
    }

    private void deletePatientIndexBlobByZipMechanism(@Nonnull Collection<String> patientIds) {
        // make sure patient lookup is actual and contains up-to-date patient indexes
        synchronizePatientLookup();

        // remove all deleted patients
        Map<String, PatientIndex> found = shell.getLoginState().getPatientLookup();
        for (String patientId : patientIds) {
            // Ids already removed by the caller may reappear if the sync downloaded a newer blob,
            // so they are removed again here before the upload.
            if (found.containsKey(patientId)) {
                found.remove(patientId);
            }
        }

        // update lookup and PatientIndexBlob
        updateLookupAndPatientIndexBlob(found.values());
    }

    private void updatePatientIndexBlobByZipMechanism(@Nonnull Collection<Patient> patients) {
        // make sure patient lookup is actual and contains up-to-date patient indexes
        synchronizePatientLookup();

        // replace all updated patients that are already known
        Map<String, PatientIndex> found = shell.getLoginState().getPatientLookup();
        for (Patient patient : patients) {
            // Only patients already in the lookup are replaced; an updated patient that is missing
            // from it is not added.
            if (found.containsKey(patient.getId())) {
                found.put(patient.getId(), patientToPatientIndex(patient));
            }
        }

        // update lookup and PatientIndexBlob
        updateLookupAndPatientIndexBlob(found.values());
    }

    /**
     * Deletes on the backend first, then updates the lookup, then rewrites the blob when the zip
     * option is on.
     */
    public void deletePatients(@Nonnull Collection<String> patientIds) {
        // delete on the wire
        shell.getBackendProxyFactory()
            .createProxy("ProStorage", com.jalmenex.life.prostorage.api.PatientManagementService.class)
            .deletePatients(patientIds);

        // delete from lookup
        if (shell.getLoginState().getPatientLookup() != null) {
            // Removing the ids even without the zip option keeps local searches from showing the
            // deleted patients.
            for (String patientId : patientIds) {
                shell.getLoginState().getPatientLookup().remove(patientId);
            }
        }

        // checking whether the zip mechanism is enabled
        InstitutionConfig institutionConfig = shell.getBackendProxyFactory()
                .createProxy("Participant", InstitutionAdminService.class)
                .getInstitutionConfig(shell.getLoginState().getParticipantId());
        if (BooleanHelper.valueOf(institutionConfig.getProperties().get(
                InstitutionConfigOption.zipPatientIndex.name()))) {
            deletePatientIndexBlobByZipMechanism(patientIds);
        }
    }

    /**
     * The backend returns the internal ids of the deleted patients; those ids are used for the
     * lookup and the blob, because the lookup is keyed by internal id.
     */
    @Override
    public void deletePatientsByExId(@Nonnull Collection<String> patientExIds) {
        // delete on the wire
        List<String> patientIds = shell.getBackendProxyFactory()
            .createProxy("ProStorage", com.jalmenex.life.prostorage.api.PatientManagementService.class)
            .deletePatientsByExId(patientExIds);

        // delete from lookup
        if (shell.getLoginState().getPatientLookup() != null) {
            for (String patientId : patientIds) {
                shell.getLoginState().getPatientLookup().remove(patientId);
            }
        }

        // checking whether the zip mechanism is enabled
        InstitutionConfig institutionConfig = shell.getBackendProxyFactory()
                .createProxy("Participant", InstitutionAdminService.class)
                .getInstitutionConfig(shell.getLoginState().getParticipantId());
        if (BooleanHelper.valueOf(institutionConfig.getProperties().get(
                InstitutionConfigOption.zipPatientIndex.name()))) {
            deletePatientIndexBlobByZipMechanism(patientIds);
        }
    }

    /**
     * Decrypts the single DTO returned by the backend, which may include a deleted patient when
     * includeDeleted asks for it.
     */
    @Nullable
    public Patient getPatientById(@Nonnull String patientId, @Nullable Boolean includeDeleted) {
        PatientEncrypted encryptedPatient = shell.getBackendProxyFactory()
                .createProxy("ProStorage", com.jalmenex.life.prostorage.api.PatientManagementService.class)
                .getPatientById(patientId, includeDeleted);
        return payloadDecryptor.decryptPayload(encryptedPatient, null, Patient.class, null,
                getKeyHandler());
    }

    @Nonnull
    public List<Patient> searchPatients(@Nonnull ListPage listPage, @Nullable String familyAndFirstName,
            @Nullable LocalDate dateOfBirth, @Nullable String insuredPersonNumber, @Nullable String phoneNumber,
            @Nullable String[] sortOrder) {
        // At least one criterion must be non-blank; for example, a birth date alone is enough.
        if ((familyAndFirstName == null || familyAndFirstName.trim().isEmpty()) && dateOfBirth == null &&
            (insuredPersonNumber == null || insuredPersonNumber.trim().isEmpty()) &&
            (phoneNumber == null || phoneNumber.trim().isEmpty())) {

            throw new BadArgumentException("At least one of the method parameters must be not empty.");
        }

        // The lookup must be current before ranking, because findByNameWords reads it directly.
        synchronizePatientLookup();

        String[] nameWords = null;
        if (familyAndFirstName != null && !familyAndFirstName.trim().isEmpty()) {
            // Splitting on single spaces can produce empty words, as in "anna  maria"; matchWords
            // ignores blank words, so they add nothing.
            if (familyAndFirstName.contains(" ")) {
                nameWords = familyAndFirstName.toLowerCase().split(" ");
            } else {
                nameWords = new String[] { familyAndFirstName.toLowerCase() };
            }
        }

        List<PatientSearchResult> found = findByNameWords(nameWords, dateOfBirth, insuredPersonNumber, phoneNumber);

        // Orders by ranking, highest first, so the duplicate handling below keeps the best-ranked
        // entry for each id.
        Collections.sort(found, new Comparator<PatientSearchResult>() {

            @Override
            public int compare(PatientSearchResult first, PatientSearchResult second) {
                return second.getSearchRanking() - first.getSearchRanking();
            }
        });

        // handling duplicate entries
        Set<PatientSearchResult> foundDistinct = new TreeSet<>(new Comparator<PatientSearchResult>() {
            @Override
            public int compare(PatientSearchResult o1, PatientSearchResult o2) {
                return o1.getId().compareTo(o2.getId());
            }
        });
        foundDistinct.addAll(found);
        List<PatientSearchResult> distinct = new LinkedList<>(foundDistinct);
        // sorting here...
        Collections.sort(distinct, sortOrder != null ? new PatientSearchResultComparator(sortOrder) : 
                new PatientSearchResultComparator());

        Iterator<PatientSearchResult> resultIT = distinct.iterator();

        // Paging fetches full patients for the chosen ids and drops ids the backend no longer
        // returns.
        return getPatientsByListPage(listPage, resultIT);
    }

    @Nullable
    public List<Patient> findByFilter(@Nonnull ListPage listPage, @Nonnull PatientFilter filter,
            @Nullable String[] sortOrder) {
        
        // all filter fields
        boolean filterIsValid = filter.getDateOfBirth() != null;
        // Names on both the filter and the indices go through the same replaceSpecialChar call and
        // use its first element, so the comparisons below are between normalized forms.
        String familyName = filter.getFamilyName() != null ? 
                StringUtils.replaceSpecialChar(filter.getFamilyName())[0] : null;
        filterIsValid |= StringUtils.isNotBlank(familyName);
        String firstName = filter.getFirstName() != null ? 
                StringUtils.replaceSpecialChar(filter.getFirstName())[0] : null;
        filterIsValid |= StringUtils.isNotBlank(firstName);
        String insuredPersonNumber = filter.getInsuredPersonNumber();
        filterIsValid |= StringUtils.isNotBlank(insuredPersonNumber);
        Collection<String> cgmIds = filter.getCgmIds();
        filterIsValid |= CollectionUtils.isNotEmpty(cgmIds);
        Collection<String> familyNameStartsWith = null;
        if (CollectionUtils.isNotEmpty(filter.getFamilyNameStartsWith())) {
            familyNameStartsWith = new LinkedList<>();
            for (String familyNStartsWith : filter.getFamilyNameStartsWith()) {
                familyNameStartsWith.add(StringUtils.replaceSpecialChar(familyNStartsWith)[0]);
            }
        }
        filterIsValid |= CollectionUtils.isNotEmpty(familyNameStartsWith);        
        if (!filterIsValid) {
            throw new BadArgumentException("The filter must have at least one field that is not blank, null or empty.");
        }
        
        // minimal search to get the patient lookup synchronized
        ListPage probePage = new ListPage();
        probePage.setStart(0);
        probePage.setRows(1);
        searchPatients(probePage, "dummy", LocalDate.now(), "dummy", null, null);
        
        // now we have the plain patient lookup in shell and we can filter it
        List<PatientSearchResult> found = new LinkedList<>();
        for (PatientIndex current : shell.getLoginState().getPatientLookup().values()) {
            // get patient search result to have a specific data object
            // also need for sorting
            String currentFamilyName = current.getFamilyName() != null ? 
                    StringUtils.replaceSpecialChar(current.getFamilyName())[0] : null;
            String currentFirstName = current.getFirstName() != null ? 
                    StringUtils.replaceSpecialChar(current.getFirstName())[0] : null;
            
            // AND filter
            if ((StringUtils.isNotBlank(familyName) && !familyName.equals(currentFamilyName)) ||
                (StringUtils.isNotBlank(firstName) && !firstName.equals(currentFirstName)) ||
                (StringUtils.isNotBlank(insuredPersonNumber) 
                        && !insuredPersonNumber.equals(current.getInsuredPersonNumber())) ||
                (filter.getDateOfBirth() != null && !filter.getDateOfBirth().isEqual(current.getDateOfBirth())) ||
                (CollectionUtils.isNotEmpty(cgmIds) && !cgmIds.contains(current.getCgmId()))) {
                
                continue;
            }
            
            // The prefix list is an OR: the normalized family name must start with at least one
            // prefix. For example, with ["a","b"], "bauer" passes and "meier" is skipped.
            if (CollectionUtils.isNotEmpty(familyNameStartsWith)) {
                boolean startsWithOnePrefix = false;
                for (String prefix : familyNameStartsWith) {
                    if (StringUtils.isNotBlank(currentFamilyName) 
                            && currentFamilyName.startsWith(prefix)) { 
                    
                        startsWithOnePrefix = true;
                        break; 
                    }
                }
                if (!startsWithOnePrefix) {
                    continue;
                }
            }
            PatientSearchResult currentResult = new PatientSearchResult();
            currentResult.setId(current.getId());
            currentResult.setCgmId(current.getCgmId());
            // The result carries the normalized names, not the stored spellings.
            currentResult.setFamilyName(currentFamilyName);
            currentResult.setFirstName(currentFirstName);
            currentResult.setDateOfBirth(current.getDateOfBirth());
            currentResult.setTelecoms(current.getTelecoms());
            InsuranceData insuranceData = new InsuranceData();
            insuranceData.setInsuredPersonNumber(current.getInsuredPersonNumber());
            currentResult.setInsuranceData(insuranceData);
            
            found.add(currentResult);
        }
        
        
        // No ranking is computed here, so the order comes only from the comparator's field list.
        Collections.sort(found, sortOrder != null ? new PatientSearchResultComparator(sortOrder) : 
            new PatientSearchResultComparator());
        Iterator<PatientSearchResult> resultIT = found.iterator();
        return getPatientsByListPage(listPage, resultIT);
    }
    
    /**
     * Decrypts every returned DTO; the list is never null, so getPatientsByListPage always takes
     * its fill branch.
     */
    @Nullable
    public List<Patient> findPatientsById(List<String> patientIds, @Nullable Boolean includeDeleted) {
        List<PatientEncrypted> encrypted = shell.getBackendProxyFactory()
                .createProxy("ProStorage", com.jalmenex.life.prostorage.api.PatientManagementService.class)
                .findPatientsById(patientIds, includeDeleted);
        List<Patient> result = new LinkedList<>();
        for (PatientEncrypted pe : encrypted) {
            result.add(payloadDecryptor.decryptPayload(pe, null, Patient.class, null, getKeyHandler()));
        }
        return result;
    }

    /**
     * Same as findPatientsById, but looks patients up by external id.
     */
    @Nullable
    public Collection<Patient> findPatientsByExId(Collection<String> patientExIds) {
        Collection<PatientEncrypted> encrypted = shell.getBackendProxyFactory()
                .createProxy("ProStorage", com.jalmenex.life.prostorage.api.PatientManagementService.class)
                .findPatientsByExId(patientExIds);
        Collection<Patient> result = new LinkedList<>();
        for (PatientEncrypted pe : encrypted) {
            result.add(payloadDecryptor.decryptPayload(pe, null, Patient.class, null, getKeyHandler()));
        }
        return result;
    }
    
    /**
     * Scores every lookup entry and returns those scoring above zero. The insured person number
     * adds 0 to 3, the best telecom adds 0 to 3, a birth date match adds 1, and name matches count
     * double. Example: the word "anna" against "anna"/"bauer" gives 3 for the exact first name, so
     * the name score is 3*2 = 6.
     */
    private List<PatientSearchResult> findByNameWords(String[] nameWords, LocalDate dateOfBirth,
            String insuredPersonNumber, String phoneNumber) {

        List<PatientSearchResult> result = new LinkedList<>();
        for (PatientIndex index : shell.getLoginState().getPatientLookup().values()) {
            int searchRanking = 0;

            if (insuredPersonNumber != null && !insuredPersonNumber.trim().isEmpty()) {
                searchRanking += matchWords(CollectionUtils.toArray(new String[] {insuredPersonNumber}),
                        CollectionUtils.toArray(new String[] {index.getInsuredPersonNumber()}));
            }

            if (StringUtils.isNotBlank(phoneNumber) && index.getTelecoms() != null) {
                // iterate each phone to match it separately
                phoneNumber = phoneNumber.trim().toLowerCase();
                int score = 0;
                for (Telecom telecom : index.getTelecoms()) {
                    int singleScore = 0;
                    // The stored number, untrimmed, must be at least as long as the search term,
                    // or this telecom scores 0.
                    if (telecom != null && StringUtils.isNotBlank(telecom.getTelecomData())
                        && telecom.getTelecomData().length() >= phoneNumber.length()) {

                        String targetTerm = telecom.getTelecomData().toLowerCase().trim();
                        singleScore += matchWords(CollectionUtils.toArray(new String[] {phoneNumber}),
                                CollectionUtils.toArray(new String[] {targetTerm}));
                        // phone hacks
                        if (singleScore <= 0) {
                            if (!phoneNumber.startsWith("000")) {
                                if (phoneNumber.startsWith("00") || phoneNumber.startsWith("+")) {
                                    // look for match w/o country code
                                    String changedPhoneNumber = phoneNumber.startsWith("+")
                                            ? phoneNumber.substring("+".length())
                                            : phoneNumber.substring("00".length());
                                    // Drops the international prefix and then up to three leading
                                    // digits of country code until something matches. Example:
                                    // "+4930123" against "030123". After removing "+", i=0 gives
                                    // "4930123", which is longer than the target and scores 0. i=1
                                    // gives "930123", not contained. i=2 gives "30123", which is
                                    // contained but not a prefix, so it scores 1 and the loop
                                    // stops.
                                    for (int i = 0; i <= 3 && i <= changedPhoneNumber.length(); i++) {
                                        singleScore += matchWords(CollectionUtils
                                                .toArray(new String[] {changedPhoneNumber.substring(i)}),
                                                CollectionUtils.toArray(new String[] {targetTerm}));
                                        if (singleScore >
                                                0) {
                                            break;
                                        }
                                    }
                                } else if (phoneNumber.startsWith("0")) {
                                    // look for match w/o the leading zero
                                    String changedPhoneNumber = phoneNumber.substring("0".length());
                                    // A national number such as "030123" is retried as "30123",
                                    // which matches a stored "+4930123" by containment and scores
                                    // 1.
                                    singleScore += matchWords(CollectionUtils
                                            .toArray(new String[] {changedPhoneNumber}),
                                            CollectionUtils.toArray(new String[] {targetTerm}));
                                }
                            }
                        }
                    }

                    // Keeps the best telecom score, not the sum; a score of 3 means an exact
                    // match, so no other telecom can beat it.
                    score = Math.max(singleScore, score);
                    if (singleScore >= 3) {
                        // we found an exact match here; no use in continuing search
                        break;
                    }
                }
                searchRanking += score;
            }

            if (dateOfBirth != null) {
                // Reads the index's birth date without a null check; indices built by this class
                // always have one, because checkRequiredFields rejects a patient without it.
                searchRanking += index.getDateOfBirth().isEqual(dateOfBirth) ? 1 : 0;
            }

            if (nameWords != null && nameWords.length != 0) {
                // Each search word is scored against the lower-cased first and family name and the
                // sum is doubled. Example: "ann bau" against "anna bauer". "ann" is a prefix of
                // "anna" for 2, and "bau" is a prefix of "bauer" for 2, so the score is (2+2)*2 =
                // 8.
                int score = matchWords(nameWords, CollectionUtils.toArray(
                        new String[] {index.getFirstName().toLowerCase(), index.getFamilyName().toLowerCase() }))
                                * 2;
                // Retries only when the plain match found nothing, using replaceSpecialChar on
                // both the words and the names.
                if (score <= 0) {
                    // no score yet. let's see if we have a search, that has some german special
                    // characters
                    String[] cleanNameWords = StringUtils.replaceSpecialChar(nameWords);
                    // let's try a match again with cleaned up words.
                    // first check full index with each word
                    for (String word : cleanNameWords) {
                        int wordScore = matchWords(CollectionUtils.toArray(new String[] { word }), StringUtils
                                .replaceSpecialChar(index.getFirstName(), index.getFamilyName()));

                        // we aim for an exact hit in this case
                        score += wordScore == 1 ? 1 : wordScore == 2 ? 3 : wordScore == 3 ? 5 : 0;
                    }
                }

                searchRanking += score;
            }

            // Entries with no positive score are dropped, so a search only returns patients that
            // matched at least one criterion.
            if (searchRanking > 0) {
                PatientSearchResult currentResult = new PatientSearchResult();
                currentResult.setSearchRanking(searchRanking);
                currentResult.setFirstName(index.getFirstName());
                currentResult.setFamilyName(index.getFamilyName());
                currentResult.setDateOfBirth(index.getDateOfBirth());
                currentResult.setId(index.getId());
                currentResult.setTelecoms(index.getTelecoms());
                InsuranceData insuranceData = new InsuranceData();
                insuranceData.setInsuredPersonNumber(index.getInsuredPersonNumber());
                currentResult.setInsuranceData(insuranceData);
                currentResult.setCgmId(index.getCgmId());

                result.add(currentResult);
            }
        }



        return result;
    }

    /**
     * Adds one score for every search and target pair. Blank strings, and targets shorter than the
     * search word, score 0. Example: "ann" against ["anna","joanne"] is a prefix of "anna" for 2
     * and is contained in "joanne" for 1, totalling 3.
     */
    private int matchWords(String[] searchWords, String[] targetWords) {
        int score = 0;

        for (String search : searchWords) {
            for (String target : targetWords) {
                if (StringUtils.isNotBlank(search) && StringUtils.isNotBlank(target)
                    && target.length() >= search.length()) {

                    // contained => 1
                    // starts with => 2
                    // full match => 3
                    // nothing matches => 0
                    score += !target.contains(search) ? 0 : !target.startsWith(search) ? 1 : !target.equals(search) ? 2 : 3;
                }
            }
        }
        return score;
    }

    @Override
    public String getServiceName() {
        // A fixed name that identifies this implementation.
        return "LegacyPatientManagementService";
    }

    private class PatientSearchResultComparator implements Comparator<PatientSearchResult> {
        /**
         * The collator uses the language part of the shell locale, for example "de" from "de_DE".
         * Tertiary strength means case and accent differences still affect the order.
         */
        private final Collator collator = Collator.getInstance(new Locale(shell.getLocale().split("_")[0]));
        String[] fieldOrder;
        
        private PatientSearchResultComparator() {
            collator.setStrength(Collator.TERTIARY);
            // The default order: ranking descending, then family name, first name, birth date,
            // insured person number and cgmId.
            this.fieldOrder = new String[] {"-searchRanking", "familyName", "firstName", "dateOfBirth", 
                    "insuranceData.insuredPersonNumber", "cgmId"};
        }
        
        /**
         * Custom field paths: a leading "-" reverses the order, and dots walk nested getters.
         */
        private PatientSearchResultComparator(String... fieldOrder) {
            collator.setStrength(Collator.TERTIARY);
            this.fieldOrder = fieldOrder;
        }
        
        @Override
        public int compare(PatientSearchResult result1, PatientSearchResult result2) {
            // Null results are rejected outright instead of being ordered.
            if (result1 == null || result2 == null) {
               throw new BadArgumentException("Cannot compare PatientSearchResults that are null.");
            }
            fieldLoop:
            for (String field : fieldOrder) {
                try {
                    Object fieldValue1;
                    Object fieldValue2;
                    boolean reverse = field.startsWith("-");
                    String cleanedField = reverse ? field.substring(1) : field;
    
                    boolean more = true;
                    fieldValue1 = result1;
                    fieldValue2 = result2;
                    int offset = 0;
                    // Walks a dotted path one piece at a time, calling "get" plus the capitalized
                    // piece. For "insuranceData.insuredPersonNumber", it calls getInsuranceData
                    // and then getInsuredPersonNumber on that result.
                    while (more) {
                        int dotPosition = cleanedField.indexOf(".", offset);
                        more = dotPosition > -1;
                        String fieldPiece = more ? cleanedField.substring(offset, dotPosition) : cleanedField.substring(offset);
                        offset = dotPosition + 1;
                        String getterName = createGetterNameForField(fieldPiece);
                        
                        // this may throw an IllegalArgumentException, if this does not exist
                        fieldValue1 = ShrinkedMethodUtils.invokeExactMethod(fieldValue1, getterName, null);
                        fieldValue2 = ShrinkedMethodUtils.invokeExactMethod(fieldValue2, getterName, null);
                        
                        // Two nulls count as equal on this field and comparison moves to the next
                        // field. A single null sorts first in ascending order and last when the
                        // field is reversed.
                        if (fieldValue1 == null && fieldValue2 == null) {
                            // equal on this field, go on with the next one
                            continue fieldLoop;
                        }
                        if (fieldValue1 == null) {
                            return reverse ? 1 : -1;
                        }
                        if (fieldValue2 == null) {
                            return reverse ? -1 : 1;
                        }
                    }
                    int compared;
                    // Strings use the locale collator; any other value is cast to Comparable, so
                    // every sort field must return comparable values of matching types.
                    if (fieldValue1 instanceof String) {
                        compared = collator.compare(fieldValue1, fieldValue2);
                    } else {
                        compared = ((Comparable) fieldValue1).compareTo(fieldValue2);
                    }
                    if (compared != 0) {
                        return reverse ? -1 * compared : compared;
                    } // else continue
                } catch (NoSuchMethodException e) {
                    throw new BadStateException(e.getMessage());
                } catch (IllegalArgumentException e) {
                    throw new BadStateException(e.getMessage());
                } catch (InvocationTargetException e) {
                    throw new BadStateException(e.getMessage());
                } catch (IllegalAccessException e) {
                    throw new BadStateException(e.getMessage());
                }
            }
            return 0;
        }
        
        private String createGetterNameForField(String fieldName) {
            // Upper-cases only the first character in effect; an empty piece, as from a trailing
            // dot, makes charAt(0) throw.
            return "get" + fieldName.toUpperCase().charAt(0) + fieldName.substring(1);
        }
    }

    /**
     * Removes lookup entries for all IDs for which there is no corresponding patient.
     *
     * @param lookupIds   The list of patient IDs from the lookup index.
     * @param foundPatients  The result of the ProStorage query.
     *
     * @return The list of IDs that removed because there were no results found in ProStorage for these IDs.
     */
    private Collection<String> cleanupPatientLookup(List<String> lookupIds, List<Patient> foundPatients) {
        Set<String> foundIds = new HashSet<>();
        for (Patient p : foundPatients) {
            foundIds.add(p.getId());
        }

        Collection<String> result = new ArrayList<>();

        // Requested ids that the backend did not return are removed from the shared lookup, so
        // later searches no longer offer them.
        for (String id : lookupIds) {
            if (!foundIds.contains(id)) {
                shell.getLoginState().getPatientLookup().remove(id);
                result.add(id);
            }
        }

        return result;
    }

    private List<Patient> getPatientsByListPage(ListPage listPage, Iterator<PatientSearchResult> patientSearchResults) {
        // The page is normalized by ListPage.checkListPage, with 500 passed as its limit argument.
        listPage = ListPage.checkListPage(listPage, 500);
        List<Patient> result = new LinkedList<>();

        // first we go to the start position
        int offset = 0;
        // Skips the first start entries of the ranked ids without fetching them.
        while (offset < listPage.getStart() && patientSearchResults.hasNext()) {
            offset++;
            patientSearchResults.next();
        }

        // collect ids to find, batched until the page is filled
        for (int i = 0; i < listPage.getRows() && patientSearchResults.hasNext(); i = result.size()) {
            List<String> toAddIds = new LinkedList<>();
            for (int j = i; j < listPage.getRows() && patientSearchResults.hasNext(); j++) {
                toAddIds.add(patientSearchResults.next().getId());
            }

            List<Patient> foundPatients = findPatientsById(toAddIds, false);
            if (foundPatients != null) {
                result.addAll(foundPatients);
                cleanupPatientLookup(toAddIds, foundPatients);
            }
        }

        return result;
    }

    @Nonnull
    public Collection<Patient> findChangedPatients(@Nullable DateTime since, @Nullable String appId) {
        // Deleted patients are not decrypted. A stub carries the id, exId, modification data,
        // deletion time and version, so callers can tell deletions from changes.
        Collection<PatientEncrypted> patientsEncrypted = shell.getBackendProxyFactory()
            .createProxy("ProStorage", com.jalmenex.life.prostorage.api.PatientManagementService.class)
            .findChangedPatients(since, appId);

        Collection<Patient> result = new ArrayList<Patient>(patientsEncrypted.size());
        for (PatientEncrypted patientEncrypted : patientsEncrypted) {
            Patient patient;
            if (patientEncrypted.getDeletedOn() != null) {
                patient = new Patient();
                patient.setId(patientEncrypted.getId());
                patient.setExId(patientEncrypted.getExId());
                patient.setModifiedOn(patientEncrypted.getModifiedOn());
                patient.setModifiedByAppId(patientEncrypted.getModifiedByAppId());
                patient.setDeletedOn(patientEncrypted.getDeletedOn());
                patient.setObjVersion(patientEncrypted.getObjVersion());
            } else {
                patient = payloadDecryptor.decryptPayload(patientEncrypted, null, Patient.class, null, getKeyHandler());
            }
            result.add(patient);
        }

        return result;
    }

    @Nonnull
    public Patient mergePatients(@Nonnull Patient patientToKeep, @Nonnull String patientToRemoveUid) {
        // First we need to know if both have a cgmId. If this is the case,
        // abort because of the 1:1 relation between patient and cgm user
        List<PatientEncrypted> patientsById = shell.getBackendProxyFactory()
                .createProxy("ProStorage", com.jalmenex.life.prostorage.api.PatientManagementService.class)
                .findPatientsById(Arrays.asList(patientToKeep.getId(), patientToRemoveUid), false);

        String patientToKeepCgmUid = null;
        String patientToRemoveCgmUid = null;
        PatientEncrypted patientToRemove = null;

        // Decrypts both stored patients to read their current cgmIds and keeps the DTO of the one
        // to be removed for its exId.
        for (PatientEncrypted patientEncrypted : patientsById) {

            Patient patient = payloadDecryptor.decryptPayload(patientEncrypted, null,
                    Patient.class, null, getKeyHandler());
            if (patient.getId().equals(patientToKeep.getId())) {
                patientToKeepCgmUid = patient.getCgmId();
            }
            if (patient.getId().equals(patientToRemoveUid)) {
                patientToRemoveCgmUid = patient.getCgmId();
                patientToRemove = patientEncrypted;
            }
        }

        // The cgmId rule: if only the removed patient has one, it moves to the kept patient. If
        // both have different ones, the merge is rejected. Equal ids, or none on the removed
        // patient, leave the kept value unchanged.
        if (patientToRemoveCgmUid != null) {
            if (patientToKeepCgmUid == null) {
                patientToKeepCgmUid = patientToRemoveCgmUid;
            } else if (!patientToRemoveCgmUid.equals(patientToKeepCgmUid)){
                throw new BadArgumentException("Both patients have a cgmUid. This patients can not be merged.");
            }
        }

        // The stored cgmId overrides whatever the caller put on the patient passed in; if the kept
        // patient was not found, the value is null or the removed one's.
        patientToKeep.setCgmId(patientToKeepCgmUid);

        // Fetch all appointments which belong to the second patient.
        // First do the encryption, and then do the server call to update the
        // appointment's owner id
        AppointmentFilter filter = new AppointmentFilter();
        // The backend filters appointments by the encrypted owner id, so the id is encrypted the
        // same way the owner reference is stored.
        filter.setOwnerIdEncrypted(encryptPatientId(patientToRemoveUid));
        Collection<Appointment> appointmentsToReassign = new ArrayList<>();

        Collection<Appointment> response;
        final int pagingLimit = 500;
        // Each page starts at the number already collected and holds up to 500. A short page ends
        // the loop; for example, 1200 appointments arrive as 500, 500 and 200.
        do {

            response = shell.getAppointmentService().findAppointmentsByFilter(filter,
                    new ListPage(appointmentsToReassign.size(), pagingLimit));
            appointmentsToReassign.addAll(response);

            response = response.size() >= pagingLimit ? response : new ArrayList<Appointment>();
        } while (!response.isEmpty());

        // All appointments are moved to the kept patient before anything is deleted, so none stays
        // attached only to the removed patient.
        for (Appointment appointment : appointmentsToReassign) {
            appointment.setOwnerId(patientToKeep.getId());
        }

        Collection<AppointmentEncrypted> encryptedAppointments = shell.getAppointmentCryptoService()
                .encryptAppointments(appointmentsToReassign, true, true, null);

        shell.getBackendProxyFactory()
                .createProxy("Appointment", com.jalmenex.life.appointment.api.AppointmentService.class)
                .updateAppointment(encryptedAppointments);

        // Goes through updatePatients, so the merged patient is validated again and the zip index
        // blob is updated.
        patientToKeep = updatePatients(Collections.singleton(patientToKeep)).iterator().next();

        // Remove the second patient from system
        if (patientToRemove != null && patientToRemove.getExId() != null && !patientToRemove.getExId().isEmpty()) {
            deletePatientsByExId(Collections.singleton(patientToRemove.getExId()));
        } else {
            deletePatients(Collections.singleton(patientToRemoveUid));
        }

        return patientToKeep;
    }


    @Nullable
    public Collection<Patient> findPatientsWithACgmId(@Nonnull ListPage listPage) {
        // The page is normalized the same way as in getPatientsByListPage.
        listPage = ListPage.checkListPage(listPage, 500);

        synchronizePatientLookup();

        List<String> found = new ArrayList<>();
        int current = 0;
        // Paging counts over the lookup's HashMap iteration order, so pages are consistent only
        // while the map is unchanged.
        for (PatientIndex patient : shell.getLoginState().getPatientLookup().values()) {
            if (StringUtils.isNotEmpty(patient.getCgmId())) {
                // Skips the first start patients that have a cgmId and then collects ids until
                // rows are gathered.
                if (current < listPage.getStart().intValue()) {
                    current++;
                } else if (found.size() < listPage.getRows().intValue()) {
                    found.add(patient.getId());
                }
            }
            if (found.size() >= listPage.getRows().intValue()) {
                break;
            }
        }

        return findPatientsById(found, false);
    }


    /**
     * Encrypts a patient id with the institution's private symmetric key.
     *
     * @param dataToEncrypt The data that needs to be encrypted, mostly as it is needed for backend search operations.
     * @return the encrypted id
     */
    private byte[] encryptPatientId(@Nonnull String dataToEncrypt) {
        // Converts the UUID string to its bytes and encrypts them as one AES block with the
        // session's private symmetric key.
        try {
            byte[] uidBytes = UUIDTools.toBytes(UUIDTools.fromString(dataToEncrypt));
            return CryptoEngine.getSoftwareCrypt()
                    .aesEncryptSingleBlock(shell.getLoginState().getPrivateSymRC(), uidBytes);
        } catch (GeneralSecurityException e) {
            throw new BadStateException("This should never happen because practice always has private key to encrypt ownerId");
        }
    }

    public Map<String, Boolean> patientsExist(@Nonnull Collection<String> cgmIds) {
        // Passes the cgmIds straight to the backend and returns its map without touching the
        // lookup.
        return shell.getBackendProxyFactory()
            .createProxy("ProStorage", com.jalmenex.life.prostorage.api.PatientManagementService.class)
            .patientsExist(cgmIds);
    }
}
