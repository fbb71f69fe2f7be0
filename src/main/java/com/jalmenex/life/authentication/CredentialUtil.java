/*
 * Turns passwords, software EC keys and security answers into credential material, and uses that
 * material to sign authentication challenges. deriveCredentialKeysPassword stretches a secret with
 * a salt and iteration count, then splits the result into an authentication key and a derivation
 * key. The creation methods (createCredentialForSoftwareKey, deriveCredential) store an EC private
 * key in a Credential, AES-encrypted under the derivation key. The upgrade methods re-key an
 * existing LoginState. resolveCredentialKeys and signToken later decrypt that private key and
 * answer an AuthToken challenge.
 */
package com.jalmenex.life.authentication;

import com.jalmenex.life.client.util.LoginState;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.pki.dto.Credential;
import com.jalmenex.life.pki.dto.Participant;
import com.jalmenex.life.security.api.AuthenticationService;
import com.jalmenex.life.security.dto.AuthToken;
import com.jalmenex.life.security.exceptions.AuthenticationException;
import com.compugroup.vitax.crypto.CryptoEngine;
import com.compugroup.vitax.crypto.DerivedKeyPair;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds only static helpers and has a private constructor, so it is never instantiated.
 */
public class CredentialUtil {
    private CredentialUtil() {
    }

    /**
     * Sets the random salt length in bytes, and is also reused as the pbkdf2 output length, so
     * changing it changes every derived key.
     */
    private static final int SCRAM_SALT_LENGTH = 32;
    private static final int SCRAM_PASSWORD_ITERATIONS = 200_000;
    /**
     * Used when the secret is a software key's private scalar rather than a typed password.
     */
    private static final int SCRAM_KEY_ITERATIONS = 1;

    /**
     * Copies the root public key's encoding and format name; domainParameters is stored exactly as
     * passed.
     */
    @Nonnull
    public static Participant createParticipant(@Nonnull KeyPair rootKey, final String domainParameters) {
        Participant participant = new Participant();
        participant.setPublicKey(rootKey.getPublic().getEncoded());
        participant.setPublicKeyFormat(rootKey.getPublic().getFormat());
        participant.setPublicKeyParameters(domainParameters);
        return participant;
    }

    /**
     * Rebuilds a key from its encoded bytes and format name, the inverse of getEncoded/getFormat
     * as stored in Participant and Credential.
     */
    @Nonnull
    public static ECPublicKey createPublicKey(@Nonnull final byte[] data, @Nonnull final String format) throws GeneralSecurityException {
        CryptoEngine crypt = CryptoEngine.getSoftwareCrypt();
        return (ECPublicKey)crypt.createPublicKey("EC", CryptoEngine.createKeySpec(data, format));
    }

    /**
     * The intermediate private key is the root private key ECIES-encrypted to the software public
     * key, so only the software key's holder can recover the root key. The software private key
     * itself is AES-encrypted under the derivation key into keyDerivation. Security failures
     * become BadStateException without the cause.
     */
    @Nonnull
    public static PrivateCredential createCredentialForSoftwareKey(@Nonnull final ECPrivateKey privateRootKey, @Nonnull final KeyPair softwareKey, @Nonnull final String curveName, final String keyType) {
        try {
            CryptoEngine crypt = CryptoEngine.getSoftwareCrypt();

            ECPrivateKey privateKey = (ECPrivateKey)softwareKey.getPrivate();
            byte[] salt = crypt.random(SCRAM_SALT_LENGTH);
            final int iterations = SCRAM_KEY_ITERATIONS;

            // Salt and iterations are both non-null here, so the derivation branch of
            // deriveCredentialKeysSoftwareKey runs and both HMAC keys are set.
            final CredentialKeys credentialKey = deriveCredentialKeysSoftwareKey(privateKey, salt, iterations);
            credentialKey.setPrivateKey(privateKey);

            Credential c = new Credential();
            c.setPublicKey(softwareKey.getPublic().getEncoded());
            c.setPublicKeyFormat(softwareKey.getPublic().getFormat());
            c.setPublicKeyParameters(curveName);
            c.setIntermediatePrivateKey(crypt.eciesEncrypt((ECPublicKey)softwareKey.getPublic(), privateRootKey.getEncoded()));
            c.setIntermediatePrivateKeyFormat(privateRootKey.getFormat());
            // No key-derivation secret is stored on this path, unlike the password path, which
            // stores T2 as RAW.
            c.setKeyDerivationSecretFormat("");
            c.setKeyDerivation(crypt.aesEncrypt(credentialKey.getDerivationKey(), privateKey.getEncoded()));
            c.setClaimType(keyType);
            c.setSalt(salt);
            c.setIterations(iterations);
            c.setAuthenticationKey(credentialKey.getAuthenticationKey());


            PrivateCredential result = new PrivateCredential();
            result.setPrivateKey(credentialKey.getPrivateKey());
            result.setAuthenticationKey(credentialKey.getAuthenticationKey());
            result.setDerivationKey(credentialKey.getDerivationKey());
            result.setPublicCredential(c);
            return result;

        }
        catch (GeneralSecurityException exn) {
            throw new BadStateException("Failed to derive key");
        }
    }

    /**
     * Derives two things from the same password: salted authentication/derivation keys, and an EC
     * key pair from deriveKeyPair. The pair's private key is encrypted into keyDerivation. No
     * intermediate private key is set here; deriveCredential adds it when a root key is given.
     */
    @Nonnull
    private static PrivateCredential derivePrivateCredential(@Nonnull String newPassword, @Nonnull ECParameterSpec ecParameters, final String curveName) {
        try {
            CryptoEngine crypt = CryptoEngine.getSoftwareCrypt();
            byte[] salt = crypt.random(SCRAM_SALT_LENGTH);
            final int iterations = SCRAM_PASSWORD_ITERATIONS;

            final CredentialKeys credentialKey = deriveCredentialKeysPassword(newPassword, salt, iterations);

            DerivedKeyPair derivedKeyPair = crypt.deriveKeyPair(CryptoEngine.password2bytes(newPassword.toCharArray()), ecParameters);
            credentialKey.setPrivateKey(derivedKeyPair.getPrivateKey());

            Credential c = new Credential();
            c.setPublicKey(derivedKeyPair.getPublicKey().getEncoded());
            c.setPublicKeyFormat(derivedKeyPair.getPublicKey().getFormat());
            c.setPublicKeyParameters(curveName);
            c.setKeyDerivationSecret(derivedKeyPair.getT2());
            c.setKeyDerivationSecretFormat("RAW");
            c.setKeyDerivation(crypt.aesEncrypt(credentialKey.getDerivationKey(), derivedKeyPair.getPrivateKey().getEncoded()));

            c.setSalt(salt);
            c.setIterations(iterations);
            c.setAuthenticationKey(credentialKey.getAuthenticationKey());

            PrivateCredential result = new PrivateCredential();
            result.setPrivateKey(credentialKey.getPrivateKey());
            result.setAuthenticationKey(credentialKey.getAuthenticationKey());
            result.setDerivationKey(credentialKey.getDerivationKey());
            result.setPublicCredential(c);
            return result;
        }
        catch (GeneralSecurityException exn) {
            throw new BadStateException("Failed to derive key");
        }
    }
    
    /**
     * Re-keys with a fresh salt and re-encrypts the login state's current credential key under the
     * new derivation key. The returned Credential carries only salt, iterations, authentication
     * key and keyDerivation. loginState is updated only after aesEncrypt succeeds, so on
     * GeneralSecurityException it stays unchanged and null is returned.
     */
    public static Credential upgradeCredentialKeysPassword(@Nonnull LoginState loginState, @Nonnull String password) {
        try {
            CryptoEngine crypt = CryptoEngine.getSoftwareCrypt();
            byte[] salt = crypt.random(SCRAM_SALT_LENGTH);
            final int iterations = SCRAM_PASSWORD_ITERATIONS;
            
            final CredentialKeys credentialKey = deriveCredentialKeysPassword(password, salt, iterations);
            Credential c = new Credential();
            c.setSalt(salt);
            c.setIterations(iterations);
            c.setAuthenticationKey(credentialKey.getAuthenticationKey());
            c.setKeyDerivation(crypt.aesEncrypt(credentialKey.getDerivationKey(), loginState.getCredentialKey().getEncoded()));
            
            loginState.setAuthenticationKey(credentialKey.getAuthenticationKey());
            loginState.setDerivationKey(credentialKey.getDerivationKey());
            
            return c;
        }
        catch (GeneralSecurityException exn) {
        }
        return null;
    }

    /**
     * Same as the password upgrade, but the secret comes from the software key's scalar and uses
     * one iteration. It returns null and leaves loginState untouched on failure.
     */
    @Nullable
    public static Credential upgradeCredentialKeysSoftwareKey(@Nonnull LoginState loginState, @Nonnull ECPrivateKey softwareKey) {
        try {
            CryptoEngine crypt = CryptoEngine.getSoftwareCrypt();
            byte[] salt = crypt.random(SCRAM_SALT_LENGTH);
            final int iterations = SCRAM_KEY_ITERATIONS;
            
            final CredentialKeys credentialKey = deriveCredentialKeysSoftwareKey(softwareKey, salt, iterations);
            Credential c = new Credential();
            c.setSalt(salt);
            c.setIterations(iterations);
            c.setAuthenticationKey(credentialKey.getAuthenticationKey());
            c.setKeyDerivation(crypt.aesEncrypt(credentialKey.getDerivationKey(), loginState.getCredentialKey().getEncoded()));
            
            loginState.setAuthenticationKey(credentialKey.getAuthenticationKey());
            loginState.setDerivationKey(credentialKey.getDerivationKey());
            
            return c;
        }
        catch (GeneralSecurityException exn) {
        }
        return null;
    }

    /**
     * If salt or iterations is null, the result holds only the private key, with no authentication
     * or derivation key, so signToken falls back to ECDSA.
     */
    @Nonnull
    public static CredentialKeys deriveCredentialKeysSoftwareKey(@Nonnull ECPrivateKey softwareKey, @Nullable byte[] salt, @Nullable Integer iterations) throws GeneralSecurityException {
        CredentialKeys result;
        if ((salt == null) || (iterations == null)) {
            result = new CredentialKeys();
        }
        else {
            // BigInteger.toByteArray gives two's-complement bytes and may add a leading zero byte.
            // This exact Base64 text is the password, so any change in encoding would break
            // existing credentials.
            final String password = CryptoEngine.toBase64(softwareKey.getS().toByteArray());
            result = deriveCredentialKeysPassword(password, salt, iterations);
        }
        result.setPrivateKey(softwareKey);
        return result;
    }

    /**
     * With a null salt or iteration count, an empty CredentialKeys is returned rather than an
     * error.
     */
    @Nonnull
    public static CredentialKeys deriveCredentialKeysPassword(@Nonnull String password, @Nullable byte[] salt, @Nullable Integer iterations) throws GeneralSecurityException {
        CredentialKeys result = new CredentialKeys();
        if ((salt != null) && (iterations != null)) {
            CryptoEngine crypt = CryptoEngine.getSoftwareCrypt();
            // The intermediate key is 32 bytes because SCRAM_SALT_LENGTH doubles as the output
            // length.
            byte[] intermediateKey = crypt.pbkdf2(password.toCharArray(), salt, iterations, SCRAM_SALT_LENGTH);
            // Both keys share the intermediate key and salt and differ only by the counter block,
            // 00000001 for authentication and 00000002 for derivation. Swapping the counters would
            // stop existing credentials from matching.
            result.setAuthenticationKey(crypt.hmac256(intermediateKey, salt, CryptoEngine.parseHex("00000001")));
            result.setDerivationKey(crypt.hmac256(intermediateKey, salt, CryptoEngine.parseHex("00000002")));
        }
        return result;
    }

    /**
     * A null privateRootKey yields a credential without an intermediate private key. Otherwise the
     * stored public key bytes are parsed back into a key so the root key can be ECIES-encrypted to
     * it.
     */
    @Nonnull
    public static PrivateCredential deriveCredential(@Nullable ECPrivateKey privateRootKey, @Nonnull final String newPassword, @Nonnull final ECParameterSpec ecParameters, final String curveName) {
        try {
            CryptoEngine crypt = CryptoEngine.getSoftwareCrypt();
            PrivateCredential c = derivePrivateCredential(newPassword, ecParameters, curveName);

            if (privateRootKey != null) {
                c.getPublicCredential().setIntermediatePrivateKey(crypt.eciesEncrypt(createPublicKey(c.getPublicCredential().getPublicKey(), c.getPublicCredential().getPublicKeyFormat()), privateRootKey.getEncoded()));
                c.getPublicCredential().setIntermediatePrivateKeyFormat(privateRootKey.getFormat());
            }

            return c;
        }
        catch (GeneralSecurityException exn) {
            throw new BadStateException("Failed to derive key");
        }
    }

    /**
     * Decrypts only when the private key is missing and both the derivation key and keyDerivation
     * exist. In every other case the same object comes back unchanged, possibly still without a
     * private key. A wrong derivation key, such as one from a wrong password, makes decryption or
     * PKCS#8 parsing fail, which surfaces as AuthenticationException.
     */
    @Nonnull
    public static CredentialKeys resolveCredentialKeys(@Nonnull CredentialKeys credentialKey, @Nullable byte[] keyDerivation) throws AuthenticationException {
        try {
            CryptoEngine crypt = CryptoEngine.getSoftwareCrypt();
            if ((credentialKey.getPrivateKey() == null) && (credentialKey.getDerivationKey() != null) && (keyDerivation != null)) {
                final byte[] encodedPrivateKey = crypt.aesDecrypt(credentialKey.getDerivationKey(), keyDerivation);
                credentialKey.setPrivateKey((ECPrivateKey)crypt.createPrivateKey("EC", CryptoEngine.createKeySpec(encodedPrivateKey, "PKCS#8")));
            }
            return credentialKey;
        }
        catch (GeneralSecurityException exn) {
            throw new AuthenticationException();
        }
    }

    /**
     * Treated as complete only when both the private key and the token's intermediate private key
     * are present. Otherwise a full challenge is requested and signed with the same
     * CredentialKeys.
     */
    @Nonnull
    public static AuthKey ensureCompleteAuthenticationKey(@Nonnull AuthKey authKey, @Nonnull AuthenticationService authenticationService) throws AuthenticationException {
        if ((authKey.getPrivateKey().getPrivateKey() != null) && (authKey.getToken().getIntermediatePrivateKey() != null)) {
            return authKey;
        }
        else {
            final AuthToken newToken = authenticationService.requestFullChallenge(authKey.getToken());
            return signToken(newToken, authKey.getPrivateKey());
        }
    }

    /**
     * Mutates both arguments. It may fill in credentialKey's private key, and it sets the token's
     * salt and signature before returning them as a new AuthKey.
     */
    @Nonnull
    public static final AuthKey signToken(@Nonnull AuthToken authToken, @Nonnull CredentialKeys credentialKey) throws AuthenticationException {
        try {
            CryptoEngine crypt = CryptoEngine.getSoftwareCrypt();
            // A fresh salt on every call means two signatures of the same challenge differ.
            byte[] salt = crypt.random(SCRAM_SALT_LENGTH);
            authToken.setSalt(salt);

            if ((credentialKey.getPrivateKey() == null) && (credentialKey.getDerivationKey() != null) && (authToken.getKeyDerivation() != null)) {
                final byte[] privateKey = crypt.aesDecrypt(credentialKey.getDerivationKey(), authToken.getKeyDerivation());
                credentialKey.setPrivateKey((ECPrivateKey)crypt.createPrivateKey("EC", CryptoEngine.createKeySpec(privateKey, "PKCS#8")));
            }

            // The authentication key takes precedence even when a private key is present. The HMAC
            // is keyed by it over the challenge, the salt and the key itself.
            if (credentialKey.getAuthenticationKey() != null) {
                authToken.setSignature(crypt.hmac256(credentialKey.getAuthenticationKey(), authToken.getChallenge(), salt, credentialKey.getAuthenticationKey()));
            }
            else if (credentialKey.getPrivateKey() != null) {
                byte[] signature = crypt.ecdsaSign(credentialKey.getPrivateKey(), authToken.getChallenge(), salt);
                authToken.setSignature(signature);
                // On the ECDSA path the token's iteration count is cleared to null.
                authToken.setIterations(null);
            }
            else {
                throw new AuthenticationException("Failed to calculate signature");
            }
            return new AuthKey(credentialKey, authToken);
        }
        catch (GeneralSecurityException exn) {
            throw new AuthenticationException();
        }
    }

    /**
     * The answer is lowercased and appended to the participant id, e.g. "p1" and "Blue" give
     * "p1blue", and then the encoded bytes are hashed.
     */
    @Nonnull
    public static byte[] createSecurityHash(@Nonnull String participantId, @Nonnull String securityAnswer, boolean bigEndian) {
        String saltedAnswer = participantId + securityAnswer.toLowerCase();
        final byte[] bytes;
        if (bigEndian) {
            bytes = CryptoEngine.password2bytes(saltedAnswer.toCharArray(), true);
        }
        else {
            // The little-endian branch prepends U+FEFF, so the UTF-16LE bytes start with FF FE
            // before the text.
            bytes = ("\uFEFF" + saltedAnswer).getBytes(Charset.forName("UTF-16LE"));
        }
        return CryptoEngine.getSoftwareCrypt().sha256(bytes);
    }
}
