package com.jalmenex.life.client.util.adhoc;

import com.jalmenex.life.shared.cdm.Patient;
import com.compugroup.vitax.crypto.CryptoEngine;

import javax.annotation.Nullable;

public class AdHocUtils {

    /**
     * Changing this changes every derived key and token ID, so objects stored earlier could no
     * longer be found or decrypted.
     */
    private static final int AD_HOC_SCRAM_ITERATIONS = 200_000;
    private static final int AD_HOC_TOKEN_LENGTH = 16;
    private static final int AD_HOC_ID_LENGTH = 16;

    private static final CryptoEngine crypt = CryptoEngine.getSoftwareCrypt();

    private AdHocUtils() {
    }

    /**
     * The ID of the encrypted object is taken directly from the key without any further in-direction.
     * This method stores the first half of the SHA-256 hash of the AdHocKey as an ID.
     *
     * @param adHocKey the key used to encrypt the object
     * @return the generated id
     */
    public static byte[] generateAdHocId(byte[] adHocKey) {
        byte[] sha256 = crypt.sha256(adHocKey);
        byte[] result = new byte[AD_HOC_ID_LENGTH];
        // Keeps the first 16 of the 32 hash bytes.
        System.arraycopy(sha256, 0, result, 0, result.length);
        return result;
    }

    /**
     * Generates a random AdHocToken
     */
    public static byte[] generateAdHocToken() {
        return crypt.random(AD_HOC_TOKEN_LENGTH);
    }

    /**
     * Derive a 256 bit encryption key from the secret and the token
     */
    public static byte[] generateAdHocKey(String adHocSecret, byte[] adHocToken) {
        // 256 / 8 = 32 bytes, with the token acting as salt.
        return crypt.pbkdf2(adHocSecret.toCharArray(), adHocToken, AD_HOC_SCRAM_ITERATIONS, 256 / 8);
    }

    /**
     * Generate the internal ID from the adHocToken.
     */
    public static byte[] generateAdHocTokenId(byte[] adHocToken) {
        // The fixed password lets the token ID be computed from the token alone, without the
        // secret.
        byte[] pseudoKey = crypt.pbkdf2("access".toCharArray(), adHocToken, AD_HOC_SCRAM_ITERATIONS, 256 / 8);
        return generateAdHocId(pseudoKey);
    }

    /**
     * Generate the adHocSecret from the date of birth of the given patient.
     */
    public static @Nullable
    String getAdHocSecret(@Nullable Patient patient) {
        if (patient != null && patient.getPersonalData() != null && patient.getPersonalData().getDateOfBirth() != null) {
            // For example "1980-03-07". Encryption and decryption must format the date
            // identically.
            return patient.getPersonalData().getDateOfBirth().toString("yyyy-MM-dd");
        }
        return null;
    }

}
