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

    /** Whose grant: the pseudonym (Base64) and the app that saved it (null: none). */
    record Key(String pseudonym, String appId) {
    }

    private final Map<Key, Grant> grants = new ConcurrentHashMap<>();

    /**
     * The token saved for that app (none named: the calling app); without one, for the platform's own access (no
     * app), the empty token (all types), encrypted for the caller's public root key; for an app without a grant, null.
     */
    public byte[] retrieveMedicalDataPermissionsToken(byte[] pseudonym, String appId, String platform, String version)
            throws GeneralSecurityException {
        Grant grant = grants.get(key(pseudonym, appId));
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
        grants.put(key(pseudonym, null), new Grant(encryptedToken, hashedToken, classifications));
    }

    public void clearMedicalDataPermissions(byte[] hashedToken, byte[] pseudonym, String appId, String platform,
            String version) {
        grants.computeIfPresent(key(pseudonym, appId), (k, g) -> Arrays.equals(g.hashedToken, hashedToken) ? null : g);
    }

    /** The apps that hold a grant of that pseudonym. */
    public Collection<App> findAuthorizedApps(byte[] pseudonym) {
        String p = key(pseudonym, null).pseudonym;
        return grants.keySet().stream().filter(k -> k.pseudonym.equals(p)).map(k -> {
            App app = new App();
            app.setAppId(k.appId);
            return app;
        }).toList();
    }

    /** The classifications granted with the token of that hash. */
    Collection<byte[]> classifications(byte[] hashedToken) {
        return grants.values().stream().filter(g -> Arrays.equals(g.hashedToken, hashedToken)).findFirst()
                .map(Grant::classifications).orElse(List.of());
    }

    /** The grant's key for that app (null: the calling app). */
    private Key key(byte[] pseudonym, String appId) {
        return new Key(Base64.getEncoder().encodeToString(pseudonym), appId != null ? appId : session().appId);
    }
}
