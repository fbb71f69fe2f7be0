package com.jalmenex.life.appointment;

import com.jalmenex.life.appointment.dto.AppointmentEncrypted;
import com.jalmenex.life.appointment.dto.Calendar;
import com.jalmenex.life.client.data.appointment.Appointment;
import com.jalmenex.life.client.util.KeyHandler;
import com.jalmenex.life.client.util.PayloadDecryptor;
import com.jalmenex.life.client.util.legacy.detectors.AppointmentLegacyDetector;
import com.jalmenex.life.core.LifeService;

import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides methods to encrypt, decrypt and deal with encrypted appointments.
 */
public interface AppointmentCryptoService extends LifeService {

    /**
     * Name under which this service is identified. The implementation returns it from
     * getServiceName. Encryption and decryption both choose their key handler from the current
     * login state, so data encrypted under one login type is read back with the key handler of the
     * reading login.
     */
    String SERVICE_NAME = "AppointmentCryptoService";

    /**
     * Encrypts the given appointments.
     *
     * @param appointments         Appointments that should be encrypted.
     * @param forceKeepPatientData If true and the patient context may be deleted, only the unused patient data is removed
     *                             instead of removing the whole <code>patient</code> object from the appointment.
     * @param update               <code>true</code> if you would like not to update patient pseudonyms, but just the appointment. <code>false</code> if you
     *                             additionally want to update patient pseudonyms.
     * @param calendarCache        Cache of calendars used while setting the appointment times. If <code>null</code>, a new cache will be created.
     * @return An encrypted version of each of the appointments.
     */
    Collection<AppointmentEncrypted> encryptAppointments(@Nonnull Collection<Appointment> appointments, boolean forceKeepPatientData,
                                                         boolean update, Map<String, Calendar> calendarCache);

    /**
     * Searches for a practice's appointments that are not yet symmetrically encrypted and encrypts them symmetrically.
     *
     * @throws GeneralSecurityException If the symmetric encryption fails.
     */
    @Nonnull
    Collection<AppointmentEncrypted> encryptAppointmentsSymmetrically() throws GeneralSecurityException;

    /**
     * Decrypts and returns an Appointment from its encrypted version.
     *
     * @param appointmentEncrypted Encrypted version of appointment
     * @param appointmentDetector  Detector that handles mapping of old data.
     * @param payloadDecryptor     Decryptor that handles decryption of encrypted data
     * @return Decrypted and mapped appointment. Returns null if the given appointmentEncrypted is null.
     */
    @Nullable
    Appointment getDecryptedAppointment(AppointmentEncrypted appointmentEncrypted, AppointmentLegacyDetector appointmentDetector,
                                        PayloadDecryptor payloadDecryptor);

    /**
     * Generates suitable key handler for appointments based on loginState.
     */
    KeyHandler<AppointmentEncrypted> getKeyHandler();

    /**
     * Encrypts the ownerId with the practice's private symmetric key.
     *
     * @param ownerId the owner id to encrypt
     * @return the encrypted ownerId
     */
    byte[] getOwnerIdEncrypted(String ownerId);

    /**
     * Hashes the ex id value for a patient with the practice's private symmetric key.
     *
     * @param patientExId the patient ex id to hash
     * @return the hashed patientExId for practice.
     */
    byte[] getPatientExIdHashEncrypted(String patientExId);
}
