/*
 * Manages emergency access for the logged-in user. One settings entry, stored through the medical
 * service under the type emergency.Settings, holds a random 32-byte emergency key and the list of
 * emergency pins. Activating a pin derives a credential from that pin, encrypts the emergency key
 * to the credential's public key and registers the credential with the authentication service.
 * Enable, disable and revoke find that server credential again through a hex SHA-256 claim of the
 * pin. Emergency entries hold each medical data object's key encrypted with the emergency key, and
 * adding or removing entries rewrites the settings entry so its modification date moves.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.authentication.AuthKey;
import com.jalmenex.life.authentication.CredentialUtil;
import com.jalmenex.life.client.data.MDO;
import com.jalmenex.life.client.util.Hex;
import com.jalmenex.life.client.util.TokenGenerator;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.common.exceptions.ElementNotFoundException;
import com.jalmenex.life.mdm.core.personal.Profile;
import com.jalmenex.life.mdm.emergency.Pin;
import com.jalmenex.life.mdm.emergency.Settings;
import com.jalmenex.life.medicaldata.api.EmergencyDataService;
import com.jalmenex.life.medicaldata.api.MedicalDataService;
import com.jalmenex.life.medicaldata.dto.EmergencyEntry;
import com.jalmenex.life.medicaldata.dto.MedicalDataObject;
import com.jalmenex.life.pki.api.ClaimService;
import com.jalmenex.life.pki.api.CredentialService;
import com.jalmenex.life.pki.dto.Claim;
import com.jalmenex.life.pki.dto.Credential;
import com.jalmenex.life.security.api.AuthenticationService;
import com.jalmenex.life.security.exceptions.AuthenticationException;
import com.compugroup.vitax.crypto.CryptoEngine;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * Implementation of the EmergencyService
 */
public class EmergencyServiceImpl implements EmergencyService {

    /**
     * Entry type used both to query and to create the settings entry, so each lookup and write in
     * this class targets the same type.
     */
    public static final String EMERGENCY_SETTINGS = "emergency.Settings";

    private final AuthenticationService authenticationService;

    private final EmergencyDataService emergencyDataService;

    private final MedicalDataService medicalDataService;

    private final Shell shell;

    /**
     * Software crypto engine used for hashing, AES and ECIES encryption and random key generation,
     * obtained once in the constructor.
     */
    private final CryptoEngine crypt;

    public EmergencyServiceImpl(final Shell shell, final AuthenticationService authenticationService, final EmergencyDataService emergencyDataService,
            final MedicalDataService medicalDataService) {
        this.shell = shell;
        this.authenticationService = authenticationService;
        this.emergencyDataService = emergencyDataService;
        this.medicalDataService = medicalDataService;
        crypt = CryptoEngine.getSoftwareCrypt();

    }

    /**
     * @return The emergency pin.
     */
    @Override
    @Nonnull
    public String generateEmergencyPin() {
        // checkEmergencyPin accepts a pin only when its last four characters equal what
        // TokenGenerator.appendFirstFourSha256Bytes produces for the rest of the pin.
        return TokenGenerator.generate( 5, 5 );
    }

    /**
     * Checks if a given pin is a valid emergency pin.
     * The last 4 characters of the pin must match the characters that
     * TokenGenerator derives from the SHA-256 hash of the rest of the pin.
     *
     * @param emergencyPin The emergency pin string with 4 check characters attached.
     * @return True if the pin is valid.
     */
    @Override
    public boolean checkEmergencyPin( final String emergencyPin ) {
        // The last 4 characters are the check value. A null pin or one shorter than 4 characters
        // is not valid.
        if( emergencyPin == null || emergencyPin.length() < 4 ) {
            return false;
        }
        // For a 9-character pin, characters 0 to 4 form the body that is hashed and characters 5
        // to 8 are compared as the check value.
        final String pin = emergencyPin.substring( 0, emergencyPin.length() - 4 );

        final StringBuilder stringBuilder = new StringBuilder( 4 );

        TokenGenerator.appendFirstFourSha256Bytes( pin, stringBuilder );

        final String fourDigitsFromPin = emergencyPin.substring( emergencyPin.length() - 4, emergencyPin.length() );

        // String.equals makes the check exact and case-sensitive.
        return stringBuilder.toString().equals( fourDigitsFromPin );
    }

    /**
     * Authenticates with the password, derives a credential from the pin, encrypts the emergency
     * key to it, registers it on the server, then appends a new active Pin to the settings and
     * stores them. A GeneralSecurityException becomes BadStateException, while IOException and
     * AuthenticationException propagate to the caller.
     */
    @Override
    public Pin activateEmergencyPin(
            @Nonnull final String password,
            @Nonnull final String pinCode,
            @Nonnull final String pinName,
            @Nullable final String pinMounting ) throws IOException, AuthenticationException {

        try {
            // Get or create settings
            MDO emergencySettingsMdo = getEmergencySettings();
            final Settings emergencySettings;
            String mdoId = null;
            // On first activation the settings are created with a fresh emergency key, and mdoId
            // stays null so storeEmergencySettings creates a new entry instead of updating one.
            if( emergencySettingsMdo == null ) {
                emergencySettings = initializeEmergencySettings();
            } else {
                emergencySettings = (Settings) emergencySettingsMdo.getValue();
                mdoId = emergencySettingsMdo.getId();
            }

            LoginServiceImpl loginService = shell.getRawLoginService();
            // The password signs an auth token for the current login claim; that token is needed
            // later to create the credential on the server.
            AuthKey authKey = loginService.getAndSignAuthToken( shell.getLoginState().getClaim(), shell.getLoginState().getClaimType(), password );
            ECPublicKey publicKey = CredentialUtil.createPublicKey( authKey.getToken().getPublicKey(), authKey.getToken().getPublicKeyFormat() );

            // The claim is the hex SHA-256 of the pin, the same value disable, enable and revoke
            // compute to locate this credential again.
            String claim = getClaimForPinCode( pinCode );

            // Derive a new credential from the pin
            Credential emergencyPinCredential = CredentialUtil
                    .deriveCredential( shell.getLoginState().getPrivateRC(), pinCode, publicKey.getParams(), authKey.getToken().getPublicKeyParameters() )
                    .getPublicCredential();

            // Set claim values
            emergencyPinCredential.setClaim( claim );
            // The claim type must match the EmergencyPin type used by findNormalizedClaim and
            // deleteCredential elsewhere in this class.
            emergencyPinCredential.setClaimType( "EmergencyPin" );
            emergencyPinCredential.setValid( true );

            // Encrypt the emergency key with the public key of the new credential
            ECPublicKey emergencyCredentialPublicKey = CredentialUtil
                    .createPublicKey( emergencyPinCredential.getPublicKey(), emergencyPinCredential.getPublicKeyFormat() );
            // ECIES encryption to the credential's public key means only the matching private key
            // can recover the emergency key.
            byte[] encryptedEmergencyKey = crypt.eciesEncrypt( emergencyCredentialPublicKey, emergencySettings.getEmergencyKey() );

            // The encrypted emergency key travels to the server as the credential's intermediate
            // private key, with format RAW.
            emergencyPinCredential.setIntermediatePrivateKey( encryptedEmergencyKey );
            emergencyPinCredential.setIntermediatePrivateKeyFormat( "RAW" );

            // Store the encrypted emergency key on the server
            authenticationService.createCredential( authKey.getToken(), emergencyPinCredential );

            // Create the pin
            final Pin emergencyPin = new Pin();
            // The pin code itself is kept in the settings so findEmergencyPinByCode can later
            // match it by equality.
            emergencyPin.setEmergencyPin( pinCode );
            emergencyPin.setName( pinName );
            emergencyPin.setMounting( pinMounting );
            emergencyPin.setDate( DateTime.now() );
            emergencyPin.setActive( true );

            // Add the new pin
            emergencySettings.getEmergencyPins().add( emergencyPin );

            // Store the settings
            storeEmergencySettings( mdoId, emergencySettings );

            // The returned Pin is the same object that was added to the stored settings list.
            return emergencyPin;
        } catch( GeneralSecurityException exn ) {
            throw new BadStateException( "Failed to derive key" );
        }

    }

    /**
     * Marks the pin inactive locally and disables its server credential, found through the hashed
     * claim. Throws ElementNotFoundException when there are no settings or no pin with this code.
     * Settings are written only after the server call returns.
     */
    @Override
    public void disableEmergencyPin( @Nonnull final String pinCode ) throws IOException {

        MDO emergencySettingsMdo = getEmergencySettings();
        if( emergencySettingsMdo == null ) {
            throw new ElementNotFoundException( "No emergency settings exist yet" );
        }
        final Settings emergencySettings = (Settings) emergencySettingsMdo.getValue();

        // Get the used pin
        Pin pinToDisable = findEmergencyPinByCode( emergencySettings, pinCode );

        // Disable the pin
        pinToDisable.setActive( false );
        // storeEmergencySettings sets the modification date again when it writes.
        emergencySettings.setLastModificationDate( DateTime.now() );

        String normalizedClaim = getClaimForPinCode( pinCode );
        // The PKI proxy looks up the claim by its hex hash and the EmergencyPin type to reach the
        // credential id.
        Claim claim = shell.getBackendProxyFactory().createProxy( "Pki", ClaimService.class ).findNormalizedClaim( normalizedClaim, "EmergencyPin" );

        shell.getBackendProxyFactory().createProxy( "Pki", CredentialService.class ).disableCredential( claim.getCredential().getId() );

        storeEmergencySettings( emergencySettingsMdo.getId(), emergencySettings );

    }

    /**
     * Mirror of disableEmergencyPin: sets the pin active, enables its server credential, then
     * stores the settings.
     */
    @Override
    public void enableEmergencyPin( @Nonnull final String pinCode ) throws IOException {

        MDO emergencySettingsMdo = getEmergencySettings();
        if( emergencySettingsMdo == null ) {
            throw new ElementNotFoundException( "No emergency settings exist yet" );
        }
        final Settings emergencySettings = (Settings) emergencySettingsMdo.getValue();

        // Get the used pin
        Pin pinToEnable = findEmergencyPinByCode( emergencySettings, pinCode );

        // activate the pin
        pinToEnable.setActive( true );
        emergencySettings.setLastModificationDate( DateTime.now() );

        String normalizedClaim = getClaimForPinCode( pinCode );
        Claim claim = shell.getBackendProxyFactory().createProxy( "Pki", ClaimService.class ).findNormalizedClaim( normalizedClaim, "EmergencyPin" );

        // The credential is enabled before the settings are written.
        shell.getBackendProxyFactory().createProxy( "Pki", CredentialService.class ).enableCredential( claim.getCredential().getId() );

        storeEmergencySettings( emergencySettingsMdo.getId(), emergencySettings );

    }

    /**
     * Builds the server claim for a pin by hashing the pin's bytes with SHA-256 and hex-encoding
     * the result, so every claim is 64 hex characters for the 32-byte hash.
     */
    @Nonnull
    private String getClaimForPinCode( @Nonnull final String pinCode ) {
        // Generate a "claim" from the pin
        final byte[] rawpin = CryptoEngine.password2bytes( pinCode.toCharArray() );
        final byte[] rawClaim = crypt.sha256( rawpin );
        return Hex.encodeHexString( rawClaim );
    }

    /**
     * Linear scan that returns the first pin whose code equals pinCode and throws
     * ElementNotFoundException if none match.
     */
    @Nonnull
    private Pin findEmergencyPinByCode( @Nonnull final Settings emergencySettings, @Nonnull final String pinCode ) {
        Pin pinForCode = null;
        for( Pin emergencyPin : emergencySettings.getEmergencyPins() ) {
            if( emergencyPin.getEmergencyPin().equals( pinCode ) ) {
                pinForCode = emergencyPin;
                break;
            }
        }
        if( pinForCode == null ) {
            throw new ElementNotFoundException( "This emergency pin does not exist yet" );
        }
        return pinForCode;
    }

    /**
     * Unlike enable and disable, this requires the password, because deleting the server
     * credential needs a signed auth token. It removes the pin from the settings entirely rather
     * than deactivating it.
     */
    @Override
    public void revokeEmergencyPin( @Nonnull final String password, @Nonnull String pinCode ) throws IOException, AuthenticationException {

        // Authenticate with the password
        LoginServiceImpl loginService = shell.getRawLoginService();
        // Authentication happens before the settings are read, so a wrong password fails before
        // any change is made.
        AuthKey authKey = loginService.getAndSignAuthToken( shell.getLoginState().getClaim(), shell.getLoginState().getClaimType(), password );

        MDO emergencySettingsMdo = getEmergencySettings();
        if( emergencySettingsMdo == null ) {
            throw new ElementNotFoundException( "No emergency settings exist yet" );
        }
        final Settings emergencySettings = (Settings) emergencySettingsMdo.getValue();

        // Find the pin with exactly this code
        Pin pinToRevoke = null;
        // The loop does not break, so when several pins share the code, the last match is the one
        // removed.
        for( Pin pin : emergencySettings.getEmergencyPins() ) {
            if( pinCode != null && pinCode.equals( pin.getEmergencyPin() ) ) {
                pinToRevoke = pin;
            }
        }

        if( pinToRevoke == null ) {
            // A missing pin here raises BadArgumentException, not the ElementNotFoundException
            // thrown by findEmergencyPinByCode.
            throw new BadArgumentException( "The Emergency PIN-Code " + pinCode + " does not exist" );
        }

        // Enforce removal
        emergencySettings.getEmergencyPins().remove( pinToRevoke );

        // Generate a "claim" from the pin
        String claim = getClaimForPinCode( pinCode );

        // Finally delete the credential on the server
        authenticationService.deleteCredential( authKey.getToken(), claim, "EmergencyPin" );

        // Settings are stored only after the server credential has been deleted.
        storeEmergencySettings( emergencySettingsMdo.getId(), emergencySettings );
    }

    /**
     * Changes only the pin's name and mounting. It makes no server call and needs no password.
     */
    @Override
    public void updateEmergencyPinInfo( @Nonnull final String pinCode, @Nonnull final String pinName, @Nullable final String pinMounting ) throws IOException {
        final MDO emergencySettingsMdo = getEmergencySettings();
        if( emergencySettingsMdo == null ) {
            throw new ElementNotFoundException( "No emergency settings exist yet" );
        }

        final Settings settings = (Settings) emergencySettingsMdo.getValue();
        final Pin pinToUpdate = findEmergencyPinByCode( settings, pinCode );

        // Update pin properties
        pinToUpdate.setName( pinName );
        pinToUpdate.setMounting( pinMounting );
        settings.setLastModificationDate( DateTime.now() );

        storeEmergencySettings( emergencySettingsMdo.getId(), settings );
    }

    /**
     * Creates settings in memory with a random 32-byte emergency key and an empty mutable pin
     * list; callers must store them.
     */
    @Nonnull
    private Settings initializeEmergencySettings() {
        Settings emergencyPinStore = new Settings();
        emergencyPinStore.setEmergencyKey( crypt.random( 32 ) );
        emergencyPinStore.setEmergencyPins( new ArrayList<Pin>() );
        return emergencyPinStore;
    }

    /**
     * Stamps the settings with the current time, then creates a new emergency.Settings entry when
     * mdoId is null or updates the existing entry otherwise.
     */
    private void storeEmergencySettings( @Nullable final String mdoId, @Nonnull final Settings emergencySettings ) throws IOException {
        final MedicalService medicalService = shell.getRawMedicalService();
        emergencySettings.setLastModificationDate( DateTime.now() );
        if( mdoId == null ) {
            medicalService.createEntry( EMERGENCY_SETTINGS, null, emergencySettings, DateTime.now() );
        } else {
            medicalService.updateEntry( mdoId, emergencySettings, DateTime.now() );
        }
    }

    /**
     * Returns the first settings entry the medical service yields, or null when none exists.
     */
    @Nullable
    private MDO getEmergencySettings() {
        Collection<MDO> entries = shell.getRawMedicalService().getEntriesForTargetClass( null, null, new String[] { EMERGENCY_SETTINGS }, null, null, Settings.class );
        Iterator<MDO> emergencySettingsIterator = entries.iterator();
        if( emergencySettingsIterator.hasNext() ) {
            return emergencySettingsIterator.next();
        } else {
            return null;
        }
    }

    /**
     * Returns the settings value of that entry, or null when no settings exist.
     */
    private Settings getSettings() {
        MDO settingsMdo = getEmergencySettings();
        if( settingsMdo != null ) {
            return (Settings) settingsMdo.getValue();
        }
        return null;
    }

    @Nullable
    @Override
    public Collection<Pin> getEmergencyPins() {

        Settings settings = getSettings();
        if( settings != null ) {
            // This is the list held by the freshly fetched settings object, so changing it is not
            // stored.
            return settings.getEmergencyPins();
        }

        // Null rather than an empty collection signals that no settings exist yet.
        return null;
    }

    @Nullable
    @Override
    public DateTime getLastModificationDate() {

        Settings settings = getSettings();
        if( settings != null ) {
            return settings.getLastModificationDate();
        }

        // Null when no settings exist; otherwise the date of the last store, which also moves when
        // entries are added or removed.
        return null;
    }

    @Override
    @Nonnull
    public Collection<MDO> getEntries() {
        // Emergency entries come back encrypted and are decrypted through the medical service.
        final Collection<MedicalDataObject> entries = emergencyDataService.getEntries();
        final MedicalServiceImpl medicalService = shell.getRawMedicalService();
        return medicalService.decrypt( entries, null, null);
    }

    @Nonnull
    @Override
    public Collection<String> getEntryIds() {
        // Ids come straight from the emergency data service without decryption.
        return emergencyDataService.getEntryIds();
    }

    @Nullable
    @Override
    public Collection<MDO> findEntriesByTypes( @Nonnull final Collection<String> mdoTypes ) {

        // Null or empty types are rejected; a valid call that matches nothing returns null
        // instead.
        if (mdoTypes == null || mdoTypes.isEmpty()) {
            throw new BadArgumentException("Types must not be null or empty.");
        }

        // Created lazily, so the method returns null both when there are no entries and when no
        // entry's type is in mdoTypes.
        List<MDO> entriesByTypes = null;

        Collection<MedicalDataObject> allEntries = emergencyDataService.getEntries();
        if ( allEntries != null && ! allEntries.isEmpty() ) {

            final MedicalServiceImpl medicalService = shell.getRawMedicalService();
            Collection<MDO> decryptedMdos = medicalService.decrypt( allEntries, null, null );

            for ( MDO decryptedMdo : decryptedMdos ) {
                if ( mdoTypes.contains( decryptedMdo.getType() ) ) {
                    if ( entriesByTypes == null ) {
                        entriesByTypes = new ArrayList<>();
                    }
                    entriesByTypes.add( decryptedMdo );
                }
            }
        }

        return entriesByTypes;
    }

    /**
     * Ensures a settings entry exists and rewrites it so its modification date moves, creating
     * settings with a new key on first use. Returns the settings whose emergency key callers use.
     * An IOException becomes BadStateException, with the cause kept.
     */
    private Settings touchEmergencySettings() {

        try {

            final MDO emergencySettingsMdo = getEmergencySettings();
            final Settings emergencySettings;

            if( emergencySettingsMdo == null ) {
                emergencySettings = initializeEmergencySettings();
                storeEmergencySettings( null, emergencySettings );

            } else {
                emergencySettings = (Settings) emergencySettingsMdo.getValue();
                storeEmergencySettings( emergencySettingsMdo.getId(), emergencySettings );
            }

            return emergencySettings;

        } catch( IOException exn ) {
            throw new BadStateException( "Failed to process emergency settings", exn );
        }
    }

    @Override
    public void addEntries( @Nonnull final Collection<MDO> mdos ) throws IOException {

        // The settings are touched first, which also supplies the emergency key for encrypting
        // each entry; this write happens even if later steps fail.
        final Settings emergencySettings = touchEmergencySettings();

        // Each MDO that already carries a key is encrypted directly, and only the ids of keyless
        // MDOs are collected for one batch key request.
        Collection<EmergencyEntry> emergencyEntries = new ArrayList<>( mdos.size() );
        Collection<String> mdosWithoutKeys = new ArrayList<>( 0 );

        for( MDO mdo : mdos ) {
            if ( mdo.getKey() == null ) {
                mdosWithoutKeys.add( mdo.getId() );
            } else {
                createEmergencyEntry( emergencySettings, emergencyEntries, mdo.getId(), mdo.getKey() );
            }
        }

        if ( ! mdosWithoutKeys.isEmpty() ) {
            // One request fetches the encrypted keys of all keyless MDOs, and each key is then
            // decrypted with the current user's keys.
            final Collection<MedicalDataObject> mdoKeys = medicalDataService.getMdoKeys( mdosWithoutKeys, null, null, null );
            for( MedicalDataObject mdo : mdoKeys ) {

                byte[] key;
                try {
                    // Passing null means any symmetric copy of the key produced while decrypting
                    // is discarded.
                    key = getMdoKey( mdo, null );
                } catch (GeneralSecurityException e) {
                    throw new BadStateException("Decrypting the MDOs key failed");
                }
                createEmergencyEntry( emergencySettings, emergencyEntries, mdo.getId(), key );
            }
        }

        // All entries are sent in one createEntries call after every key has been encrypted.
        emergencyDataService.createEntries( emergencyEntries );
    }

    /**
     * Prefers the AES-wrapped key, decrypted with the private symmetric key, and falls back to the
     * ECIES-wrapped key, decrypted with the private key. Empty arrays count as absent. When both
     * are absent it throws BadArgumentException.
     */
    private byte[] getMdoKey( @Nonnull MedicalDataObject mdo, @Nullable Map<String, byte[]> newSymmetricKeys ) throws GeneralSecurityException {
        byte[] key;
        if (mdo.getCurrentUserSymmetricKey() != null && mdo.getCurrentUserSymmetricKey().length > 0) {
            key = crypt.aesDecrypt( shell.getLoginState().getPrivateSymRC(), mdo.getCurrentUserSymmetricKey());
        } else if ( mdo.getCurrentUserKey() != null && mdo.getCurrentUserKey().length > 0) {
            key = crypt.eciesDecrypt( shell.getLoginState().getPrivateRC(), mdo.getCurrentUserKey() );

            // add currentuser symmetric key, if there is no one
            if ( newSymmetricKeys != null ) {
                // When a map is given, the AES-wrapped copy is recorded under the MDO id.
                newSymmetricKeys.put( mdo.getId(), crypt.aesEncrypt( shell.getLoginState().getPrivateSymRC(), key));
            }
        } else {
            throw new BadArgumentException("Server returned an MDO without any encrypted keys");
        }
        return key;
    }

    /**
     * Encrypts one MDO key with the emergency key using AES and appends an entry for that id to
     * the caller's collection. An encryption failure becomes BadStateException.
     */
    private void createEmergencyEntry(Settings emergencySettings, Collection<EmergencyEntry> emergencyEntries, String id, byte[] key) {
        byte[] encryptedMdoKey;
        try {
            encryptedMdoKey = crypt.aesEncrypt( emergencySettings.getEmergencyKey(), key);
        } catch (GeneralSecurityException e) {
            throw new BadStateException("Encryption of mdo key with emergency key failed");
        }

        EmergencyEntry emergencyEntry = new EmergencyEntry();
        emergencyEntry.setMdoId( id );
        emergencyEntry.setEmergencyKey( encryptedMdoKey );
        emergencyEntries.add( emergencyEntry );
    }

    /**
     * Deletes the entries, then touches the settings so the last modification date reflects the
     * change.
     */
    @Override
    public void removeEntriesByIds( @Nonnull final Collection<String> mdoIds ) {
        emergencyDataService.deleteEntries( mdoIds );
        touchEmergencySettings();
    }

    /**
     * Same as removeEntriesByIds, after collecting the id of each given MDO.
     */
    @Override
    public void removeEntries( @Nonnull final Collection<MDO> mdos ) {

        Collection<String> mdoIds = new ArrayList<>( mdos.size() );
        for( MDO mdo : mdos ) {
            mdoIds.add( mdo.getId() );
        }

        emergencyDataService.deleteEntries( mdoIds );
        touchEmergencySettings();
    }

    @Override
    @Nullable
    public Profile getEmergencyProfile() {
        // The emergency profile is fetched by type, with null passed as the first argument.
        return shell.getRawProfileService().getProfile( null, ProfileService.ProfileType.EMERGENCY );
    }

    @Override
    public void updateEmergencyProfile( Profile profile ) {
        // Saves the given profile as the EMERGENCY profile type.
        shell.getRawProfileService().updateProfile( ProfileService.ProfileType.EMERGENCY, profile, null );
    }

    @Override
    public String getServiceName() {
        // Fixed name reported for this service.
        return "LegacyEmergencyService";
    }

}
