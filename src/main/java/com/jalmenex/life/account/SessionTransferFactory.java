package com.jalmenex.life.account;

import com.jalmenex.life.client.Shell;
import com.jalmenex.life.client.data.SessionTransfer;
import com.jalmenex.life.client.util.LoginState;
import com.jalmenex.life.common.dto.OneTimeLoginData;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.common.exceptions.NotLoggedInException;
import com.jalmenex.life.jsonmapping.JsonMapper;
import com.jalmenex.life.jsonmapping.JsonMapping;
import com.jalmenex.life.jsonmapping.JsonMappingFactory;
import com.compugroup.vitax.crypto.CryptoEngine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates and stores {@link SessionTransfer} containers.
 * 
 *
 */
public class SessionTransferFactory {
    
    private static final Logger LOG = LoggerFactory.getLogger(SessionTransferFactory.class);

    /**
     * Creates a {@link SessionTransfer} from encrypted one time login data.
     * 
     * @param sessionKey the raw key used for decryption
     * @param encryptedSession the encrypted session data
     * @param crypt the crypt engine
     * @return the decrypted session transfer
     * @throws GeneralSecurityException
     * @throws IOException
     */
    public static SessionTransfer create(byte[] sessionKey,
            OneTimeLoginData encryptedSession, CryptoEngine crypt)
            throws GeneralSecurityException, IOException {
        
        byte[] sessionStream;
        // Any other value, including null, takes the ECIES path. There sessionKey is used as a raw
        // private key on brainpoolP256r1.
        if ("AES".equalsIgnoreCase(encryptedSession.getEncryptionAlgorithm())) {
            sessionStream = crypt.aesDecrypt(sessionKey, encryptedSession.getEncryptedData());
        } else {
            ECParameterSpec ecParameters = crypt.createECParameters("brainpoolP256r1");
            ECPrivateKey sessionKeyDto = crypt.createPrivateKey(sessionKey, ecParameters);
            sessionStream = crypt.eciesDecrypt(sessionKeyDto, encryptedSession.getEncryptedData());
        }
        return JsonMapper.fromJson(
                JsonMappingFactory.tolerantFactory(), sessionStream,
                SessionTransfer.class);
    }

    /**
     * Creates the session container {@link SessionTransfer} for the current users
     * session and serializes it as JSON byte stream.
     *  
     * @param shell the shell
     * @param optionalData additional data. It could be {@code null} if you don't need some additional data. 
     * @return byte stream from json container of current session {@link SessionTransfer}
     */
    public static byte[] storeSessionTransfer(Shell shell, Map<String, String> optionalData) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        try {
	        LoginState session = shell.getLoginState();
	        // Both a participant ID and a private root credential are required, even though the
	        // root credential is not written into the container.
	        if (session.getParticipantId() == null || session.getPrivateRC() == null) {
	           throw new NotLoggedInException();   
	        }
	        
	        ECPrivateKey key;
	        SessionTransfer data = new SessionTransfer();
	        data.setParticipantId(session.getParticipantId());
	        // A pro user session exports the pro user's claim and key with claim type "ProUser"
	        // instead of the credential's.
	        if (session.getProUserId() == null) {
	            key = session.getCredentialKey();
	            
	            // It is a "simple" session with ID and key combination.
	            data.setClaim(session.getClaim());
	            data.setClaimType(session.getClaimType());
	        } else {
	            // It is a pro user session with ID and key combination.
	
	            data.setProUserId(session.getProUserId());
	            data.setClaim(session.getProUserClaim());
	            data.setClaimType("ProUser");
	            key = session.getProUserKey();
	        }
	        // The format is stored next to the encoded key so the receiver can rebuild it.
	        data.setCredentialPrivateKey(key.getEncoded());
	        data.setCredentialPrivateKeyFormat(key.getFormat());
	        data.setOptionalData(optionalData);
	
	        ((JsonMapping) JsonMappingFactory.tolerantFactory().getCodec()).writeValue(bout, data);
        } catch (IOException e) {
            // I/O errors become an unchecked BadStateException. NotLoggedInException propagates
            // unchanged.
            throw new BadStateException(e.getMessage());
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect, so toByteArray below still
                // returns the written JSON.
                bout.close();
            } catch (IOException e) {
                LOG.error("Exception while closing a ByteArrayOutputStream in storeSessionTransfer().", e);
            }
        }
        return bout.toByteArray();
    }
}
