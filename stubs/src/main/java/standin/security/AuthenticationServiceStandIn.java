// Stand-in for the platform's backend: Security AuthenticationService (challenges, logins, sessions).
package standin.security;

import com.compugroup.vitax.crypto.CryptoEngine;
import com.jalmenex.life.catalogs.dto.SecurityQuestion;
import com.jalmenex.life.common.dto.OneTimeLoginData;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.common.exceptions.ElementNotFoundException;
import com.jalmenex.life.common.exceptions.NotAuthorizedException;
import com.jalmenex.life.pki.dto.Credential;
import com.jalmenex.life.pki.dto.Participant;
import com.jalmenex.life.security.dto.TokenTask;
import com.jalmenex.life.security.dto.TwoFactorAuthSetting;
import com.jalmenex.life.security.api.AuthenticationService;
import com.jalmenex.life.security.dto.AuthToken;
import com.jalmenex.life.security.dto.LoginResult;
import com.jalmenex.life.security.dto.PreLoginResult;
import com.jalmenex.life.security.dto.ProUser;
import com.jalmenex.life.security.exceptions.AuthenticationException;
import com.jalmenex.life.security.exceptions.ClaimExistsException;
import org.joda.time.DateTime;
import standin.StandIn;
import standin.catalogs.SecurityQuestionCatalogServiceStandIn;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class AuthenticationServiceStandIn extends StandIn<AuthenticationService> {

    private static final CryptoEngine CRYPT = CryptoEngine.getSoftwareCrypt();

    private final List<Credential> credentials = new CopyOnWriteArrayList<>();
    /** The time of the last login with each credential, by credential id. */
    private final Map<String, DateTime> lastLogins = new ConcurrentHashMap<>();
    /** Every challenge issued (Base64) with its credential, for calls that take a signed token instead of a login. */
    private final Map<String, List<Credential>> challenges = new ConcurrentHashMap<>();

    public void addCredential(String participantId, Credential credential) {
        credential.setId(UUID.randomUUID().toString());
        credential.setParticipant(participantId);
        credentials.add(credential);
    }

    /**
     * The credential of that claim and type. A credential kept without a claim (a SuperPin) or with its participant's
     * id as claim is addressed by its participant's id or number.
     */
    public Credential credential(String claim, String claimType) {
        List<Credential> all = credentials(claim, claimType);
        return all.isEmpty() ? null : all.get(0);
    }

    /** All credentials of that claim and type (an institution may hold several remote software keys). */
    public List<Credential> credentials(String claim, String claimType) {
        AccountServiceStandIn accounts = server.standIn(AccountServiceStandIn.class);
        return credentials.stream().filter(c -> c.getClaimType().equals(claimType)).filter(c -> {
            if (claim.equals(c.getClaim())) {
                return true;
            }
            AccountServiceStandIn.Account owner = accounts.account(c.getParticipant());
            return (c.getClaim() == null || c.getClaim().equals(c.getParticipant())) && owner != null
                    && (claim.equals(owner.participant.getId()) || claim.equals(owner.number));
        }).toList();
    }

    /** The credentials of that participant. */
    public List<Credential> credentials(String participantId) {
        return credentials.stream().filter(c -> participantId.equals(c.getParticipant())).toList();
    }

    /** The credential of that id, or null. */
    public Credential credentialById(String id) {
        return credentials.stream().filter(c -> c.getId().equals(id)).findFirst().orElse(null);
    }

    public AuthToken requestChallengeExtended(String claim, String claimType, int version) {
        List<Credential> all = credentials(claim, claimType);
        if (all.size() < 2) {
            return all.isEmpty() ? null : challenge(all.get(0));
        }
        // Several credentials answer to the claim: without salt the holder signs with its key (ECDSA), and the
        // signature tells which one it holds.
        AuthToken token = challenge(all.get(0));
        challenges.put(CryptoEngine.toBase64(token.getChallenge()), all);
        token.setSalt(null);
        token.setIterations(null);
        token.setKeyDerivation(null);
        return token;
    }

    public AuthToken requestChallenge(String claim, String claimType) throws AuthenticationException {
        AuthToken token = requestChallengeExtended(claim, claimType, 1);
        if (token == null) {
            throw new AuthenticationException("Invalid credentials.");
        }
        return token;
    }

    /** A challenge for the credential of that task: the one it adds when it has one, else the user's own. */
    public AuthToken requestTaskChallenge(String tokenTaskId) throws AuthenticationException {
        Credential pending = pendingCredentials.get(tokenTaskId);
        Credential c = pending != null ? pending : credentialById(tokenTask(tokenTaskId).getCredential().getId());
        if (c == null) {
            throw new AuthenticationException("Invalid credentials.");
        }
        return challenge(c);
    }

    /** A new challenge for that credential, with the material its holder signs with. */
    public AuthToken challenge(Credential c) {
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
        challenges.put(CryptoEngine.toBase64(token.getChallenge()), List.of(c));
        return token;
    }

    /** The credential that signed this token; its challenge must be one issued here, and is used up. */
    public Credential signer(AuthToken token) throws AuthenticationException {
        List<Credential> issued = token == null || token.getChallenge() == null ? null
                : challenges.remove(CryptoEngine.toBase64(token.getChallenge()));
        Credential c = issued == null ? null : issued.stream().filter(x -> verify(x, token)).findFirst().orElse(null);
        if (c == null) {
            throw new AuthenticationException("Invalid credentials.");
        }
        return c;
    }

    /** A new challenge for the signer of this token that carries the credential's intermediate key too. */
    public AuthToken requestFullChallenge(AuthToken authToken) throws AuthenticationException {
        Credential c = signer(authToken);
        AuthToken token = requestChallengeExtended(c.getClaim() != null ? c.getClaim() : c.getParticipant(),
                c.getClaimType(), 1);
        token.setIntermediatePrivateKey(c.getIntermediatePrivateKey());
        token.setIntermediatePrivateKeyFormat(c.getIntermediatePrivateKeyFormat());
        return token;
    }

    public LoginResult login(String claim, String claimType, AuthToken authToken) throws AuthenticationException {
        // Admin password and system user logins send their secret without a challenge.
        boolean direct = authToken.getChallenge() == null && List.of("AdminPassword", "SystemUser").contains(claimType);
        Credential c = direct ? credential(claim, claimType) : signer(authToken);
        if (c == null || !credentials(claim, claimType).contains(c) || !verify(c, authToken)
                || "EmergencyPin".equals(claimType) && !c.isValid()) {
            throw new AuthenticationException("Invalid credentials.");
        }
        String[] pending = (String[]) session().values.get("twoFactorPending");
        if ("SuperPin".equals(claimType) && pending != null && credentialById(pending[0]) != null
                && credentialById(pending[0]).getParticipant().equals(c.getParticipant())) {
            // The SuperPin stands in for the second factor: the pending login completes.
            session().values.remove("twoFactorPending");
            Credential first = credentialById(pending[0]);
            return loginResult(first, pending[1], first.getClaimType());
        }
        LoginResult result = loginResult(c, claim, claimType);
        if (!"SuperPin".equals(claimType)
                && server.standIn(TwoFactorAuthServiceStandIn.class).sendLoginCodes(c.getParticipant())) {
            result.setTwoFactorAuthRequired(true);
            session().values.put("twoFactorPending", new String[] {c.getId(), claim});
        }
        return result;
    }

    /** Completes a login waiting for its second factor with the code sent to that setting. */
    public LoginResult twoFactorLogin(String twoFactorAuthSettingId, String code) throws AuthenticationException {
        return secondFactor(twoFactorAuthSettingId, code);
    }

    /** Completes a login waiting for its second factor with the code sent by that provider (a setting's type). */
    public LoginResult twoFactorTokenLogin(String provider, String token) throws AuthenticationException {
        String[] pending = (String[]) session().values.get("twoFactorPending");
        Credential c = pending == null ? null : credentialById(pending[0]);
        TwoFactorAuthServiceStandIn tf = server.standIn(TwoFactorAuthServiceStandIn.class);
        return secondFactor(c == null ? null : tf.findSettingsByCgmId(c.getParticipant()).stream()
                .filter(s -> s.isActive() && s.getType().equals(provider)
                        && token.equals(tf.sentCodes.get(s.getId())))
                .map(TwoFactorAuthSetting::getId).findFirst().orElse(null), token);
    }

    private LoginResult secondFactor(String settingId, String code) throws AuthenticationException {
        String[] pending = (String[]) session().values.get("twoFactorPending");
        Credential c = pending == null ? null : credentialById(pending[0]);
        TwoFactorAuthServiceStandIn tf = server.standIn(TwoFactorAuthServiceStandIn.class);
        if (c == null || settingId == null || code == null || !code.equals(tf.sentCodes.get(settingId))
                || tf.findSettingsByCgmId(c.getParticipant()).stream()
                        .noneMatch(s -> s.getId().equals(settingId) && s.isActive())) {
            throw new AuthenticationException("Invalid second factor.");
        }
        tf.sentCodes.remove(settingId);
        session().values.remove("twoFactorPending");
        return loginResult(c, pending[1], c.getClaimType());
    }

    /** Logs the caller's session in with that credential and answers what a login with it answers. */
    public LoginResult loginResult(Credential c, String claim, String claimType) {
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
        // the role of a login is its user type ("patient", "practice", ...)
        result.setRoles(new java.util.ArrayList<>(account.userType == null ? List.of()
                : List.of(account.userType.name().toLowerCase())));
        // a member of a practice group learns its parent (the parent: itself); a child has the child's role
        String groupParent = server.standIn(standin.practice.PracticeGroupServiceStandIn.class)
                .parentOf(account.participant.getId());
        result.setPracticeGroupParentCgmId(groupParent);
        if (groupParent != null && !groupParent.equals(account.participant.getId())) {
            result.getRoles().add("practiceGroupChild");
        }
        session().values.put("claimType", claimType);
        if (List.of("EmergencyPin", "MedicalView").contains(claimType)) {
            // an emergency PIN or a view token opens part of a patient's data, not the patient's login
            result.setUserType(null);
            result.setRoles(new java.util.ArrayList<>());
        }
        result.setLastLogin(DateTime.now());
        lastLogins.put(c.getId(), result.getLastLogin());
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

    /** HMAC over challenge, salt and key with the stored authentication key, else ECDSA with the credential's key. */
    private static boolean verify(Credential c, AuthToken token) {
        try {
            if (List.of("AdminPassword", "SystemUser").contains(c.getClaimType())) {
                // the stored authentication key is the hash of the secret these logins send as signature
                return token.getSignature() != null
                        && Arrays.equals(c.getAuthenticationKey(), CRYPT.sha256(token.getSignature()));
            }
            if (c.getAuthenticationKey() != null && Arrays.equals(token.getSignature(), CRYPT.hmac256(
                    c.getAuthenticationKey(), token.getChallenge(), token.getSalt(), c.getAuthenticationKey()))) {
                return true;
            }
            ECPublicKey key = (ECPublicKey) CRYPT.createPublicKey("EC",
                    CryptoEngine.createKeySpec(c.getPublicKey(), c.getPublicKeyFormat()));
            return CRYPT.ecdsaVerify(token.getSignature(), key, token.getChallenge(), token.getSalt());
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    /** Drops the credentials of that participant, all of them or those of one claim type. */
    public void removeCredentials(String participantId, String claimType) {
        credentials.removeIf(c -> c.getParticipant().equals(participantId)
                && (claimType == null || claimType.equals(c.getClaimType())));
    }

    /** Open token tasks (account reset, password unlock, ...), by the token mailed to the user. */
    public final Map<String, TokenTask> tokenTasks = new ConcurrentHashMap<>();

    /** Opens a task for that credential and answers the token to mail; the task shows a copy without secrets. */
    public String openTokenTask(String type, Credential c) {
        TokenTask task = new TokenTask();
        task.setId(UUID.randomUUID().toString());
        task.setType(type);
        Credential shown = new Credential();
        shown.setId(c.getId());
        shown.setParticipant(c.getParticipant());
        shown.setClaim(c.getClaim());
        shown.setClaimType(c.getClaimType());
        shown.setPublicKey(c.getPublicKey());
        shown.setPublicKeyFormat(c.getPublicKeyFormat());
        shown.setPublicKeyParameters(c.getPublicKeyParameters());
        shown.setIntermediatePrivateKey(c.getIntermediatePrivateKey());
        shown.setIntermediatePrivateKeyFormat(c.getIntermediatePrivateKeyFormat());
        task.setCredential(shown);
        String token = UUID.randomUUID().toString();
        tokenTasks.put(token, task);
        return token;
    }

    /** The open task of that id, or ElementNotFoundException. */
    public TokenTask tokenTask(String id) {
        return tokenTasks.values().stream().filter(t -> t.getId().equals(id)).findFirst()
                .orElseThrow(() -> new ElementNotFoundException("no task " + id));
    }

    public TokenTask getTokenTask(String token) {
        TokenTask task = tokenTasks.get(token);
        if (task == null) {
            throw new ElementNotFoundException("no task for this token");
        }
        return task;
    }

    /** Marks the caller's session as acting for the signer of the token (a custodian) and answers the signer. */
    public Participant setCustodian(AuthToken authToken) throws AuthenticationException {
        Credential c = signer(authToken);
        session().values.put("custodian", c.getParticipant());
        return server.standIn(AccountServiceStandIn.class).account(c.getParticipant()).participant;
    }

    /** The signer of a token given to a call that declares no AuthenticationException. */
    public Credential authorized(AuthToken token) {
        try {
            return signer(token);
        } catch (AuthenticationException e) {
            throw new NotAuthorizedException(e.getMessage());
        }
    }

    /** A pro user's login: answers its institution data, whose keys it can unwrap; the session knows the pro user. */
    public PreLoginResult proUserLogin(String claim, String claimType, AuthToken authToken)
            throws AuthenticationException {
        Credential c = signer(authToken);
        if (!"ProUser".equals(claimType) || c != credential(claim, claimType)) {
            throw new AuthenticationException("Invalid credentials.");
        }
        ProUser proUser = server.standIn(ProUserServiceStandIn.class).proUser(c.getParticipant());
        session().values.put("proUser", proUser.getId());
        PreLoginResult result = new PreLoginResult();
        result.setId(proUser.getId());
        result.setKeyDerivation(c.getKeyDerivation());
        result.setProUserInstitutionData(proUser.getProUserInstitutionData());
        return result;
    }

    /** Gives the signing credential (the one sent by id) the new salt, authentication key and key derivation. */
    public void upgradeCredential(AuthToken authToken, Credential credential) {
        Credential c = authorized(authToken);
        if (!c.getId().equals(credential.getId())) {
            throw new NotAuthorizedException("not the signing credential");
        }
        c.setSalt(credential.getSalt());
        c.setIterations(credential.getIterations());
        c.setAuthenticationKey(credential.getAuthenticationKey());
        c.setKeyDerivation(credential.getKeyDerivation());
    }

    public boolean verifyAuthorization(AuthToken authToken, String claimType) {
        try {
            Credential c = signer(authToken);
            return claimType == null || claimType.equals(c.getClaimType());
        } catch (AuthenticationException e) {
            return false;
        }
    }

    public boolean credentialExists(String claimType) {
        String me = me();
        return credentials.stream().anyMatch(c -> c.getParticipant().equals(me) && c.getClaimType().equals(claimType));
    }

    /** Adds a credential to the signer's participant. */
    public String createCredential(AuthToken authToken, Credential credential) {
        addCredential(authorized(authToken).getParticipant(), credential);
        return credential.getId();
    }

    public void deleteCredential(AuthToken authToken, String claim, String claimType) {
        removeCredentials(authorized(authToken).getParticipant(), claimType);
    }

    /** Replaces the signing credential by the new one (same claim). */
    public String updateCredential(AuthToken authToken, Credential credential) throws AuthenticationException {
        Credential old = signer(authToken);
        credential.setClaim(old.getClaim());
        credential.setClaimType(old.getClaimType());
        credentials.remove(old);
        addCredential(old.getParticipant(), credential);
        return credential.getId();
    }

    /** Replaces (or adds) the credential of the signer's participant with the new one's claim type and claim. */
    public void resetCredential(AuthToken authToken, Credential credential) throws AuthenticationException {
        String participant = signer(authToken).getParticipant();
        String claim = credential.getClaim() == null ? participant : credential.getClaim();
        credentials.removeIf(c -> c.getParticipant().equals(participant)
                && c.getClaimType().equals(credential.getClaimType())
                && claim.equals(c.getClaim() == null ? participant : c.getClaim()));
        addCredential(participant, credential);
    }

    /**
     * The credential of that type (and claim, when given) of the signer's participant that is to be reset: its claim,
     * with the signer's key material, from which the signer's key recovers the root key for the new credential.
     */
    public Credential requestCredentialReset(AuthToken authToken, String claim, String claimType)
            throws AuthenticationException {
        Credential signer = signer(authToken);
        Credential target = credentials.stream().filter(c -> c.getParticipant().equals(signer.getParticipant())
                        && c.getClaimType().equals(claimType) && (claim == null || credentials(claim, claimType).contains(c)))
                .findFirst().orElseThrow(() -> new ElementNotFoundException("no credential " + claimType));
        Credential answer = new Credential();
        answer.setId(target.getId());
        answer.setParticipant(target.getParticipant());
        answer.setClaim(target.getClaim());
        answer.setClaimType(target.getClaimType());
        answer.setPublicKey(signer.getPublicKey());
        answer.setPublicKeyFormat(signer.getPublicKeyFormat());
        answer.setPublicKeyParameters(signer.getPublicKeyParameters());
        answer.setKeyDerivation(signer.getKeyDerivation());
        answer.setIntermediatePrivateKey(signer.getIntermediatePrivateKey());
        answer.setIntermediatePrivateKeyFormat(signer.getIntermediatePrivateKeyFormat());
        return answer;
    }

    public DateTime getLastLogin(String participantId, String credentialId, String claimType, String appId) {
        return credentials.stream().filter(c -> c.getParticipant().equals(participantId)
                        && (credentialId == null || credentialId.equals(c.getId()))
                        && (claimType == null || claimType.equals(c.getClaimType()))
                        && (appId == null || appId.equals(c.getAppId())))
                .map(c -> lastLogins.get(c.getId())).filter(Objects::nonNull).max(Comparator.naturalOrder())
                .orElse(null);
    }

    /**
     * A system user of the platform, set up by its operators (no SDK call makes one): a participant without a user type
     * whose "SystemUser" credential keeps the hash of the hash of user name and password that an IDM login sends.
     */
    public void addSystemUser(String username, String password) throws ClaimExistsException {
        Credential credential = new Credential();
        credential.setClaim(username);
        credential.setClaimType("SystemUser");
        credential.setAuthenticationKey(CRYPT.sha256(CRYPT.sha256(username.getBytes(StandardCharsets.UTF_8),
                password.getBytes(StandardCharsets.UTF_8))));
        server.standIn(AccountServiceStandIn.class).register(new Participant(), null, List.of(credential));
    }

    /** An institution's admin password: a credential keeping the password's hash. Empty: none. */
    public void updateInstitutionPassword(AuthToken authToken, byte[] password) throws AuthenticationException {
        String participant = signer(authToken).getParticipant();
        removeCredentials(participant, "AdminPassword");
        if (password.length > 0) {
            Credential admin = new Credential();
            admin.setClaimType("AdminPassword");
            admin.setAuthenticationKey(CRYPT.sha256(password));
            addCredential(participant, admin);
        }
    }

    /** A participant's security question and the hash of its answer. */
    public record SecurityAnswer(String questionId, byte[] hash) {
    }

    private final Map<String, SecurityAnswer> securityAnswers = new ConcurrentHashMap<>();

    public SecurityAnswer securityAnswer(String participantId) {
        return securityAnswers.get(participantId);
    }

    public void setSecurityQuestion(String questionIdentifier, byte[] hash, AuthToken authToken)
            throws AuthenticationException {
        String me = me();
        if (authToken != null && !signer(authToken).getParticipant().equals(me)) {
            throw new AuthenticationException("Invalid credentials.");
        }
        securityAnswers.put(me, new SecurityAnswer(questionIdentifier, hash));
    }

    public boolean hasSecurityQuestion() {
        return securityAnswers.containsKey(me());
    }

    public SecurityQuestion getSecurityQuestion() {
        SecurityAnswer answer = securityAnswers.get(me());
        return answer == null ? null : server.standIn(SecurityQuestionCatalogServiceStandIn.class).getAllEntries()
                .stream().filter(q -> q.getId().equals(answer.questionId())).findFirst().orElse(null);
    }

    /** Credentials that a token task adds once confirmed, by task id. */
    private final Map<String, Credential> pendingCredentials = new ConcurrentHashMap<>();

    /** Opens a task that adds a user name to the signer's account; the token goes to that address. */
    public void requestUsername(AuthToken authToken, String username, Credential credential, String institutionId)
            throws AuthenticationException {
        String participant = signer(authToken).getParticipant();
        if (credential(username, "UN/PW") != null) {
            throw new BadArgumentException("claim exists: " + username);
        }
        credential.setParticipant(participant);
        String token = openTokenTask("USERNAME_REQUEST", credential);
        pendingCredentials.put(tokenTasks.get(token).getId(), credential);
    }

    /** Opens a task that gives the caller the new user name; the token goes to that address. */
    public void requestUsernameReset(String value, String institutionId) {
        if (credential(value, "UN/PW") != null) {
            throw new BadArgumentException("claim exists: " + value);
        }
        Credential c = new Credential();
        c.setParticipant(me());
        c.setClaim(value);
        c.setClaimType("UN/PW");
        openTokenTask("USERNAME_RESET", c);
    }

    /**
     * Confirms a task with a token signed by a credential of its participant: the credential given (or the one the
     * task adds) replaces that participant's credentials of its claim type.
     */
    public void confirmTokenTask(String tokenTaskId, AuthToken authToken, Credential credential)
            throws AuthenticationException {
        TokenTask task = tokenTask(tokenTaskId);
        String participant = task.getCredential().getParticipant();
        if (!signer(authToken).getParticipant().equals(participant)) {
            throw new AuthenticationException("Invalid credentials.");
        }
        Credential add = credential != null ? credential : pendingCredentials.remove(task.getId());
        if (add != null) {
            removeCredentials(participant, add.getClaimType());
            addCredential(participant, add);
        }
        tokenTasks.values().remove(task);
    }

    private final Map<String, OneTimeLoginData> oneTimeLogins = new ConcurrentHashMap<>();

    /** Keeps the caller's encrypted session under the hash of the one-time key. */
    public void createOneTimeLogin(byte[] keyHash, byte[] encryptedData, String encryptionAlgorithm) {
        AccountServiceStandIn.Account account = server.standIn(AccountServiceStandIn.class).current();
        OneTimeLoginData data = new OneTimeLoginData();
        data.setCgmUid(account.participant.getId());
        data.setCgmNumber(account.number);
        data.setName(account.name);
        data.setEncryptedData(encryptedData);
        data.setEncryptionAlgorithm(encryptionAlgorithm);
        oneTimeLogins.put(CryptoEngine.toBase64(keyHash), data);
    }

    /** The session kept under that hash, once. */
    public OneTimeLoginData getOneTimeLogin(byte[] keyHash) {
        return oneTimeLogins.remove(CryptoEngine.toBase64(keyHash));
    }

    public void logout() {
        session().participantId = null;
    }

    public void setLocale(String locale) {
        session().locale = locale;
    }
}
