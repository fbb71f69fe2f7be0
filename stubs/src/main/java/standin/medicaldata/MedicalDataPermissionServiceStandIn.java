// Stand-in for the platform's backend: MedicalData MedicalDataPermissionService (apps' permissions tokens).
package standin.medicaldata;

import com.compugroup.vitax.crypto.CryptoEngine;
import com.jalmenex.life.appstore.dto.App;
import com.jalmenex.life.medicaldata.api.MedicalDataPermissionService;
import com.jalmenex.life.pki.dto.Participant;
import standin.StandIn;
import standin.pki.ParticipantServiceStandIn;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MedicalDataPermissionServiceStandIn extends StandIn<MedicalDataPermissionService> {

    /** A saved grant: the token encrypted for the patient, its hash and the classifications it allows. */
    record Grant(byte[] encryptedToken, byte[] hashedToken, Collection<byte[]> classifications) {
    }

    /** Grants by pseudonym (Base64). */
    private final Map<String, Grant> grants = new ConcurrentHashMap<>();

    /**
     * The saved token; without one, for the platform's own access (no app), the empty token (all types), encrypted
     * for the caller's public root key; for an app without a grant, null.
     */
    public byte[] retrieveMedicalDataPermissionsToken(byte[] pseudonym, String appId, String platform, String version)
            throws GeneralSecurityException {
        Grant grant = grants.get(key(pseudonym));
        if (grant != null) {
            return grant.encryptedToken;
        }
        if (appId != null) {
            return null;
        }
        Participant p = server.standIn(ParticipantServiceStandIn.class).getParticipant(session().participantId);
        return CryptoEngine.getSoftwareCrypt()
                .eciesEncrypt(CryptoEngine.createKeySpec(p.getPublicKey(), p.getPublicKeyFormat()), new byte[0]);
    }

    public void saveMedicalDataPermissions(byte[] encryptedToken, byte[] hashedToken, byte[] pseudonym,
            Collection<byte[]> classifications) {
        grants.put(key(pseudonym), new Grant(encryptedToken, hashedToken, classifications));
    }

    public void clearMedicalDataPermissions(byte[] hashedToken, byte[] pseudonym, String appId, String platform,
            String version) {
        grants.computeIfPresent(key(pseudonym), (k, g) -> Arrays.equals(g.hashedToken, hashedToken) ? null : g);
    }

    public Collection<App> findAuthorizedApps(byte[] pseudonym) {
        return grants.containsKey(key(pseudonym)) ? List.of(new App()) : List.of();
    }

    /** The classifications granted with the token of that hash. */
    Collection<byte[]> classifications(byte[] hashedToken) {
        return grants.values().stream().filter(g -> Arrays.equals(g.hashedToken, hashedToken)).findFirst()
                .map(Grant::classifications).orElse(List.of());
    }

    private static String key(byte[] pseudonym) {
        return Base64.getEncoder().encodeToString(pseudonym);
    }
}
