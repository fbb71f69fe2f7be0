// Stand-in for the platform's backend: Security AuthenticationService (challenges, logins, sessions).
package standin.security;

import com.compugroup.vitax.crypto.CryptoEngine;
import com.jalmenex.life.pki.dto.Credential;
import com.jalmenex.life.security.api.AuthenticationService;
import com.jalmenex.life.security.dto.AuthToken;
import com.jalmenex.life.security.dto.LoginResult;
import com.jalmenex.life.security.exceptions.AuthenticationException;
import org.joda.time.DateTime;
import standin.StandIn;

import java.security.GeneralSecurityException;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class AuthenticationServiceStandIn extends StandIn<AuthenticationService> {

    private static final CryptoEngine CRYPT = CryptoEngine.getSoftwareCrypt();

    private final List<Credential> credentials = new CopyOnWriteArrayList<>();

    public void addCredential(String participantId, Credential credential) {
        credential.setId(UUID.randomUUID().toString());
        credential.setParticipant(participantId);
        credentials.add(credential);
    }

    /**
     * The credential of that claim and type. A credential kept without a claim (a SuperPin) is addressed by its
     * participant's id or number.
     */
    public Credential credential(String claim, String claimType) {
        AccountServiceStandIn accounts = server.standIn(AccountServiceStandIn.class);
        for (Credential c : credentials) {
            if (!c.getClaimType().equals(claimType)) {
                continue;
            }
            if (claim.equals(c.getClaim())) {
                return c;
            }
            AccountServiceStandIn.Account owner = accounts.account(c.getParticipant());
            if (c.getClaim() == null && owner != null
                    && (claim.equals(owner.participant.getId()) || claim.equals(owner.number))) {
                return c;
            }
        }
        return null;
    }

    public AuthToken requestChallengeExtended(String claim, String claimType, int version) {
        Credential c = credential(claim, claimType);
        if (c == null) {
            return null;
        }
        AuthToken token = new AuthToken();
        token.setChallenge(CRYPT.random(32));
        token.setSalt(c.getSalt());
        token.setIterations(c.getIterations());
        token.setKeyDerivation(c.getKeyDerivation());
        token.setKeyDerivationSecret(c.getKeyDerivationSecret());
        token.setKeyDerivationSecretFormat(c.getKeyDerivationSecretFormat());
        token.setPublicKey(c.getPublicKey());
        token.setPublicKeyFormat(c.getPublicKeyFormat());
        token.setPublicKeyParameters(c.getPublicKeyParameters());
        session().values.put("challenge", token.getChallenge());
        return token;
    }

    public LoginResult login(String claim, String claimType, AuthToken authToken) throws AuthenticationException {
        Credential c = credential(claim, claimType);
        byte[] challenge = (byte[]) session().values.remove("challenge");
        if (c == null || challenge == null || !Arrays.equals(challenge, authToken.getChallenge())
                || !verify(c, authToken)) {
            throw new AuthenticationException("Invalid credentials.");
        }
        AccountServiceStandIn.Account account = server.standIn(AccountServiceStandIn.class).account(c.getParticipant());
        session().participantId = account.participant.getId();
        LoginResult result = new LoginResult();
        result.setCgmId(account.participant.getId());
        result.setCgmNumber(account.number);
        result.setName(account.name);
        result.setClaim(claim);
        result.setClaimType(claimType);
        result.setUserType(account.userType);
        result.setFeaturesPerServices(new HashMap<>(account.features));
        result.setTenantRoles(new HashMap<>());
        result.setLastLogin(DateTime.now());
        result.setCredentialId(c.getId());
        result.setDomainParameters(account.participant.getPublicKeyParameters());
        if (c.getIntermediatePrivateKey() != null) {
            result.setPrivateRootCredential(c.getIntermediatePrivateKey());
            result.setPrivateRootCredentialFormat(c.getIntermediatePrivateKeyFormat());
        } else {
            result.setPublicRootCredential(account.participant.getPublicKey());
            result.setPublicRootCredentialFormat(account.participant.getPublicKeyFormat());
        }
        result.setKeyDerivation(c.getKeyDerivation());
        result.setPersonalData(account.personalData);
        return result;
    }

    /** HMAC over challenge, salt and key with the stored authentication key, or ECDSA with the credential's key. */
    private static boolean verify(Credential c, AuthToken token) {
        try {
            if (token.getIterations() != null && c.getAuthenticationKey() != null) {
                byte[] expected = CRYPT.hmac256(c.getAuthenticationKey(), token.getChallenge(), token.getSalt(),
                        c.getAuthenticationKey());
                return Arrays.equals(expected, token.getSignature());
            }
            ECPublicKey key = (ECPublicKey) CRYPT.createPublicKey("EC",
                    CryptoEngine.createKeySpec(c.getPublicKey(), c.getPublicKeyFormat()));
            return CRYPT.ecdsaVerify(token.getSignature(), key, token.getChallenge(), token.getSalt());
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    public void logout() {
        session().participantId = null;
    }

    public void setLocale(String locale) {
        session().values.put("locale", locale);
    }
}
