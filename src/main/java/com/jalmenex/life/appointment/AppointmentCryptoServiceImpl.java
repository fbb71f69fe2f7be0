/*
 * Encrypts appointments for the backend and decrypts them again, choosing keys from the logged-in
 * participant held by the shell. encryptAppointments may drop or trim patient data, sets
 * appointment times from calendars for practice logins, derives ad hoc ids, and has
 * PayloadDecryptor encrypt the payload with the key handler from getKeyHandler. Practice logins
 * also get an owner id encrypted under the practice's private symmetric key and a keyed hash of
 * the patient ex id. getDecryptedAppointment either decrypts the payload directly or, for a broker
 * practice, only maps the record. encryptAppointmentsSymmetrically re-wraps stored appointment
 * keys under the same private symmetric key in chunks.
 */
package com.jalmenex.life.appointment;

import com.jalmenex.life.appointment.api.AppointmentService;
import com.jalmenex.life.appointment.dto.AppointmentEncrypted;
import com.jalmenex.life.appointment.dto.AppointmentFilter;
import com.jalmenex.life.appointment.dto.Calendar;
import com.jalmenex.life.catalogs.api.CatalogService;
import com.jalmenex.life.client.Shell;
import com.jalmenex.life.client.data.appointment.Appointment;
import com.jalmenex.life.client.util.GuestPatientKeyHandler;
import com.jalmenex.life.client.util.InstitutionKeyHandler;
import com.jalmenex.life.client.util.KeyHandler;
import com.jalmenex.life.client.util.PatientKeyHandler;
import com.jalmenex.life.client.util.PayloadDecryptor;
import com.jalmenex.life.client.util.UUIDTools;
import com.jalmenex.life.client.util.adhoc.AdHocUtils;
import com.jalmenex.life.client.util.legacy.LegacyAppointment;
import com.jalmenex.life.client.util.legacy.detectors.AppointmentLegacyDetector;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.common.dto.UserType;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.common.exceptions.NotAuthorizedException;
import com.jalmenex.life.participant.api.InstitutionAdminService;
import com.jalmenex.life.pki.dto.Participant;
import com.jalmenex.life.serviceinformation.api.ServiceInformationService;
import com.compugroup.vitax.crypto.CryptoEngine;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.LocalDate;

/**
 * Implementation of {@link AppointmentCryptoService}.
 */
public class AppointmentCryptoServiceImpl implements AppointmentCryptoService {

    private final Shell shell;
    private final AppointmentService backendAppointmentService;
    private final PayloadDecryptor payloadDecryptor;
    private final AppointmentLegacyDetector appointmentDetector;

    /**
     * The legacy detector is built once here from a Catalogs proxy and reused for every encryption
     * call; the decryptor is shared the same way.
     */
    public AppointmentCryptoServiceImpl(Shell shell, AppointmentService backendAppointmentService) {
        this.shell = shell;
        this.backendAppointmentService = backendAppointmentService;
        payloadDecryptor = new PayloadDecryptor();
        appointmentDetector = new AppointmentLegacyDetector(this.shell.getBackendProxyFactory().createProxy("Catalogs", CatalogService.class));
    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    @Override
    public Collection<AppointmentEncrypted> encryptAppointments(@Nonnull Collection<Appointment> appointments, boolean forceKeepPatientData,
                                                                boolean update, Map<String, Calendar> calendarCache) {
        Collection<AppointmentEncrypted> encryptedAppointments = new ArrayList<AppointmentEncrypted>();

        // One cache serves every appointment in this call, so a calendar looked up for one
        // appointment is reused for the others.
        if (calendarCache == null) {
            calendarCache = new HashMap<String, Calendar>();
        }

        for (Appointment appointment : appointments) {
            byte[] patientPseudonym = null;
            // The pseudonym is only fetched when update is false; otherwise it stays null and is
            // passed as null to encryptPayload.
            if (!update) {
                patientPseudonym = this.shell.getLoginState().getPatientPseudonymsCache(
                    "AIS.eServices",
                    appointment.getPatient() != null ? appointment.getPatient().getCgmId() : null,
                    this.shell.getBackendProxyFactory().createProxy("ServiceInformation", ServiceInformationService.class),
                    this.shell.getBackendProxyFactory().createProxy("Participant", InstitutionAdminService.class));

                // Patient logins never lose patient data here; for other logins the patient is
                // either trimmed to its used data or removed entirely, before the payload is
                // encrypted.
                if (this.shell.getLoginState().getUserType() != UserType.PATIENT
                    && AppointmentUtils.canDeletePatientContext(this.shell, appointment.getPatient(), patientPseudonym)) {
                    if (forceKeepPatientData) {
                        AppointmentUtils.deleteUnusedPatientData(appointment.getPatient());
                    } else {
                        appointment.setPatient(null);
                    }
                }
            }
            if (this.shell.getLoginState().getUserType() == UserType.PRACTICE) {
                if (appointment.getCalendarExId() != null && !appointment.getCalendarExId().isEmpty()) {
                    // setTime returns the appointment that all later steps use, replacing the loop
                    // variable.
                    appointment = AppointmentUtils.setTime(shell, appointment, calendarCache);
                }
            }

            AppointmentEncrypted encryptedAppointment = new AppointmentEncrypted();
            // generate adHocId if chainGroupId, adHocSecret and adHocToken exist

            if (appointment.getChainGroupId() != null && appointment.getAdHocSecret() != null && appointment.getAdHocToken() != null) {

                // The key is derived from the secret and the token, and only the id derived from
                // that key is stored on the encrypted record; the key itself is not set on it.
                byte[] adHocKey = AdHocUtils.generateAdHocKey(appointment.getAdHocSecret(), appointment.getAdHocToken());
                byte[] adHocId = AdHocUtils.generateAdHocId(adHocKey);
                encryptedAppointment.setAdHocId(adHocId);
            }

            Participant participantDto = AppointmentUtils.getParticipantForAppointment(appointment, this.shell.getRawParticipantService());
            // The key handler is picked again for each appointment from the current login state,
            // so it always matches the user type checked above.
            this.payloadDecryptor.encryptPayload(participantDto, patientPseudonym, appointment, encryptedAppointment, appointmentDetector,
                getKeyHandler());

            AppointmentUtils.setRecurrencyTypeIfExists(appointment, encryptedAppointment);

            /* ownerId -> encrypt ownerId for practice */
            if (this.shell.getLoginState().getUserType() == UserType.PRACTICE && appointment.getOwnerId() != null
                && !appointment.getOwnerId().isEmpty()) {
                // The owner id must be a UUID string, because getOwnerIdEncrypted parses it before
                // encrypting.
                encryptedAppointment.setOwnerIdEncrypted(this.getOwnerIdEncrypted(appointment.getOwnerId()));
            }

            /* patientExId -> fill patientExId hash in encryptedAppointment if practice login. */
            if (this.shell.getLoginState().getUserType() == UserType.PRACTICE && appointment.getPatientExId() != null
                && !appointment.getPatientExId().isEmpty()) {
                encryptedAppointment.setPatientExIdHashEncrypted(this.getPatientExIdHashEncrypted(appointment.getPatientExId()));
            }

            encryptedAppointments.add(encryptedAppointment);
        }
        return encryptedAppointments;
    }

    @Override
    @Nonnull
    public Collection<AppointmentEncrypted> encryptAppointmentsSymmetrically() throws GeneralSecurityException {
        // The checks run in order so that a null login state is caught before its user type or
        // participant id is read; a failed check ends in the NotAuthorizedException below.
        if (this.shell.getLoginState() != null && this.shell.getLoginState().getUserType() == UserType.PRACTICE
            && this.shell.getLoginState().getParticipantId() != null && !this.shell.getLoginState().getParticipantId().isEmpty()) {
            AppointmentFilter filter = new AppointmentFilter();
            filter.setHasSymmetricKeyInstitution(false);
            // Only appointments dated on or after the day 90 days before today are selected, and
            // only those still without a symmetric institution key.
            LocalDate threeMonthsAgo = LocalDate.now().minusDays(90);
            filter.setDateLaterThanOrEqual(threeMonthsAgo);
            Collection<AppointmentEncrypted> result = new LinkedList<>();
            CryptoEngine crypto = CryptoEngine.getSoftwareCrypt();

            int chunkSize = 500;
            Collection<AppointmentEncrypted> response;
            do {
                // Each pass requests page 0 with up to 500 entries; a page of 499 or fewer ends
                // the loop, while a full page of exactly 500 causes one more request.
                response = this.backendAppointmentService.findAppointmentsByFilter(filter, new ListPage(0, chunkSize));
                for (AppointmentEncrypted appointment : response) {
                    // The appointment key is first unwrapped with the login's key handler, then
                    // wrapped again with AES under the practice's private symmetric key.
                    byte[] appointmentKey = this.getKeyHandler().decryptKey(appointment);
                    appointment.setSymmetricKeyInstitution(crypto.aesEncrypt(this.shell.getLoginState().getPrivateSymRC(), appointmentKey));
                }
                // The result collects what the backend returns from the update, not the locally
                // modified objects.
                result.addAll(this.backendAppointmentService.updateAppointmentSymmetricKeyInstitution(response));
            } while (response.size() >= chunkSize);

            return result;
        }
        throw new NotAuthorizedException("Only a practice may encrypt its appointments symmetrically.");
    }

    @Override
    @Nullable
    public Appointment getDecryptedAppointment(AppointmentEncrypted appointmentEncrypted, AppointmentLegacyDetector appointmentDetector,
                                               PayloadDecryptor payloadDecryptor) {

        if (appointmentEncrypted == null) {
            return null;
        }
        Appointment decrypted;
        // Direct decryption is allowed for patient logins, and for practice logins only when the
        // appointment's institution id equals the logged-in participant id.
        if (this.shell.getLoginState().getUserType() == UserType.PATIENT || (shell.getLoginState().getUserType() == UserType.PRACTICE
            && appointmentEncrypted.getInstitutionId() != null && appointmentEncrypted.getInstitutionId().equals(shell.getLoginState()
            .getParticipantId()))) {

            KeyHandler<AppointmentEncrypted> keyHandler = this.getKeyHandler();
            decrypted = payloadDecryptor.decryptPayload(appointmentEncrypted, LegacyAppointment.class, Appointment.class,
                appointmentDetector, keyHandler);

            //ownerId
            if (this.shell.getLoginState().getUserType() == UserType.PRACTICE && appointmentEncrypted.getOwnerIdEncrypted() != null
                && appointmentEncrypted.getOwnerIdEncrypted().length > 0) {
                CryptoEngine crypto = CryptoEngine.getSoftwareCrypt();
                try {
                    // The owner id is stored as a single AES block holding the UUID's bytes, the
                    // inverse of getOwnerIdEncrypted; it is only set when payload decryption
                    // returned an appointment.
                    byte[] ownerIdDecrypted = crypto.aesDecryptSingleBlock(this.shell.getLoginState().getPrivateSymRC(),
                        appointmentEncrypted.getOwnerIdEncrypted());
                    UUIDTools.fromBytes(ownerIdDecrypted);
                    if (decrypted != null) {
                        decrypted.setOwnerId(UUIDTools.fromBytes(ownerIdDecrypted).toString());
                    }
                } catch (GeneralSecurityException e) {
                    throw new BadStateException("This should never happen because practice always has private key to decrypt ownerId");
                }
            }

        } else if (shell.getLoginState().getUserType() == UserType.PRACTICE && shell.getLoginState().getParticipantId().equals(
            appointmentEncrypted.getBrokerId())) {
            decrypted = decryptAppointmentFromBroker(appointmentEncrypted, payloadDecryptor);
        } else {
            throw new BadStateException("The appointment is not meant to be seen by the logged in participant.");
        }
        return decrypted;
    }

    @Override
    public KeyHandler<AppointmentEncrypted> getKeyHandler() {
        KeyHandler<AppointmentEncrypted> keyHandler;
        // A missing participant id is checked first, so it selects the guest handler whatever the
        // user type; otherwise patients get the patient handler and every other user type the
        // institution handler.
        if (this.shell.getLoginState().getParticipantId() == null) {
            keyHandler = new GuestPatientKeyHandler<AppointmentEncrypted>(shell);
        } else if (UserType.PATIENT == this.shell.getLoginState().getUserType()) {
            keyHandler = new PatientKeyHandler<AppointmentEncrypted>(this.shell);
        } else {
            keyHandler = new InstitutionKeyHandler<AppointmentEncrypted>(this.shell);
        }
        return keyHandler;
    }

    @Override
    public byte[] getOwnerIdEncrypted(String ownerId) {
        CryptoEngine crypt = CryptoEngine.getSoftwareCrypt();
        byte[] symRC = this.shell.getLoginState().getPrivateSymRC();
        try {
            // A UUID has 128 bits, which fills exactly one AES block, so a single-block encryption
            // suffices.
            byte[] uidBytes = UUIDTools.toBytes(UUIDTools.fromString(ownerId));
            return crypt.aesEncryptSingleBlock(symRC, uidBytes);
        } catch (GeneralSecurityException e) {
            throw new BadStateException("This should never happen because practice always has private key to encrypt ownerId");
        }
    }

    @Override
    public byte[] getPatientExIdHashEncrypted(String patientExId) {
        byte[] symRC = this.shell.getLoginState().getPrivateSymRC();
        CryptoEngine crypt = CryptoEngine.getSoftwareCrypt();
        String encoding = "UTF-8";
        try {
            // HMAC-SHA256 keyed with the practice's private symmetric key over the UTF-8 bytes is
            // deterministic, so the same patient ex id always yields the same 32-byte value under
            // the same key.
            return crypt.hmac256(symRC, patientExId.getBytes(Charset.forName(encoding)));
        } catch (UnsupportedCharsetException e) {
            // Both failure kinds are rethrown as unchecked BadStateException, so callers see no
            // checked exception.
            throw new BadStateException("Could not get patientExId bytes because encoding \"" + encoding + "\" is missing.");
        } catch (GeneralSecurityException e) {
            throw new BadStateException("Could not digest patientExId.");
        }
    }

    /**
     * Maps an appointment seen by the practice acting as broker and decrypts the broker's patient id.
     */
    private Appointment decryptAppointmentFromBroker(AppointmentEncrypted appointmentEncrypted, PayloadDecryptor payloadDecryptor) {
        Appointment decrypted = new Appointment();
        // Only the mapping runs here, with null as third argument; fields that need payload
        // decryption are not filled on this path.
        payloadDecryptor.mapDtoToDco(appointmentEncrypted, decrypted, null);

        // The broker's patient id is decrypted like the owner id: one AES block under the private
        // symmetric key, read back as a UUID; a null or empty value leaves it unset.
        if (appointmentEncrypted.getBrokersPatientIdEncrypted() != null && appointmentEncrypted.getBrokersPatientIdEncrypted().length > 0) {
            CryptoEngine crypto = CryptoEngine.getSoftwareCrypt();
            try {
                byte[] brokersPatientIdBytes = crypto.aesDecryptSingleBlock(shell.getLoginState().getPrivateSymRC(),
                    appointmentEncrypted.getBrokersPatientIdEncrypted());
                decrypted.setBrokersPatientId(UUIDTools.fromBytes(brokersPatientIdBytes).toString());
            } catch (GeneralSecurityException e) {
                throw new BadStateException("Could not decrypt brokers patientId.");
            }
        }

        return decrypted;
    }
}
