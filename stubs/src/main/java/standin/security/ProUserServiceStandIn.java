// Stand-in for the platform's backend: Security ProUserService (pro users and their institution data).
package standin.security;

import java.util.List;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.common.exceptions.ElementNotFoundException;
import com.jalmenex.life.common.exceptions.NotAuthorizedException;
import com.jalmenex.life.common.exceptions.NotLoggedInException;
import com.jalmenex.life.pki.dto.Credential;
import com.jalmenex.life.security.api.ProUserService;
import com.jalmenex.life.security.dto.AuthToken;
import com.jalmenex.life.security.dto.ProUser;
import com.jalmenex.life.security.dto.ProUserInstitutionData;
import com.jalmenex.life.security.dto.ProUserInstitutionStatus;
import com.jalmenex.life.security.dto.ProUserType;
import standin.StandIn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ProUserServiceStandIn extends StandIn<ProUserService> {

    private final Map<String, ProUser> proUsers = new ConcurrentHashMap<>();
    /** E-mail confirmation tokens sent to pro users: token -> pro user id. */
    public final Map<String, String> confirmationTokens = new ConcurrentHashMap<>();

    /**
     * Keeps a new pro user and a "ProUser" credential (claim: its user name) from its key data; institution data
     * given with a remote software key is active, without one pending.
     */
    public ProUser create(ProUser proUser) {
        if (server.standIn(AuthenticationServiceStandIn.class).credential(proUser.getUserName(), "ProUser") != null) {
            throw new BadArgumentException("claim exists: " + proUser.getUserName());
        }
        proUser.setId(UUID.randomUUID().toString());
        Collection<ProUserInstitutionData> data = proUser.getProUserInstitutionData();
        proUser.setProUserInstitutionData(new ArrayList<>());
        if (data != null) {
            data.forEach(d -> addData(proUser, d));
        }
        proUsers.put(proUser.getId(), proUser);
        keepKeyData(proUser, proUser);
        confirmationTokens.put(UUID.randomUUID().toString(), proUser.getId());
        return proUser;
    }

    /** Adds institution data (new id; active when it holds a key, else pending) to a pro user. */
    public ProUser addData(ProUser proUser, ProUserInstitutionData data) {
        data.setId(UUID.randomUUID().toString());
        if (data.getStatus() == null) {
            data.setStatus(data.getRemoteSoftwareKey() != null ? ProUserInstitutionStatus.ACTIVE
                    : ProUserInstitutionStatus.PENDING);
        }
        proUser.getProUserInstitutionData().add(data);
        return proUser;
    }

    /** Takes the key data of {@code from} into the stored pro user and replaces its credential. */
    void keepKeyData(ProUser stored, ProUser from) {
        stored.setPublicKey(from.getPublicKey());
        stored.setPublicKeyFormat(from.getPublicKeyFormat());
        stored.setKeyDerivationSecret(from.getKeyDerivationSecret());
        stored.setKeyDerivationSecretFormat(from.getKeyDerivationSecretFormat());
        stored.setSalt(from.getSalt());
        stored.setIterations(from.getIterations());
        stored.setAuthenticationKey(from.getAuthenticationKey());
        stored.setKeyDerivation(from.getKeyDerivation());
        Credential c = new Credential();
        c.setClaim(stored.getUserName());
        c.setClaimType("ProUser");
        c.setPublicKey(from.getPublicKey());
        c.setPublicKeyFormat(from.getPublicKeyFormat());
        c.setKeyDerivationSecret(from.getKeyDerivationSecret());
        c.setKeyDerivationSecretFormat(from.getKeyDerivationSecretFormat());
        c.setSalt(from.getSalt());
        c.setIterations(from.getIterations());
        c.setAuthenticationKey(from.getAuthenticationKey());
        c.setKeyDerivation(from.getKeyDerivation());
        AuthenticationServiceStandIn authentication = server.standIn(AuthenticationServiceStandIn.class);
        authentication.removeCredentials(stored.getId(), "ProUser");
        authentication.addCredential(stored.getId(), c);
    }

    public ProUser proUser(String id) {
        ProUser p = id == null ? null : proUsers.get(id);
        if (p == null) {
            throw new ElementNotFoundException("no pro user " + id);
        }
        return p;
    }

    /** The pro user logged in in the caller's session. */
    public ProUser current() {
        String id = (String) session().values.get("proUser");
        if (id == null) {
            throw new NotLoggedInException("no pro user logged in");
        }
        return proUser(id);
    }

    /** The pro user's data for that institution, or null. */
    public static ProUserInstitutionData data(ProUser proUser, String institutionId) {
        return proUser.getProUserInstitutionData().stream().filter(d -> d.getInstitutionId().equals(institutionId))
                .findFirst().orElse(null);
    }

    /** The institution data of that id, which must be the calling institution's. */
    public ProUserInstitutionData dataOfCaller(String dataId) {
        String me = me();
        return proUsers.values().stream().flatMap(p -> p.getProUserInstitutionData().stream())
                .filter(d -> d.getId().equals(dataId) && d.getInstitutionId().equals(me)).findFirst()
                .orElseThrow(() -> new ElementNotFoundException("no institution data " + dataId));
    }

    /** The pro user holding that institution data. */
    public ProUser holder(ProUserInstitutionData data) {
        return proUsers.values().stream().filter(p -> p.getProUserInstitutionData().contains(data)).findFirst()
                .orElseThrow();
    }

    public Collection<ProUser> all() {
        return proUsers.values();
    }

    public ProUser getProUserById(String proUserId, Boolean includeInstitutionData) {
        return proUserId == null ? current() : proUser(proUserId);
    }

    /** A credential given (the remote software key of an AIS pro user) goes to the calling institution. */
    public ProUser createProUser(ProUser proUser, Credential credential) {
        if (credential != null) {
            server.standIn(AuthenticationServiceStandIn.class).addCredential(me(), credential);
        }
        return create(proUser);
    }

    /** New key data, signed with the old password; the institution keys come re-wrapped for the new key. */
    public void changePassword(AuthToken authToken, ProUser proUser) {
        ProUser stored = proUser(server.standIn(AuthenticationServiceStandIn.class).authorized(authToken)
                .getParticipant());
        keepKeyData(stored, proUser);
        for (ProUserInstitutionData d : proUser.getProUserInstitutionData()) {
            ProUserInstitutionData kept = data(stored, d.getInstitutionId());
            if (kept != null) {
                kept.setRemoteSoftwareKey(d.getRemoteSoftwareKey());
            }
        }
    }

    /**
     * An institution sets a new password for its pro user: new key data and its key for that institution; the keys
     * of other institutions can't be read with the new password, so those wait for a reset there.
     */
    public void resetProUserPassword(ProUser proUser, ProUserInstitutionData institutionData) {
        ProUser stored = proUser(proUser.getId());
        String me = me();
        if (data(stored, me) == null) {
            throw new NotAuthorizedException("not a pro user of this institution");
        }
        keepKeyData(stored, proUser);
        for (ProUserInstitutionData d : stored.getProUserInstitutionData()) {
            if (d.getInstitutionId().equals(me)) {
                d.setRemoteSoftwareKey(institutionData.getRemoteSoftwareKey());
                d.setRemoteSoftwareKeyFormat(institutionData.getRemoteSoftwareKeyFormat());
            } else if (d.getRemoteSoftwareKey() != null) {
                d.setRemoteSoftwareKey(null);
                d.setStatus(ProUserInstitutionStatus.PASSWORD_RESET);
            }
        }
    }

    public ProUser findAisProUserOfInstitution() {
        String me = me();
        return proUsers.values().stream()
                .filter(p -> p.getAccountType() == ProUserType.AIS && data(p, me) != null).findFirst().orElse(null);
    }

    /** (The SDK passes the institution first, then the pro user.) */
    public ProUserInstitutionData findInstitutionDataByProUserInstitution(String institutionId, String proUserId,
            ProUserInstitutionStatus status) {
        ProUserInstitutionData d = data(proUser(proUserId), institutionId);
        return d != null && (status == null || d.getStatus() == status) ? d : null;
    }

    /** With a token signed by an institution: its pro users active there, each with that institution's data alone. */
    public Collection<ProUser> findActiveProUsers(AuthToken authToken) {
        String institution = server.standIn(AuthenticationServiceStandIn.class).authorized(authToken).getParticipant();
        List<ProUser> result = new ArrayList<>();
        for (ProUser p : proUsers.values()) {
            ProUserInstitutionData d = data(p, institution);
            if (d != null && d.getStatus() == ProUserInstitutionStatus.ACTIVE) {
                ProUser copy = new ProUser();
                copy.setId(p.getId());
                copy.setUserName(p.getUserName());
                copy.setPublicKey(p.getPublicKey());
                copy.setPublicKeyFormat(p.getPublicKeyFormat());
                copy.setProUserInstitutionData(new ArrayList<>(List.of(d)));
                result.add(copy);
            }
        }
        return result;
    }
}
