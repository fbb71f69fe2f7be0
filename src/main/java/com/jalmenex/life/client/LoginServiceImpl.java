/*
 * Client-side login and credential management for many claim types (passwords, software keys,
 * super PIN, emergency PIN, one-time tokens, admin passwords and pro users), built on a
 * challenge-and-sign exchange with the authentication service. Most flows request a challenge
 * token, sign it with keys derived from a secret through getAndSignAuthToken or signToken, and
 * send the signed token to a login, reset or update call. The result goes to
 * ClientLoginResultFactory or LoginStateBuilder, which fill the shell's login state. That shared
 * login state is read back by later calls for the current claim, keys and participant id, so those
 * calls need a prior login. Credential changes decrypt the intermediate private root key with the
 * caller's key and derive the new credential from that root.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.account.AuthenticationUtils;
import com.jalmenex.life.account.ClientLoginResultFactory;
import com.jalmenex.life.account.SessionTransferFactory;
import com.jalmenex.life.authentication.AuthKey;
import com.jalmenex.life.authentication.CredentialKeys;
import com.jalmenex.life.authentication.CredentialUtil;
import com.jalmenex.life.authentication.PrivateCredential;
import com.jalmenex.life.catalogs.dto.SecurityQuestion;
import com.jalmenex.life.client.data.OneTimeLoginResult;
import com.jalmenex.life.client.data.SessionTransfer;
import com.jalmenex.life.client.data.remoteworkflow.WorkflowEntryPoint;
import com.jalmenex.life.client.util.ClientLoginResult;
import com.jalmenex.life.client.util.EncodablePrivateCredential;
import com.jalmenex.life.client.util.Hex;
import com.jalmenex.life.client.util.LoginState;
import com.jalmenex.life.client.util.LoginStateBuilder;
import com.jalmenex.life.client.util.MappingHelper;
import com.jalmenex.life.client.util.StringUtils;
import com.jalmenex.life.client.util.adhoc.AdHocContext;
import com.jalmenex.life.common.dto.OneTimeLoginData;
import com.jalmenex.life.common.dto.UserType;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.common.exceptions.NotAuthorizedException;
import com.jalmenex.life.common.exceptions.NotLoggedInException;
import com.jalmenex.life.core.validation.LifePreconditions;
import com.jalmenex.life.insurance.InsuranceSolutionsUtils;
import com.jalmenex.life.mdm.core.personal.Profile;
import com.jalmenex.life.pki.api.CredentialService;
import com.jalmenex.life.pki.dto.Credential;
import com.jalmenex.life.security.api.AuthenticationService;
import com.jalmenex.life.security.api.ProUserService;
import com.jalmenex.life.security.dto.AuthToken;
import com.jalmenex.life.security.dto.LoginResult;
import com.jalmenex.life.security.dto.PatientTask;
import com.jalmenex.life.security.dto.PreLoginResult;
import com.jalmenex.life.security.dto.ProUser;
import com.jalmenex.life.security.dto.ProUserInstitutionData;
import com.jalmenex.life.security.dto.ProUserInstitutionStatus;
import com.jalmenex.life.security.dto.ProUserType;
import com.jalmenex.life.security.dto.TokenTask;
import com.jalmenex.life.security.exceptions.AuthenticationException;
import com.jalmenex.life.serviceinformation.dto.WorkflowLabels;
import com.jalmenex.life.serviceinformation.dto.WorkflowPropertiesKeys;
import com.jalmenex.life.shared.cdm.Person;
import com.jalmenex.life.workflow.WorkflowPropertiesBuilder;
import com.compugroup.vitax.crypto.CryptoEngine;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bitpedia.util.Base32;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for services that deal with login and authentication. <br>
 * Principal difference in contrast to normal service impls: <br>
 * <ul>
 * <li>Each service impl has a reference to its shell (in order to perform the
 * login).</li>
 * </ul>
 */
public class LoginServiceImpl implements LoginService {

    /**
     * Used only to log a one-time-password failure at debug level, together with its exception.
     */
    private static final Logger LOG = LoggerFactory.getLogger(LoginServiceImpl.class);
    /**
     * Target of every challenge request and of the login, reset, update and confirm calls. A few
     * methods instead fetch a fresh AuthenticationService proxy from the shell's backend proxy
     * factory.
     */
    private final AuthenticationService authenticationService;
    /**
     * Software crypto engine obtained once in the constructor. It does all hashing, ECIES
     * encryption and decryption, key parsing and random generation in this class.
     */
    private final CryptoEngine crypt;
    /**
     * Shell whose login state is read and replaced by the login flows. It also supplies proxies,
     * the background task runner and the related parent or custodian shells.
     */
    private final Shell shell;
    private final RegistrationService registrationService;
    private final RemoteWorkflowService remoteWorkflowService;
    private final InvoiceService invoiceService;

    /**
     * Creates the login service.
     *
     * @param shell
     *            assigned shell
     * @param authenticationService
     *            authentication service instance
     */
    public LoginServiceImpl(Shell shell, AuthenticationService authenticationService, RegistrationService registrationService,
            RemoteWorkflowService remoteWorkflowService) {
        this.shell = shell;
        this.authenticationService = authenticationService;
        this.remoteWorkflowService = remoteWorkflowService;
        this.crypt = CryptoEngine.getSoftwareCrypt();
        this.registrationService = registrationService;
        // Taken from the shell at construction time, so the shell must already provide its invoice
        // service when this service is built. It is passed on after password and two-factor
        // logins.
        invoiceService = shell.getInvoiceService();
    }

    /**
     * Password login with the default claim type UN/PW. Same as passing that type to the
     * three-argument overload.
     */
    public ClientLoginResult login(@Nonnull String username, @Nonnull String password) throws AuthenticationException {
        return login(username, password, "UN/PW");
    }

    public ClientLoginResult login(@Nonnull String username, @Nonnull String password, String claimType)
            throws AuthenticationException {
        if (claimType == null) {
            claimType = "UN/PW";
        }
        if (username == null || username.isEmpty()) {
            throw new BadArgumentException("Username must be set");
        } else if (password == null || password.isEmpty()) {
            throw new BadArgumentException("Password must be set");
        } else {
            // request token and sign with password
            AuthKey authKey = getAndSignAuthToken(username, claimType, password);
            // request login
            LoginResult loginResult = authenticationService.login(username, claimType, authKey.getToken());
            // the password-derived keys of the authentication are carried over into the login state
            ClientLoginResult clientLoginResult = ClientLoginResultFactory.create(loginResult, authKey.getPrivateKey(), crypt,
                    shell);
            // upgrade a credential that has no authentication key yet
            if (shell.getLoginState().getCredentialId() != null && shell.getLoginState().getAuthenticationKey() == null
                    && shell.getLoginState().getCredentialKey() != null) {
                // The three checks above match a stored credential that has a credential key and
                // id but no authentication key yet. They read the shell's login state after the
                // factory call, which received the shell. The upgrade is derived from that state
                // and the same password.
                Credential c = CredentialUtil.upgradeCredentialKeysPassword(shell.getLoginState(), password);
                // A null upgrade result means nothing is sent to the server.
                if (c != null) {
                    c.setId(shell.getLoginState().getCredentialId());
                    // The upgrade is sent with its own freshly signed challenge instead of the
                    // token already used for login.
                    AuthKey authToken = getAndSignAuthToken(username, claimType, password);
                    authenticationService.upgradeCredential(authToken.getToken(), c);
                }
            }
            // Start process todos in the background
            if (shell.getLoginState().getUserType() == UserType.PATIENT) {
                shell.submitAsyncTask(new ProcessTodosBackgroundTask());
            }
            // Runs for every successful password login, after the upgrade step. The same call
            // follows both two-factor login variants.
            InsuranceSolutionsUtils.generateSecretKeysForDALiMED(shell, invoiceService);
            return clientLoginResult;
        }
    }

    @Override
    public String getServiceName() {
        return "LegacyLoginService";
    }

    /**
     * Background job that only calls processTodos on the patient service. It uses the shell passed
     * to run, not the enclosing field, and returns null because its result type is Void.
     */
    private class ProcessTodosBackgroundTask implements BackgroundTask<Void> {
        @Override
        public Void run(Shell shell) {
            shell.getPatientService().processTodos();
            return null;
        }
    }

    /**
     * Same challenge-sign-login sequence as the password login, with claim type RefugeeNumber.
     * There is no credential upgrade, background task or insurance key step.
     */
    public ClientLoginResult refugeeLogin(@Nonnull String refugeeNumber, @Nonnull String password)
            throws AuthenticationException {
        if (refugeeNumber == null || refugeeNumber.isEmpty()) {
            throw new BadArgumentException("Refugeee number must be set");
        } else if (password == null || password.isEmpty()) {
            throw new BadArgumentException("Password must be set");
        } else {

            // request token and sign with password
            AuthKey authKey = getAndSignAuthToken(refugeeNumber, "RefugeeNumber", password);
            CredentialKeys privateKey = authKey.getPrivateKey();
            // request login
            LoginResult loginResult = authenticationService.login(refugeeNumber, "RefugeeNumber", authKey.getToken());

            return ClientLoginResultFactory.create(loginResult, privateKey, crypt, shell);
        }
    }

    /**
     * Logs in as claim type SystemUser without a challenge: the AuthToken is built locally and
     * only its signature is set. The LoginState is built from the login result alone, with no
     * credential keys.
     */
    public void loginIdm(@Nonnull String username, @Nonnull String password) throws AuthenticationException {
        AuthToken auth = new AuthToken();
        // the signature is the SHA-256 hash of username and password
        auth.setSignature(crypt.sha256(new byte[][] { username.getBytes(Charset.forName("UTF-8")),
                password.getBytes(Charset.forName("UTF-8")) }));

        // request login
        LoginResult loginResult = authenticationService.login(username, "SystemUser", auth);
        shell.setLoginContext(new LoginStateBuilder().withLoginResult(loginResult).build());
    }

    /**
     * The PIN is never sent as the claim. The claim is the hex of the SHA-256 of the PIN bytes, so
     * it is always 64 characters (32 digest bytes × 2). The PIN itself is used to sign the
     * challenge.
     */
    public void emergencyLogin(@Nonnull String emergencyPinCode) throws AuthenticationException {
        if (null == emergencyPinCode || emergencyPinCode.isEmpty()) {
            throw new BadArgumentException("Emergency Pin Code must be set");
        }

        byte[] rawPin = CryptoEngine.password2bytes(emergencyPinCode.toCharArray());
        byte[] rawClaim = crypt.sha256(rawPin);
        String claim = Hex.encodeHexString(rawClaim);
        AuthKey authKey = getAndSignAuthToken(claim, "EmergencyPin", emergencyPinCode);
        // request login
        LoginResult loginResult = authenticationService.login(claim, "EmergencyPin", authKey.getToken());
        // The keys derived from the PIN are combined with the login result's key derivation data.
        // This happens before decryption because the private key used on the next step comes from
        // this result.
        CredentialKeys credentialKey = CredentialUtil.resolveCredentialKeys(authKey.getPrivateKey(),
                loginResult.getKeyDerivation());

        try {
            // Decrypts the private root credential returned by the login with the resolved private
            // key. The decrypted bytes become the private root data of the new login state; both
            // RC slots are left null.
            byte[] privateEmergencyRcData = crypt.eciesDecrypt(credentialKey.getPrivateKey(),
                    loginResult.getPrivateRootCredential());
            shell.setLoginContext(new LoginStateBuilder()
                    .withLoginResult(loginResult)
                    .withCredentials(loginResult.getCredentialId(), credentialKey.getPrivateKey(),
                            credentialKey.getAuthenticationKey(), credentialKey.getDerivationKey(), privateEmergencyRcData,
                            null, null,
                            loginResult.getDomainParameters()).build());
            // Profile and personal data are set on the shell's state after setLoginContext. They
            // must come after it, since they would otherwise be written to the state that is being
            // replaced.
            shell.getLoginState().setProfile(MappingHelper.map(loginResult.getPersonalData()));
            shell.getLoginState().setPersonalData(loginResult.getPersonalData());
        } catch (GeneralSecurityException e) {
            // Any decryption or key failure is reported as a plain AuthenticationException without
            // the underlying cause.
            throw new AuthenticationException();
        }
    }

    /**
     * Logs out first, which also resets the shell's state. The new state then holds only the given
     * profile, with no claim or keys.
     */
    public void anonymousLogin(@Nonnull Profile profile) {
        logout();
        shell.setLoginContext(new LoginStateBuilder().withProfile(profile).build());
    }

    /**
     * No server call is made here. The token is Base64-decoded and stored with the secret in an
     * AdHocContext, and the login state is marked as user type ADHOC. Null or empty arguments are
     * rejected by the preconditions.
     */
    public void adHocLogin(@Nonnull String token, @Nonnull String secret) {
        LifePreconditions.checkNotNullOrEmpty(token, "The token must be set.");
        LifePreconditions.checkNotNullOrEmpty(secret, "The secret must be set.");

        AdHocContext context = new AdHocContext();
        context.setAdHocToken(CryptoEngine.parseBase64(token));
        context.setAdHocSecret(secret);

        shell.setLoginContext(new LoginStateBuilder().withAdHocContext(context).withUserType(UserType.ADHOC).build());
    }

    /**
     * Re-authenticates with keys the caller already holds, so no password is derived. The private
     * key and authentication key may be null, and the derivation key is always null.
     */
    public void internalRelogin(@Nonnull String claim, @Nonnull String claimType, @Nullable ECPrivateKey privateKey,
            @Nullable byte[] authenticationKey, boolean updateLoginState) throws AuthenticationException {

        AuthToken authToken = AuthenticationUtils.requestChallenge(claim, claimType, authenticationService);
        AuthKey authKey = CredentialUtil.signToken(authToken, new CredentialKeys(privateKey, authenticationKey, null));
        LoginResult loginResult = authenticationService.login(claim, claimType, authKey.getToken());
        // The login result is only passed to the factory when updateLoginState is true; the
        // factory's return value is discarded. When the flag is false, the server session is
        // renewed and nothing else is done with the result.
        if (updateLoginState) ClientLoginResultFactory.create(loginResult, authKey.getPrivateKey(), crypt, shell);
    }

    /**
     * Returns only the signed token; the derived keys in the AuthKey are dropped.
     */
    public AuthToken generateSignedAuthToken(@Nonnull String claim, @Nonnull String claimType,
            @Nonnull String credential) throws AuthenticationException {
        return getAndSignAuthToken(claim, claimType, credential).getToken();
    }

    /**
     * Signs a task-specific challenge, requested by the task's id, with the given password. The
     * returned AuthKey carries both the token and the password-derived keys.
     */
    public AuthKey generateSignedTaskToken(@Nonnull TokenTask task, @Nonnull String credential)
            throws AuthenticationException {
        AuthToken authToken = authenticationService.requestTaskChallenge(task.getId());
        return signToken(authToken, credential);
    }

    /**
     * Needs a logged-in state: the old password is checked by signing a fresh challenge for the
     * current claim. The new credential is derived from the current private root key, so the root
     * stays the same and only the password-bound keys change.
     */
    public void changePassword(@Nonnull String oldPassword, @Nonnull String newPassword) throws AuthenticationException {
        try {
            // get login state
            LoginState loginState = shell.getLoginState();
            // renew token to verify password
            AuthKey authKey = getAndSignAuthToken(loginState.getClaim(), loginState.getClaimType(), oldPassword);
            // derive the new credential with the domain parameters of the current one
            ECParameterSpec domainParameters = getDomainParameters(authKey.getToken());
            // The token's public key parameter string is passed along with the resolved domain
            // parameters. This keeps the new credential on the same curve as the old one.
            PrivateCredential c = CredentialUtil.deriveCredential(loginState.getPrivateRC(), newPassword, domainParameters,
                    authKey.getToken().getPublicKeyParameters());
            // The server returns the id of the updated credential. That id replaces the one in the
            // local state in the branch below.
            String credentialId = authenticationService.updateCredential(authKey.getToken(), c.getPublicCredential());
            // reset the derived keys only if the current login works with a password
            if ("UN/PW".equals(loginState.getClaimType())) {
                // The rebuilt state copies everything from the current one and swaps in the new
                // credential id and keys. The symmetric key, private RC, public RC and domain
                // parameters stay as before. For other claim types only the server copy changes;
                // the local keys remain.
                LoginState loginStateAfterChange = new LoginStateBuilder().withLoginState(loginState)
                        .withCredentials(credentialId, c.getPrivateKey(), c.getAuthenticationKey(), c.getDerivationKey(),
                                loginState.getPrivateSymRC(), loginState.getPrivateRC(), loginState.getPublicRC(),
                                loginState.getDomainParameters()).build();
                shell.setLoginContext(loginStateAfterChange);
            }

        } catch (GeneralSecurityException exn) {
            // Covers failures while deriving domain parameters or the new credential. Password
            // verification errors come out of getAndSignAuthToken directly.
            throw new AuthenticationException();
        }
    }

    /**
     * Confirms a password unlock task identified by a token. It signs the task challenge with the
     * old password and, if a new password is given, attaches a newly derived UN/PW credential.
     * Empty oldPassword or token fails before any server call.
     */
    public void unlockPassword(@Nonnull String token, @Nonnull String oldPassword, @Nullable String newPassword)
            throws AuthenticationException {
        if (StringUtils.isEmpty(oldPassword) || StringUtils.isEmpty(token)) {
            throw new BadArgumentException("Old password and token are mandatory.");
        }
        // The task is fetched first, because its type decides which arguments are required.
        TokenTask tokenTask = getTokenTask(token);
        // Check if there is a valid task.
        boolean isNotAValidOperation = (!PatientTask.PASSWORD_UNLOCK.name().equals(tokenTask.getType()))
                && (!PatientTask.PASSWORD_UNLOCK_AND_CHANGE.name().equals(tokenTask.getType()));
        // Only the two unlock task types pass. PASSWORD_UNLOCK_AND_CHANGE also needs a non-empty
        // newPassword. For a plain PASSWORD_UNLOCK task, newPassword may be empty; if it is given
        // anyway, a new credential is still derived below.
        if (isNotAValidOperation) {
            throw new BadArgumentException("Wrong token task type for unlock operation.");
        } else if (PatientTask.PASSWORD_UNLOCK_AND_CHANGE.name().equals(tokenTask.getType())
                && StringUtils.isEmpty(newPassword)) {
            throw new BadArgumentException("Missing new password");
        }
        AuthKey authKey = generateSignedTaskToken(tokenTask, oldPassword);
        // Makes sure the token carries the intermediate private key that the re-derivation below
        // decrypts.
        authKey = CredentialUtil.ensureCompleteAuthenticationKey(authKey, authenticationService);
        AuthToken authToken = authKey.getToken();
        // Stays null when there is no new password, so the confirmation then carries no
        // credential.
        Credential c = null;
        if (StringUtils.isNotEmpty(newPassword)) {
            try {
                ECParameterSpec domainParameters = getDomainParameters(authToken);

                CredentialKeys credentialKey = authKey.getPrivateKey();
                // The intermediate private key in the token is the private root, ECIES-encrypted
                // for the credential key derived from the old password. Decrypting it and parsing
                // it as an EC key gives the root from which the new credential is derived.
                byte[] privateRcData = crypt.eciesDecrypt(credentialKey.getPrivateKey(),
                        authToken.getIntermediatePrivateKey());
                ECPrivateKey privateRC = (ECPrivateKey) crypt.createPrivateKey("EC",
                        CryptoEngine.createKeySpec(privateRcData, authToken.getIntermediatePrivateKeyFormat()));
                c = CredentialUtil.deriveCredential(privateRC, newPassword, domainParameters,
                        authKey.getToken().getPublicKeyParameters()).getPublicCredential();
                // The new credential takes the claim of the task's credential but always gets the
                // UN/PW type, whatever type the old one had.
                c.setClaim(tokenTask.getCredential().getClaim());
                c.setClaimType("UN/PW");

            } catch (GeneralSecurityException exn) {
                throw new AuthenticationException();
            }
        }
        // Confirmation is signed with the task token signed by the old password.
        authenticationService.confirmTokenTask(tokenTask.getId(), authToken, c);
    }

    /**
     * Pro-user password change. After checking the old password, each institution's remote
     * software key is decrypted with the old key and re-encrypted under the pro user's public key,
     * and everything is sent in one changePassword call. AIS accounts are rejected before any
     * signing.
     */
    public void changePasswordProUser(@Nonnull String oldPassword, @Nonnull String newPassword)
            throws AuthenticationException {
        ProUser proUser = shell.getBackendProxyFactory().createProxy("Security",
                ProUserService.class).getProUserById(null, null);
        if (proUser.getAccountType() == ProUserType.AIS) {
            throw new BadArgumentException("AIS_ProUser can't change his password.");
        }
        // The pro user's user name is the claim for ProUser credentials, and the old password must
        // sign its challenge.
        AuthKey authKey = getAndSignAuthToken(proUser.getUserName(), "ProUser", oldPassword);
        // Completes the AuthKey so its token is ready for the final changePassword call below.
        authKey = CredentialUtil.ensureCompleteAuthenticationKey(authKey, authenticationService);
        // Captured before the key update below, so it still holds the private key that opens the
        // existing institution keys.
        CredentialKeys oldCredentialKey = authKey.getPrivateKey();
        // Runs before the loop, because the re-encryption in the loop reads the public key held by
        // proUser after this call with the new password.
        registrationService.updateProUserPublicKeyData(proUser, newPassword);

        // Each entry is decrypted and then re-encrypted in place on the same object. A failure on
        // either step aborts the whole change with the institution id in the message, before
        // anything is sent.
        for (ProUserInstitutionData institutionData : proUser.getProUserInstitutionData()) {
            try {
                institutionData.setRemoteSoftwareKey(
                        crypt.eciesDecrypt(oldCredentialKey.getPrivateKey(), institutionData.getRemoteSoftwareKey()));
            } catch (GeneralSecurityException e) {
                throw new AuthenticationException("The remote software key of the institution with id "
                        + institutionData.getInstitutionId() + " could not be decrypted.");
            }
            try {
                institutionData.setRemoteSoftwareKey(crypt.eciesEncrypt(
                        CredentialUtil.createPublicKey(proUser.getPublicKey(), proUser.getPublicKeyFormat()),
                        institutionData.getRemoteSoftwareKey()));
            } catch (GeneralSecurityException e) {
                throw new AuthenticationException("The remote software key of the institution with id "
                        + institutionData.getInstitutionId() + " could not be encrypted.");
            }
        }

        // The signed token from the old password authorizes the change. The updated institution
        // data travels inside proUser.
        shell.getBackendProxyFactory().createProxy("Security", ProUserService.class)
                .changePassword(authKey.getToken(), proUser);
    }

    @Override
    @Nonnull
    public String generateSuperPin() {
        // 24 characters grouped by 6, for example XXXXXX-XXXXXX-XXXXXX-XXXXXX, which is 27
        // characters with hyphens.
        return generateBase32Password(24, 6);
    }

    @Nonnull
    public String generateRefugeeCode() {
        // 12 characters grouped by 4, for example XXXX-XXXX-XXXX, which is 14 characters with
        // hyphens.
        return generateBase32Password(12, 4);
    }

    /**
     * Encodes random bytes with the class's 32-symbol alphabet and keeps the first numCharacters
     * symbols. A hyphen goes before every position that is a non-zero multiple of hyphens. A
     * hyphens value of 0 or less gives no hyphens.
     */
    @Nonnull
    private String generateBase32Password(int numCharacters, int hyphens) {
        final String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        // Byte count numCharacters*5/8+1 gives enough bits for the requested length. For 24
        // characters: 120/8+1 = 16 bytes = 128 bits, which is 26 symbols at 5 bits each. For 12:
        // 60/8+1 = 8 bytes = 64 bits, which is 13 symbols.
        byte[] value = crypt.random(numCharacters * 5 / 8 + 1);
        String s = Base32.encode(value, alphabet);

        StringBuilder b = new StringBuilder();
        for (int i = 0; i < numCharacters; i++) {
            if (i > 0) {
                // With hyphens 6, i = 6, 12 and 18 get a hyphen before them, and i = 0 never does
                // because of the outer check.
                if (hyphens > 0 && (i % hyphens) == 0) {
                    b.append('-');
                }
            }
            b.append(s.charAt(i));
        }
        return b.toString();
    }

    /**
     * Asks the server whether a SuperPin credential exists, presumably for the logged-in account;
     * no claim is passed.
     */
    public boolean hasSuperPinCredential() {
        return authenticationService.credentialExists("SuperPin");
    }

    /**
     * Activates the super pin credential.
     *
     * @param password
     * @param superPin
     */
    public void activateSuperPin(@Nullable String password, @Nonnull String superPin) throws AuthenticationException {
        // Creates or replaces the SuperPin credential of the logged-in account. The SuperPin
        // credential is derived from the current private RC with the domain parameters of the
        // signed token's public key. It is reset on the server under the participant id as claim.
        try {
            String proUserId = shell.getLoginState().getProUserId();
            // Software-key logins can sign with the keys held in the login state, so for them the
            // password may be omitted.
            boolean isPasswordNotRequired = "SoftwareKey".equals(shell.getLoginState().getClaimType())
                    || "G3SoftwareKey".equals(shell.getLoginState().getClaimType());
            // A null password is accepted only for a non-pro-user session with claim type
            // SoftwareKey or G3SoftwareKey. For example, a UN/PW login with a null password, or
            // any pro-user session with a null password, fails here.
            if (password == null
                    && (!isPasswordNotRequired || (proUserId != null && !proUserId.isEmpty()))) {
                throw new BadArgumentException("Password must be not null.");
            }
            LoginState loginState = shell.getLoginState();
            CredentialKeys credentialKey = new CredentialKeys(loginState.getCredentialKey(),
                    loginState.getAuthenticationKey(), loginState.getDerivationKey());
            AuthKey authKey;
            // A non-empty pro user id selects the pro-user path; otherwise the patient path
            // decides between password and stored keys.
            if (proUserId != null && !proUserId.isEmpty()) {
                authKey = signTokenForProUser(password, proUserId, credentialKey);
            } else {
                authKey = signTokenForPatient(password, isPasswordNotRequired, loginState, credentialKey);
            }

            // The domain parameters of the new credential come from the public key in the token,
            // not from its parameter string.
            ECPublicKey publicKey = CredentialUtil.createPublicKey(authKey.getToken().getPublicKey(),
                    authKey.getToken().getPublicKeyFormat());
            Credential newCredential = CredentialUtil.deriveCredential(shell.getLoginState().getPrivateRC(),
                    superPin, publicKey.getParams(),
                    authKey.getToken().getPublicKeyParameters()).getPublicCredential();
            // The participant id, not the login claim, becomes the SuperPin claim. This matches
            // the SuperPin login and reset calls, which pass the participant or cgm number as
            // claim.
            newCredential.setClaim(shell.getLoginState().getParticipantId());
            newCredential.setClaimType("SuperPin");
            authenticationService.resetCredential(authKey.getToken(), newCredential);

        } catch (GeneralSecurityException exn) {
            throw new AuthenticationException();
        }
    }

    /**
     * signTokenForProUser sign token for ProUser
     *
     * @param password
     * @param proUserId
     * @param credentialKey
     * @return
     */
    private AuthKey signTokenForProUser(String password, String proUserId, CredentialKeys credentialKey)
            throws AuthenticationException {
        // Declared without a value; it gets its value twice below, and only the second value is
        // returned.
        AuthKey authKey;
        ProUser proUser = shell.getBackendProxyFactory().createProxy("Security",
                ProUserService.class).getProUserById(proUserId, null);
        // The pro user's password is checked by signing a ProUser challenge and asking the server
        // to verify it. A failed verification throws before the session is used.
        authKey = getAndSignAuthToken(proUser.getUserName(), "ProUser", password);
        if (!authenticationService.verifyAuthorization(authKey.getToken(), null)) {
            throw new AuthenticationException();
        }
        // The returned token is signed for the shell's current claim with the session's credential
        // keys, not with the pro user's password keys. The password only gates this step.
        AuthToken authToken = AuthenticationUtils.requestChallenge(shell.getLoginState().getClaim(),
                shell.getLoginState().getClaimType(), authenticationService);
        authKey = CredentialUtil.signToken(authToken, credentialKey);
        return authKey;
    }

    /**
     * signTokenForPatient sign token for patient;
     *
     * @param password
     * @param isPasswordNotRequired
     * @param loginState
     * @param credentialKey
     * @return
     */
    private AuthKey signTokenForPatient(@Nullable String password, boolean isPasswordNotRequired, LoginState loginState,
            CredentialKeys credentialKey) throws AuthenticationException {
        AuthKey authKey;
        // Software-key sessions sign a fresh challenge with the keys in the login state. All other
        // sessions derive the keys from the password, which activateSuperPin has already checked
        // to be non-null.
        if (isPasswordNotRequired) {
            AuthToken authToken = authenticationService.requestChallenge(loginState.getClaim(), loginState.getClaimType());
            authKey = CredentialUtil.signToken(authToken, credentialKey);
        } else {
            authKey = getAndSignAuthToken(loginState.getClaim(), loginState.getClaimType(), password);
        }
        return authKey;
    }

    /**
     * Verification failures from signing are turned into false. Other runtime exceptions,
     * including those from verifyAuthorization, still propagate.
     */
    public boolean verifySuperPin(@Nonnull String cgmNumber, @Nonnull String superPin) {
        try {
            AuthKey authKey = getAndSignAuthToken(cgmNumber, "SuperPin", superPin);
            return authenticationService.verifyAuthorization(authKey.getToken(), null);
        } catch (AuthenticationException exn) {
            return false;
        }
    }

    @Nonnull
    public Collection<SecurityQuestion> getSecurityQuestions() {
        return shell.getSecurityQuestionCatalogService().getAllEntries();
    }

    public boolean hasSecurityQuestion() {
        return authenticationService.hasSecurityQuestion();
    }

    public SecurityQuestion getSecurityQuestion() {
        return authenticationService.getSecurityQuestion();
    }

    /**
     * Stores a salted hash of the answer. The hash input is the participant id followed by the
     * lower-cased answer; for participant P1 and answer "Blue" it is "P1blue". A null password
     * sends a null token instead of a password-signed one.
     */
    public void setSecurityQuestion(@Nonnull String questionIdentifier, @Nonnull String answer,
            @Nullable String password) throws AuthenticationException {
        // Stays null unless a password was given.
        AuthToken authToken = null;
        if (null != password) {
            AuthKey authKey = getAndSignAuthToken(shell.getLoginState().getClaim(), shell.getLoginState().getClaimType(),
                    password);
            authToken = authKey.getToken();
        }

        // generate challenge
        String challenge = shell.getLoginState().getParticipantId() + answer.toLowerCase();

        // create hash
        byte[] challengeBytes = CryptoEngine.password2bytes(challenge.toCharArray(), true);
        byte[] hash = crypt.sha256(challengeBytes);

        // Only the question id and the 32-byte SHA-256 hash are sent; the answer itself never
        // leaves the client.
        authenticationService.setSecurityQuestion(questionIdentifier, hash, authToken);
    }

    /**
     * Signs in with the SuperPin and requests a reset of the UN/PW credential with a null claim.
     * The claim of the returned credential is the user name, and no reset is completed here.
     */
    public String getUsername(@Nonnull String cgmNumber, @Nonnull String superPin) throws AuthenticationException {
        AuthKey authKey = getAndSignAuthToken(cgmNumber, "SuperPin", superPin);
        Credential c = authenticationService.requestCredentialReset(authKey.getToken(), null, "UN/PW");

        return c.getClaim();
    }

    /**
     * A password reset authorised by the SuperPin for the given cgm number; the new password is
     * bound to the username as a UN/PW credential.
     */
    public void resetPassword(@Nonnull String cgmNumber, @Nonnull String superPin, @Nonnull String username,
            @Nonnull String newPassword) throws AuthenticationException {
        resetPasswordCredential(cgmNumber, "SuperPin", superPin, username, "UN/PW", newPassword);
    }

    /**
     * Generic reset: authenticate with one credential, fetch the old target credential, and
     * decrypt its private root with the authenticating keys. A new credential is then derived from
     * that root with the new password and reset on the server under the old claim and claim type.
     */
    public void resetPasswordCredential(@Nonnull String authClaim, @Nonnull String authClaimType,
            @Nonnull String authPassword, @Nonnull String claim, @Nonnull String claimType,
            @Nonnull String password) throws AuthenticationException {
        try {
            AuthKey authKey = getAndSignAuthToken(authClaim, authClaimType, authPassword);
            // The returned old credential carries the encrypted intermediate root, its format, the
            // key derivation data, the public key and the parameter string used below.
            Credential oldCredential = authenticationService.requestCredentialReset(authKey.getToken(), claim, claimType);

            // The keys derived from the authenticating password are combined with the old
            // credential's key derivation data before they can decrypt its root.
            CredentialKeys credentialKey = CredentialUtil.resolveCredentialKeys(authKey.getPrivateKey(),
                    oldCredential.getKeyDerivation());
            // Only the curve parameters of this public key are used, for deriving the new
            // credential.
            ECPublicKey publicKey = CredentialUtil.createPublicKey(oldCredential.getPublicKey(),
                    oldCredential.getPublicKeyFormat());
            byte[] privateRcData = crypt.eciesDecrypt(credentialKey.getPrivateKey(),
                    oldCredential.getIntermediatePrivateKey());
            ECPrivateKey privateRC = (ECPrivateKey) crypt.createPrivateKey("EC",
                    CryptoEngine.createKeySpec(privateRcData, oldCredential.getIntermediatePrivateKeyFormat()));
            Credential newCredential = CredentialUtil.deriveCredential(privateRC, password, publicKey.getParams(),
                    oldCredential.getPublicKeyParameters()).getPublicCredential();
            // Claim and claim type are copied from the old credential, so the argument values only
            // select which credential is fetched.
            newCredential.setClaim(oldCredential.getClaim());
            newCredential.setClaimType(oldCredential.getClaimType());
            // ResetCredential must be signed with a non-intermediate auth-token.
            authKey = getAndSignAuthToken(authClaim, authClaimType, authPassword);
            authenticationService.resetCredential(authKey.getToken(), newCredential);

        } catch (GeneralSecurityException exn) {
            throw new AuthenticationException();
        }
    }

    /**
     * Replaces a software-key credential of the given type, authorised by the SuperPin. A new EC
     * key pair is generated on the old credential's parameters and bound to the same private root.
     * The returned private credential holds the new private key, which the caller must keep.
     */
    public PrivateCredential resetSoftwareKey(
            @Nonnull String cgmNumber,
            @Nonnull String superPin,
            @Nonnull String claimType)
            throws AuthenticationException {

        try {

            AuthKey authKey = getAndSignAuthToken(
                    cgmNumber,
                    "SuperPin",
                    superPin);
            // Allowed types are SoftwareKey, G3SoftwareKey and RemoteSoftwareKey. For example,
            // UN/PW raises BadArgumentException, which is not a GeneralSecurityException and so is
            // not turned into AuthenticationException.
            final List<String> softwareKeyTypes = Arrays.asList("SoftwareKey", "G3SoftwareKey", "RemoteSoftwareKey");
            if ((null == claimType) || !softwareKeyTypes.contains(claimType)) {
                throw new BadArgumentException("Claim type is not valid.");
            }
            // The cgm number is used as the claim of the software-key credential being reset.
            Credential oldCredential = authenticationService.requestCredentialReset(
                    authKey.getToken(),
                    cgmNumber,
                    claimType);

            CredentialKeys credentialKey = CredentialUtil.resolveCredentialKeys(
                    authKey.getPrivateKey(),
                    oldCredential.getKeyDerivation());

            // As in the password reset, the old credential's intermediate key holds the private
            // root, encrypted for the SuperPin-derived key.
            byte[] privateRcData = crypt.eciesDecrypt(credentialKey.getPrivateKey(),
                    oldCredential.getIntermediatePrivateKey());

            ECPrivateKey privateRC = (ECPrivateKey) crypt.createPrivateKey("EC",
                    CryptoEngine.createKeySpec(privateRcData, oldCredential.getIntermediatePrivateKeyFormat()));

            KeyPair newSoftwareKey;

            try {

                // A key generation failure becomes BadStateException rather than
                // AuthenticationException, since the inner catch runs before the outer one.
                newSoftwareKey = crypt.generateECKeyPair(
                        crypt.createECParameters(oldCredential.getPublicKeyParameters()));
            } catch (GeneralSecurityException e) {
                throw new BadStateException(e);
            }

            // The new credential ties the fresh key pair to the same private root and parameter
            // string, with the requested claim type.
            PrivateCredential newPrivateCredential = CredentialUtil.createCredentialForSoftwareKey(
                    privateRC,
                    newSoftwareKey,
                    oldCredential.getPublicKeyParameters(),
                    claimType);

            Credential newPublicCredential = newPrivateCredential.getPublicCredential();
            newPublicCredential.setClaim(oldCredential.getClaim());
            newPublicCredential.setClaimType(oldCredential.getClaimType());
            // ResetCredential must be signed with a non-intermediate auth-token.
            authKey = getAndSignAuthToken(cgmNumber, "SuperPin", superPin);
            authenticationService.resetCredential(authKey.getToken(), newPublicCredential);

            // The same object whose public part was just sent. Its private part is returned to the
            // caller.
            return newPrivateCredential;

        } catch (GeneralSecurityException exn) {
            throw new AuthenticationException();
        }

    }

    /**
     * Run by a logged-in institution for one of its pro users. It gives the pro user a new
     * password and a fresh copy of the institution's credential key, encrypted for the pro user's
     * updated public key.
     */
    public void resetPasswordAssistantProUser(@Nonnull String proUserId, @Nonnull String newPassword) {
        LifePreconditions.checkNotNullOrEmpty(proUserId, "ProUserId can't be blank.");
        LifePreconditions.checkNotNullOrEmpty(newPassword, "New password can't be blank.");
        ProUser proUser = shell.getBackendProxyFactory()
                .createProxy("Security", ProUserService.class)
                .getProUserById(proUserId, null);
        try {
            // Must run before the public key is read below, since the encryption uses whatever key
            // proUser holds after this call.
            registrationService.updateProUserPublicKeyData(proUser, newPassword);
            EncodedKeySpec spec = CryptoEngine.createKeySpec(proUser.getPublicKey(), proUser.getPublicKeyFormat());
            ECPublicKey pub = (ECPublicKey) crypt.createPublicKey("EC", spec);
            // The encoded credential key of the current login state is encrypted for the pro user.
            // A state without a credential key would fail here before any reset is sent.
            byte[] remoteSoftwareKey = crypt.eciesEncrypt(pub, shell.getLoginState().getCredentialKey().getEncoded());
            ProUserInstitutionData proUserInstitutionData = new ProUserInstitutionData();
            // The entry names the current participant as the institution and marks the encrypted
            // key with the RAW format.
            proUserInstitutionData.setInstitutionId(shell.getLoginState().getParticipantId());
            proUserInstitutionData.setRemoteSoftwareKey(remoteSoftwareKey);
            proUserInstitutionData.setRemoteSoftwareKeyFormat("RAW");
            shell.getBackendProxyFactory().createProxy("Security", ProUserService.class)
                    .resetProUserPassword(proUser, proUserInstitutionData);
        } catch (GeneralSecurityException e) {
            // Every key parsing or encryption failure is reported as invalid pro-user key data,
            // without the cause.
            throw new BadStateException("Invalid Key data of proUser");
        }

    }

    /**
     * Forwards the requested new value and optional institution id; no signing is done.
     */
    public void requestResetUsername(@Nonnull String newValue, @Nullable String institutionId)
            throws AuthenticationException {
        authenticationService.requestUsernameReset(newValue, institutionId);
    }

    /**
     * Requests a new user name for the SuperPin owner. The SuperPin-signed token opens the
     * intermediate root, and a UN/PW credential for the new name is derived from it with the given
     * password.
     */
    public void requestUsername(
            @Nonnull String username,
            @Nonnull String password,
            @Nonnull String cgmNumber,
            @Nonnull String superPin,
            @Nullable String institutionId)
            throws AuthenticationException {
        // authenticate
        AuthKey authToken = getAndSignAuthToken(cgmNumber, "SuperPin", superPin);
        // Ensures the token carries the intermediate private key decrypted below.
        authToken = CredentialUtil.ensureCompleteAuthenticationKey(authToken, authenticationService);
        // derive new credential
        try {
            // The new credential always uses the named curve brainpoolP256r1. It does not inherit
            // parameters from the token, unlike the password change flows.
            String domainParameters = "brainpoolP256r1";
            byte[] intermediateKeyData = crypt.eciesDecrypt(authToken.getPrivateKey().getPrivateKey(),
                    authToken.getToken().getIntermediatePrivateKey());
            ECPrivateKey intermediateKey = (ECPrivateKey) crypt.createPrivateKey("EC",
                    CryptoEngine.createKeySpec(intermediateKeyData,
                            authToken.getToken().getIntermediatePrivateKeyFormat()));
            // The same string is used to create the curve parameters and as the parameter name
            // stored with the credential.
            Credential c = CredentialUtil.deriveCredential(
                    intermediateKey, password,
                    crypt.createECParameters(domainParameters), domainParameters).getPublicCredential();
            c.setClaim(username);
            c.setClaimType("UN/PW");
            authenticationService.requestUsername(authToken.getToken(), username, c, institutionId);
        } catch (GeneralSecurityException exn) {
            throw new AuthenticationException();
        }
    }

    /**
     * Deletion is authorised by a SuperPin-signed token alone; no password for the user name is
     * needed.
     */
    private void deleteUsername(
            @Nonnull String username,
            @Nonnull String cgmNumber,
            @Nonnull String superPin)
            throws AuthenticationException {
        // authenticate
        AuthKey authToken = getAndSignAuthToken(cgmNumber, "SuperPin", superPin);
        authenticationService.deleteUsername(authToken.getToken(), username);
    }

    public @Nonnull
    TokenTask getTokenTask(@Nonnull String token) {
        // The token string identifies the task on the server; the returned task carries its type,
        // id and credential.
        return authenticationService.getTokenTask(token);
    }

    public void confirmTokenTask(@Nonnull String token, @Nonnull AuthToken authentication) throws AuthenticationException {
        // Confirms without a new credential, unlike the unlock and username registration flows.
        authenticationService.confirmTokenTask(token, authentication, null);
    }

    /**
     * Completes a username registration task. The SuperPin of the task credential's participant
     * opens the intermediate root, and the UN/PW credential for the task's claim is derived from
     * it on brainpoolP256r1. The returned AuthKey can be reused by the caller.
     */
    public AuthKey registerUsername(
            @Nonnull TokenTask tokenTask,
            @Nonnull String superPin,
            @Nonnull String password)
            throws AuthenticationException {
        // authenticate
        AuthKey authToken = getAndSignAuthToken(tokenTask.getCredential().getParticipant(), "SuperPin", superPin);
        // The completed key both decrypts the intermediate root and signs the confirmation below.
        authToken = CredentialUtil.ensureCompleteAuthenticationKey(authToken, authenticationService);
        // derive new credential
        try {
            String domainParameters = "brainpoolP256r1";
            byte[] intermediateKeyData = crypt.eciesDecrypt(authToken.getPrivateKey().getPrivateKey(),
                    authToken.getToken().getIntermediatePrivateKey());
            ECPrivateKey intermediateKey = (ECPrivateKey) crypt.createPrivateKey("EC",
                    CryptoEngine.createKeySpec(intermediateKeyData, authToken.getToken().getIntermediatePrivateKeyFormat()));
            Credential c = CredentialUtil.deriveCredential(intermediateKey, password,
                    crypt.createECParameters(domainParameters), domainParameters).getPublicCredential();
            // The claim comes from the task's credential, while the SuperPin login above used the
            // participant of that same credential.
            c.setClaim(tokenTask.getCredential().getClaim());
            c.setClaimType("UN/PW");
            authenticationService.confirmTokenTask(tokenTask.getId(), authToken.getToken(), c);
        } catch (GeneralSecurityException exn) {
            throw new AuthenticationException();
        }
        // Returned after confirmation, so the caller receives the SuperPin-derived keys and token
        // that were used.
        return authToken;
    }

    /**
     * Second step of a login that stopped for two factors. A null server result returns null and
     * leaves the login state as it is.
     */
    @Nullable
    public ClientLoginResult twoFactorLogin(@Nonnull String twoFactorAuthSettingId, @Nonnull String code)
            throws AuthenticationException {
        LoginResult loginResult = authenticationService.twoFactorLogin(twoFactorAuthSettingId, code);

        if (loginResult != null) {

            // carry the keys of the current login state over into the new login
            LoginState loginState = shell.getLoginState();
            // No secret is entered in this step. The keys from the first step, still in the
            // shell's state, are combined with the new result's key derivation data.
            CredentialKeys credentialKey = CredentialUtil.resolveCredentialKeys(
                    new CredentialKeys(loginState.getCredentialKey(),
                            loginState.getAuthenticationKey(), loginState.getDerivationKey()),
                    loginResult.getKeyDerivation());
            ClientLoginResult clientLoginResult = ClientLoginResultFactory.create(loginResult, credentialKey, crypt,
                    shell);

            InsuranceSolutionsUtils.generateSecretKeysForDALiMED(shell, invoiceService);
            return clientLoginResult;
        }
        // Reached only when the server returned no result.
        return null;
    }

    /**
     * Like twoFactorLogin but with a provider token. A null server result is not handled here and
     * would fail when its key derivation is read.
     */
    @Nonnull
    public ClientLoginResult twoFactorTokenLogin(
            @Nonnull String provider,
            @Nonnull String authToken)
            throws AuthenticationException {
        // Only null is rejected; empty strings reach the server.
        LifePreconditions.checkNotNull(provider, "The provider must not be null");
        LifePreconditions.checkNotNull(authToken, "The authentication token must not be null");

        LoginResult loginResult = authenticationService.twoFactorTokenLogin(provider, authToken);

        // carry the keys of the current login state over into the new login
        LoginState loginState = shell.getLoginState();
        CredentialKeys credentialKey = CredentialUtil.resolveCredentialKeys(
                new CredentialKeys(loginState.getCredentialKey(),
                        loginState.getAuthenticationKey(), loginState.getDerivationKey()),
                loginResult.getKeyDerivation());
        ClientLoginResult clientLoginResult = ClientLoginResultFactory.create(loginResult, credentialKey, crypt, shell);

        InsuranceSolutionsUtils.generateSecretKeysForDALiMED(shell, invoiceService);
        return clientLoginResult;
    }

    /**
     * Logs in with the SuperPin of the current participant during two-factor handling, reusing the
     * keys of the current state. It needs a state with a participant id whose claim type is not
     * already SuperPin; otherwise AuthenticationException is thrown.
     */
    @Nonnull
    public ClientLoginResult twoFactorLoginReset(@Nonnull String superPin)
            throws AuthenticationException {
        // Empty SuperPin is rejected before the state is checked.
        if (superPin == null || superPin.isEmpty()) {
            throw new BadArgumentException("super pin may not be null");
        }

        LoginState loginState = shell.getLoginState();
        String participantId = loginState.getParticipantId();
        // For example, a password login that stopped at the second factor passes here. A state
        // already logged in with SuperPin, or one without a participant, goes to the else branch.
        if (participantId != null && !"SuperPin".equals(loginState.getClaimType())) {
            // request token and sign with password
            AuthKey authKey = getAndSignAuthToken(participantId, "SuperPin", superPin);
            // request login
            LoginResult loginResult = authenticationService.login(participantId, "SuperPin", authKey.getToken());
            // carry the keys of the current login state over into the new login
            CredentialKeys credentialKey = new CredentialKeys(loginState.getCredentialKey(),
                    loginState.getAuthenticationKey(), loginState.getDerivationKey());
            // The current state's keys, not the SuperPin-derived ones, are resolved against the
            // new login's key derivation and carried into the result.
            credentialKey = CredentialUtil.resolveCredentialKeys(credentialKey, loginResult.getKeyDerivation());
            return ClientLoginResultFactory.create(loginResult, credentialKey, crypt, shell);
        } else {
            throw new AuthenticationException();
        }
    }

    /**
     * Builds an unsaved credential whose intermediate private key field holds the encoded
     * remoteSoftwareKey private key, ECIES-encrypted for the given public key. Its public key is
     * the remoteSoftwareKey public key. No id, claim or claim type is set.
     */
    Credential createRSKCredential(byte[] publicKey, String publicKeyFormat, KeyPair remoteSoftwareKey) {
        try {
            Credential credentialRSK = new Credential();
            credentialRSK.setIntermediatePrivateKey(crypt.eciesEncrypt(
                    CredentialUtil.createPublicKey(publicKey, publicKeyFormat),
                    remoteSoftwareKey.getPrivate().getEncoded()));
            // Format names come from the key objects themselves (getFormat), so they match the
            // encoded bytes.
            credentialRSK.setIntermediatePrivateKeyFormat(remoteSoftwareKey.getPrivate().getFormat());
            credentialRSK.setPublicKey(remoteSoftwareKey.getPublic().getEncoded());
            credentialRSK.setPublicKeyFormat(remoteSoftwareKey.getPublic().getFormat());
            return credentialRSK;
        } catch (GeneralSecurityException exn) {
            // Key errors surface as an unchecked BadStateException, so callers see no checked
            // exception.
            throw new BadStateException("Failed to derive key");
        }
    }

    /**
     * get and sign auth token.
     * Requests an auth token from the authentication service and signs it with the supplied credential
     *
     * @param claim
     *            the claim.
     * @param claimType
     *            the claim type.
     * @param credential
     *            the credential.
     * @return the auth key.
     * @throws AuthenticationException
     *             error during the authentication
     */
    @Override
    @Nonnull
    public AuthKey getAndSignAuthToken(
            @Nonnull String claim,
            @Nonnull String claimType,
            @Nonnull String credential)
            throws AuthenticationException {
        // request auth token from server
        AuthToken authToken = AuthenticationUtils.requestChallenge(claim, claimType, authenticationService);
        // A null challenge, for example for an unknown claim, is reported as invalid credentials
        // before any key derivation.
        if (authToken == null) {
            throw new AuthenticationException("Invalid credentials.");
        }
        return signToken(authToken, credential);
    }

    /**
     * Generates a fresh EC key pair on the token's parameters and creates a software credential
     * for it; the work is done by the key-pair overload.
     */
    public PrivateCredential createNewSoftwareCredential(
            @Nonnull AuthKey authKey,
            @Nullable String claim,
            @Nonnull String claimType,
            @Nullable DateTime validUntil,
            @Nullable String appId,
            @Nullable String description)
            throws AuthenticationException {
        KeyPair keyPair = getKeyPair(authKey);
        return createNewSoftwareCredentialWithKeyPair(authKey, claim, claimType, validUntil, appId, description, keyPair);
    }

    public PrivateCredential createNewSoftwareCredentialWithKeyPair(
            @Nonnull AuthKey authKey,
            @Nullable String claim,
            @Nonnull String claimType,
            @Nullable DateTime validUntil,
            @Nullable String appId,
            @Nullable String description,
            @Nonnull KeyPair keyPair)
            throws AuthenticationException {
        CryptoEngine.getSoftwareCrypt();
        // A token without an intermediate private key is completed first, because the root key is
        // decrypted from that field.
        if (authKey.getToken().getIntermediatePrivateKey() == null) {
            authKey = CredentialUtil.ensureCompleteAuthenticationKey(authKey, authenticationService);
        }

        // Create a new credential with the same private root key.
        byte[] rootKeyEncoded;
        try {
            // The private key in the AuthKey opens the intermediate root; failure becomes
            // BadStateException, not an authentication error.
            rootKeyEncoded = this.crypt.eciesDecrypt(authKey.getPrivateKey().getPrivateKey(),
                    authKey.getToken().getIntermediatePrivateKey());
        } catch (GeneralSecurityException e) {
            throw new BadStateException(e);
        }
        ECPrivateKey rootKey;
        try {
            rootKey = (ECPrivateKey) this.crypt.createPrivateKey("EC",
                    CryptoEngine.createKeySpec(rootKeyEncoded, authKey.getToken().getIntermediatePrivateKeyFormat()));

        } catch (InvalidKeySpecException e) {
            throw new BadStateException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new BadStateException(e);
        }
        // The new credential binds the given key pair to the decrypted root, so it reaches the
        // same root as the credential behind authKey.
        PrivateCredential newCredential = CredentialUtil.createCredentialForSoftwareKey(rootKey, keyPair,
                authKey.getToken().getPublicKeyParameters(), claimType);
        // The claim is stored as both claim and participant on the public credential.
        newCredential.getPublicCredential().setClaim(claim);
        newCredential.getPublicCredential().setParticipant(claim);
        // Without a validUntil the credential's own default validity is left as is.
        if (validUntil != null) {
            newCredential.getPublicCredential().setValidUntil(validUntil);
        }
        newCredential.getPublicCredential().setAppId(appId);
        newCredential.getPublicCredential().setDescription(description);

        // Send the public key to the server.
        String credentialId = shell.getBackendProxyFactory()
                .createProxy("Security", AuthenticationService.class)
                .createCredential(authKey.getToken(), newCredential.getPublicCredential());

        // The server-assigned id is stored on the returned credential, and only after the server
        // accepted it.
        newCredential.getPublicCredential().setId(credentialId);
        return newCredential;
    }

    /**
     * Uses the parameter string of the token, so a token without one fails here as
     * BadStateException.
     */
    public KeyPair getKeyPair(@Nonnull AuthKey authKey) {
        try {
            return crypt.generateECKeyPair(crypt.createECParameters(authKey.getToken().getPublicKeyParameters()));
        } catch (GeneralSecurityException e) {
            throw new BadStateException(e);
        }
    }

    /**
     * Prefers the named parameters in the token. When the string is null or empty, the curve is
     * taken from the token's public key, so one of the two must be present.
     */
    private ECParameterSpec getDomainParameters(@Nonnull AuthToken authToken)
            throws GeneralSecurityException {
        ECParameterSpec domainParameters;
        if (null != authToken.getPublicKeyParameters() && !authToken.getPublicKeyParameters().isEmpty()) {
            domainParameters = crypt.createECParameters(authToken.getPublicKeyParameters());
        } else {
            ECPublicKey publicKey = CredentialUtil.createPublicKey(authToken.getPublicKey(),
                    authToken.getPublicKeyFormat());
            domainParameters = publicKey.getParams();

        }
        return domainParameters;
    }

    /**
     * Turns a password into signing keys for a challenge. Keys are derived with the token's salt
     * and iteration count. For split credentials the private key is replaced by one reconstructed
     * from the password and the token's key derivation secret. Any crypto failure becomes a plain
     * AuthenticationException.
     */
    @Nonnull
    private AuthKey signToken(
            @Nonnull AuthToken authToken,
            @Nonnull String credential)
            throws AuthenticationException {
        try {
            // derive the credential keys from the password
            CredentialKeys credentialKey = CredentialUtil.deriveCredentialKeysPassword(credential,
                    authToken.getSalt(), authToken.getIterations());
            // derive private key for handling split-credentials
            // credential keys must already be initialised before handling splits.
            if (authToken.getKeyDerivationSecret() != null) {
                // Only the formats RAW and T2 (case-insensitive) are supported. Other formats
                // raise an unchecked BadStateException instead of an authentication error.
                if (!"RAW".equalsIgnoreCase(authToken.getKeyDerivationSecretFormat())
                        && !"T2".equalsIgnoreCase(authToken.getKeyDerivationSecretFormat())) {
                    throw new BadStateException("Only RAW and T2 supported");
                }
                ECParameterSpec domainParameters = getDomainParameters(authToken);
                // Overrides the password-derived private key while keeping the authentication key
                // from the first derivation, which is why that derivation must run first.
                credentialKey.setPrivateKey(getEcPrivateKey(authToken.getKeyDerivationSecret(), credential, domainParameters));
            }

            // With neither key there is nothing to sign, so a wrong or unusable password ends
            // here.
            if (credentialKey.getAuthenticationKey() == null && credentialKey.getPrivateKey() == null) {
                throw new AuthenticationException();
            }

            return CredentialUtil.signToken(authToken, credentialKey);

        } catch (GeneralSecurityException exn) {
            throw new AuthenticationException();
        }
    }

    /**
     * Rebuilds the derived EC key pair from the password bytes and the server's secret on the
     * given curve. Only its private key is returned.
     */
    private ECPrivateKey getEcPrivateKey(
            byte[] keyDerivationSecret,
            String credential,
            ECParameterSpec domainParameters)
            throws InvalidKeySpecException, NoSuchAlgorithmException {
        return (ECPrivateKey) crypt.reconstructDerivedKeyPair(
                CryptoEngine.password2bytes(credential.toCharArray()),
                keyDerivationSecret,
                domainParameters).getPrivate();
    }

    /**
     * Logs in as claim type CustodianKey with a PKCS#8-encoded EC private key. Signing keys are
     * derived from that key with the challenge's salt and iterations, not from a password.
     */
    @Override
    @Nonnull
    public ClientLoginResult custodianKeyLogin(@Nonnull String custodianClientId, @Nonnull byte[] encodedKey)
            throws AuthenticationException {
        try {
            ECPrivateKey privateKey = (ECPrivateKey) crypt.createPrivateKey("EC",
                    CryptoEngine.createKeySpec(encodedKey, "PKCS#8"));
            AuthToken authToken = AuthenticationUtils.requestChallenge(custodianClientId, "CustodianKey",
                    authenticationService);
            CredentialKeys credentialKey = CredentialUtil.deriveCredentialKeysSoftwareKey(privateKey, authToken.getSalt(),
                    authToken.getIterations());

            AuthKey authKey = CredentialUtil.signToken(authToken, credentialKey);
            LoginResult loginResult = authenticationService.login(custodianClientId, "CustodianKey", authKey.getToken());

            // No credential upgrade, background task or insurance key step follows, unlike the
            // password and software-key logins.
            return ClientLoginResultFactory.create(loginResult, authKey.getPrivateKey(), crypt, shell);
        } catch (GeneralSecurityException e) {
            throw new AuthenticationException();
        }
    }

    /**
     * Redeems a hex token made by createOneTimeLogin. The token is the private key that decrypts a
     * session stored on the server, and the server looks it up by the SHA-256 of those bytes.
     * Missing sessions throw, but failures while decrypting or logging in only set otpLoginFailed.
     */
    @Nonnull
    @Override
    public OneTimeLoginResult loginWithOneTimePassword(@Nonnull String token) throws AuthenticationException {
        LifePreconditions.checkNotNullOrEmpty(token, "The token parameter should not have be null or empty.");

        // Decodes the hex token back into the raw key bytes; their hash is the lookup key set by
        // createOneTimeLogin.
        byte[] rawPrivateKey = Hex.decodeHexString(token);
        // get public key and encrypted session
        OneTimeLoginData encryptedSession = authenticationService.getOneTimeLogin(crypt.sha256(rawPrivateKey));
        if (null == encryptedSession) {
            throw new AuthenticationException();
        }

        OneTimeLoginResult oneTimeLoginResult = new OneTimeLoginResult();

        // Set before the login attempt, so the caller gets the CgmUid even when the attempt fails.
        oneTimeLoginResult.setCgmUid(encryptedSession.getCgmUid());
        try {
            // decrypt login info
            SessionTransfer sessionTransfer = SessionTransferFactory.create(rawPrivateKey, encryptedSession, crypt);
            // Optional data is copied as soon as decryption succeeds, so it survives a later login
            // failure.
            oneTimeLoginResult.setOptionalData(sessionTransfer.getOptionalData());
            ClientLoginResult loginResult = oneTimeLoginImpl(sessionTransfer);
            // pro user workflow check failed?
            oneTimeLoginResult.setWorkflowCheckFailed(loginResult.getWorkflowCheckFailed());
            // Reached only if decryption and login both completed without an exception.
            oneTimeLoginResult.setOtpLoginFailed(false);
        } catch (Exception e) {
            // Every exception in the attempt is swallowed here and only recorded in the result
            // flag.
            LOG.debug("Login with one time password failed.", e);
            oneTimeLoginResult.setOtpLoginFailed(true);
        }
        return oneTimeLoginResult;
    }

    /**
     * One-time login for the admin page. On success it returns the transfer's optional data. When
     * the transfer login fails with AuthenticationException, it installs an admin-password state
     * for the institution and returns null.
     */
    @Nullable
    public Map<String, String> oneTimeAdminLogin(@Nonnull String token) throws AuthenticationException {
        // get public key and encrypted session
        byte[] rawPrivateKey = Hex.decodeHexString(token);
        // Same lookup as loginWithOneTimePassword: the SHA-256 of the decoded token bytes.
        OneTimeLoginData encryptedSession = authenticationService.getOneTimeLogin(crypt.sha256(rawPrivateKey));
        if (null == encryptedSession) {
            throw new AuthenticationException();
        }

        try {
            // decrypt login info
            SessionTransfer sessionTransfer = SessionTransferFactory.create(rawPrivateKey, encryptedSession, crypt);
            oneTimeLoginImpl(sessionTransfer);
            return sessionTransfer.getOptionalData();
        } catch (AuthenticationException e) {
            // Without a successful login the private credentials are not accessible; fall back to a login state
            // with the admin password claim of the institution.
            String institutionId = encryptedSession.getCgmUid();
            // The fallback needs the session's CgmUid as institution id; empty or null ends the
            // call.
            if (null == institutionId || institutionId.isEmpty()) {
                throw new AuthenticationException("Incomplete credential: Missing institution ID");
            }
            // The fallback state has participant data and the AdminPassword claim but no keys or
            // admin hash.
            shell.setLoginContext(new LoginStateBuilder()
                    .withParticipant(institutionId, encryptedSession.getCgmNumber(), encryptedSession.getName())
                    .withClaim(institutionId, "AdminPassword").build());
        } catch (GeneralSecurityException e) {
            throw new AuthenticationException(e.getMessage());
        } catch (IOException e) {
            throw new AuthenticationException(e.getMessage());
        }
        // Returned only after the fallback path.
        return null;
    }

    /**
     * Implementation of one time login with one time login data.
     *
     * @param transfer
     *            content of the one time login.
     * @throws GeneralSecurityException
     * @throws AuthenticationException
     */
    @Nullable
    private ClientLoginResult oneTimeLoginImpl(SessionTransfer transfer)
            throws GeneralSecurityException, AuthenticationException {
        // Stays null when a pro-user transfer has no institution entry matching the transfer's
        // participant id.
        ClientLoginResult clientLoginResult = null;
        // Without a credential private key the transfer cannot sign anything, so it is rejected as
        // incomplete.
        if (transfer.getCredentialPrivateKey() != null) {
            ECPrivateKey privateKey = (ECPrivateKey) crypt.createPrivateKey("EC",
                    CryptoEngine.createKeySpec(transfer.getCredentialPrivateKey(),
                            transfer.getCredentialPrivateKeyFormat()));
            // Transfers with a pro-user id first log in the pro user and then the institution;
            // others log in directly with the transfer's claim.
            if (transfer.getProUserId() != null) {
                AuthToken authToken = AuthenticationUtils.requestChallenge(transfer.getClaim(), transfer.getClaimType(),
                        authenticationService);
                // The transfer key alone signs the challenge; authentication and derivation keys
                // are left null.
                AuthKey authKey = CredentialUtil.signToken(authToken, new CredentialKeys(privateKey, null, null));
                PreLoginResult preLoginResult = authenticationService.proUserLogin(transfer.getClaim(),
                        transfer.getClaimType(), authKey.getToken());
                CredentialKeys credentialKeys = CredentialUtil.resolveCredentialKeys(authKey.getPrivateKey(),
                        preLoginResult.getKeyDerivation());
                // The pro-user state is installed before the institution login, which replaces it
                // later through institutionLogin if a matching entry is found.
                shell.setLoginContext(new LoginStateBuilder()
                        .withProUser(preLoginResult.getId(), transfer.getClaim(), credentialKeys.getPrivateKey(),
                                credentialKeys.getAuthenticationKey(), credentialKeys.getDerivationKey())
                        .build());

                for (ProUserInstitutionData institutionData : preLoginResult.getProUserInstitutionData()) {
                    // Only the first entry whose institution id equals the transfer's participant
                    // id is used. Its remote software key is decrypted with the transfer key and
                    // used for a RemoteSoftwareKey login.
                    if (institutionData.getInstitutionId().equals(transfer.getParticipantId())) {
                        byte[] institutionKey = crypt.eciesDecrypt(privateKey,
                                institutionData.getRemoteSoftwareKey());
                        clientLoginResult = institutionLogin(transfer.getParticipantId(), institutionKey,
                                "RemoteSoftwareKey");
                        break;
                    }
                }

            } else {
                // The direct path uses the same signing as the pro-user path but a normal login,
                // and the factory builds the result.
                AuthToken authToken = AuthenticationUtils.requestChallenge(transfer.getClaim(), transfer.getClaimType(), authenticationService);
                AuthKey authKey = CredentialUtil.signToken(authToken, new CredentialKeys(privateKey, null, null));
                LoginResult loginResult = authenticationService.login(transfer.getClaim(), transfer.getClaimType(), authKey.getToken());
                clientLoginResult = ClientLoginResultFactory.create(loginResult, authKey.getPrivateKey(), crypt, shell);
            }
        } else {
            throw new AuthenticationException("Incomplete credential: Missing private key");
        }
        return clientLoginResult;
    }

    /**
     * Serializes the current session with optional data and encrypts it for a one-time key. The
     * server stores the encrypted session under the key's SHA-256, and the key is returned as hex.
     * loginWithOneTimePassword reverses these steps.
     */
    @Override
    public String createOneTimeLogin(@Nullable Map<String, String> optionalData) throws AuthenticationException {

        try {

            // With the name set to ECC, the brainpoolP256r1 branch below encrypts the session.
            String encryptionAlgorithm = "ECC";
            // Create the session data
            byte[] serializedSession = SessionTransferFactory.storeSessionTransfer(shell, optionalData);
            // Encrypt it
            byte[] oneTimeKey;
            byte[] encryptedSession;
            // generates secret key and encrypts session.
            if ("AES".equalsIgnoreCase(encryptionAlgorithm)) {
                // 32 random bytes serve directly as the AES key and as the returned token.
                oneTimeKey = crypt.random(32);
                encryptedSession = crypt.aesEncrypt(oneTimeKey, serializedSession);
            } else if ("ECC".equals(encryptionAlgorithm)) {
                // A fresh key pair per call: the session is ECIES-encrypted for its public key,
                // and the private scalar becomes the token.
                ECParameterSpec ecParameters = crypt.createECParameters("brainpoolP256r1");
                KeyPair ecKeyPair = crypt.generateECKeyPair(ecParameters);
                encryptedSession = crypt.eciesEncrypt((ECPublicKey) ecKeyPair.getPublic(), serializedSession);
                // BigInteger.toByteArray gives a two's-complement encoding, so its length can vary
                // by a byte. The exact bytes are hashed and hex-encoded, so the lookup still
                // matches.
                oneTimeKey = ((ECPrivateKey) ecKeyPair.getPrivate()).getS().toByteArray();
            } else {
                throw new BadArgumentException("Unsupported encryption algorithm");
            }
            // Send credential to server.
            authenticationService.createOneTimeLogin(crypt.sha256(oneTimeKey), encryptedSession, encryptionAlgorithm);
            // Hex of the key bytes, for example 32 bytes give 64 characters; the caller uses it in
            // the admin URL.
            return Hex.encodeHexString(oneTimeKey);
        } catch (GeneralSecurityException e) {
            throw new AuthenticationException(e.getMessage());
        }
    }

    /**
     * Logs an institution in with claim type AdminPassword. The signature is the password's UTF-8
     * bytes, and those same bytes are kept in the state as the admin hash. The credential keys
     * stay null; only the credential id and domain parameters from the login result are stored.
     */
    public void adminLogin(@Nonnull String institution, @Nonnull String password) throws AuthenticationException {

        // Convert the login data
        byte[] adminHash = password.getBytes(Charset.forName("UTF-8"));

        // Request login
        AuthToken authToken = new AuthToken();
        authToken.setSignature(adminHash);
        // No challenge is requested; the locally built token carries only the signature.
        LoginResult loginResult = authenticationService.login(institution, "AdminPassword", authToken);

        // Augment session
        shell.setLoginContext(new LoginStateBuilder()
                .withLoginResult(loginResult)
                .withAdminHash(adminHash)
                .withClaim(institution, "AdminPassword")
                .withCredentials(loginResult.getCredentialId(), null, null, null, null, null, null,
                        loginResult.getDomainParameters()).build());
    }

    @Override
    public ClientLoginResult institutionLogin(@Nonnull String claim, @Nonnull byte[] encodedKey, @Nullable String claimType) throws AuthenticationException, NotAuthorizedException {
        // Institution logins use the software-key path; a null claimType there becomes
        // SoftwareKey.
        return softwareKeyLogin(claim, encodedKey, claimType);
    }

    public ClientLoginResult relogin(
            @Nonnull EncodablePrivateCredential reloginToken)
            throws AuthenticationException, NotAuthorizedException {
        // Takes claim, claim type and PKCS#8 private key bytes from a stored private credential,
        // such as the one returned by resetSoftwareKey.
        return softwareKeyLogin(reloginToken.getPublicCredential().getClaim(), reloginToken.getPrivateKeyEncoded(), reloginToken.getPublicCredential().getClaimType());
    }

    /**
     * Software-key login: parse the PKCS#8 EC key, derive signing keys from it with the
     * challenge's salt and iterations, log in, and upgrade a credential that lacks an
     * authentication key.
     */
    private ClientLoginResult softwareKeyLogin(String claim, byte[] encodedKey, String claimType) throws AuthenticationException {
        if (encodedKey == null) {
            // Proxy Session is active, authorized credential is deactivated!
            throw new NotAuthorizedException("ProUser is deactivated for this institution");
        }

        // If no specific type is given, use the software key type
        if (claimType == null) {
            claimType = "SoftwareKey";
        }

        // Authenticate at the server
        try {
            // Key bytes are always read as PKCS#8, whatever the claim type; parse failures end in
            // the outer catch.
            ECPrivateKey privateKey = (ECPrivateKey) crypt.createPrivateKey("EC",
                    CryptoEngine.createKeySpec(encodedKey, "PKCS#8"));

            AuthToken authToken = AuthenticationUtils.requestChallenge(claim, claimType, authenticationService);
            AuthKey authKey = CredentialUtil.signToken(authToken, CredentialUtil.deriveCredentialKeysSoftwareKey(privateKey, authToken.getSalt(), authToken.getIterations()));
            LoginResult loginResult = authenticationService.login(claim, claimType, authKey.getToken());

            ClientLoginResult clientLoginResult = ClientLoginResultFactory.create(loginResult, authKey.getPrivateKey(), crypt, shell);
            // Same upgrade condition as in the password login, but the upgrade is derived from the
            // software private key.
            if (shell.getLoginState().getCredentialId() != null && shell.getLoginState().getAuthenticationKey() == null
                    && shell.getLoginState().getCredentialKey() != null) {
                // upgrade a credential that has no authentication key yet
                Credential c = CredentialUtil.upgradeCredentialKeysSoftwareKey(shell.getLoginState(), privateKey);
                if (c != null) {
                    c.setId(shell.getLoginState().getCredentialId());
                    // sign the upgrade with a new auth-token
                    authToken = AuthenticationUtils.requestChallenge(claim, claimType, authenticationService);
                    authToken = CredentialUtil.signToken(authToken, CredentialUtil.deriveCredentialKeysSoftwareKey(privateKey, authToken.getSalt(), authToken.getIterations())).getToken();
                    authenticationService.upgradeCredential(authToken, c);
                }
            }

            return clientLoginResult;
        } catch (GeneralSecurityException e) {
            // The message of the crypto exception is kept, unlike in most other flows in this
            // class.
            throw new AuthenticationException("Key could not be read: " + e.getMessage());
        }
    }

    /**
     * Renews an AdminPassword session with the stored admin hash. The login result is discarded,
     * so the local state is left as it is.
     */
    void internalRelogin(@Nonnull final String claim, final byte[] adminHash) throws AuthenticationException {
        // Request login
        AuthToken authToken = new AuthToken();
        authToken.setSignature(adminHash);
        authenticationService.login(claim, "AdminPassword", authToken);
    }

    /**
     * Creates the empty {@link LoginState} for this service impl.
     *
     * @return empty login state
     */
    protected LoginState createEmptyLoginState() {
        // Overridable factory for the state installed by logout.
        return new LoginState();
    }

    /**
     * Changes the institution password. Null or empty input sends an empty byte array. The request
     * is signed with the session's keys, or for admin-password sessions with the stored admin
     * hash. Without either it throws NotLoggedInException.
     */
    public void savePassword(@Nullable final String newPassword) throws AuthenticationException {

        // Prepare the password
        final byte[] password;
        if (null == newPassword || newPassword.isEmpty()) {
            password = new byte[] {};
        } else {
            password = newPassword.getBytes(Charset.forName("UTF-8"));
        }

        // Sign the request
        final LoginState loginState = shell.getLoginState();
        final AuthToken token;
        // Software-key sessions are checked first; a state holding both a credential key and an
        // admin hash signs with the keys.
        if (null != loginState.getCredentialKey()) {
            AuthToken authToken = AuthenticationUtils.requestChallenge(loginState.getClaim(),
                    loginState.getClaimType(),
                    authenticationService);
            AuthKey authKey = CredentialUtil.signToken(authToken,
                    new CredentialKeys(loginState.getCredentialKey(),
                            loginState.getAuthenticationKey(),
                            loginState.getDerivationKey())
                    );
            token = authKey.getToken();
        } else if (null != loginState.getAdminHash()) {
            AuthToken authToken = AuthenticationUtils.requestChallenge(loginState.getParticipantId(),
                    "AdminPassword",
                    authenticationService);
            // Admin sessions request a challenge for their participant but overwrite its signature
            // with the stored admin hash.
            authToken.setSignature(loginState.getAdminHash());
            token = authToken;
        } else {
            throw new NotLoggedInException();
        }

        // Send request
        authenticationService.updateInstitutionPassword(token, password);

        // Update state
        if (null != loginState.getAdminHash()) { // Not necessary in the software-key login
            // The admin hash in the state is replaced by the new password bytes, so later
            // admin-password relogins use the new value.
            shell.setLoginContext(new LoginStateBuilder().withLoginState(loginState).withAdminHash(password).build());
        }
    }

    /**
     * Clears the session in three steps: the parent shell when needed, then the server session,
     * then the local state. Server errors are ignored, so the local state is reset even if the
     * server call fails.
     */
    @Override
    public void logout() {
        // check if the current proxy session pro user is also logged in at his own Practice Group Parent -> logout
        if (isPracticeGroupParentLogoutRequired()) {
            // The parent logs out before this shell, which recurses into the parent service's own
            // logout.
            shell.getPracticeGroupParentShell().getLoginService().logout();
        }

        try {
            authenticationService.logout();
        } catch (Exception e) {
            // ignore
        }
        // Installs the state from createEmptyLoginState, so a subclass's empty state is used.
        shell.setLoginContext(createEmptyLoginState());
    }

    /**
     * This method checks if a Shell is logged in at a Practice Group Parent, if the current loginState is a practiceGroupChild.
     *
     * @return true if logout is needed
     */
    private boolean isPracticeGroupParentLogoutRequired() {
        // A state with no roles, for example an anonymous or ad hoc login, never needs a parent
        // logout.
        if (shell.getLoginState().getRoles() == null) {
            return false;
        }
        if (shell.getLoginState().getRoles().contains("practiceGroupChild")) {
            // Needs the practiceGroupChild role, an existing parent shell and that parent still
            // logged in.
            if (shell.hasPracticeGroupParentShell() && shell.getPracticeGroupParentShell().isLoggedIn()) {
                return true;
            }
        }
        return false;
    }

    public @Nullable
    DateTime getLastLogin(@Nullable String credentialId, @Nullable String claimType, @Nullable String appId) {
        // Scoped to the current participant; the null filters are passed through as given.
        return authenticationService.getLastLogin(shell.getLoginState().getParticipantId(), credentialId, claimType, appId);
    }

    /**
     * Sign an auth token.
     *
     * @param authToken
     *            auth token
     * @param privateKey
     *            private key
     * @return signed auth token
     * @throws AuthenticationException
     *             in case of wrong key
     */
    @Override
    @Nonnull
    public final AuthKey signAuthToken(
            @Nonnull AuthToken authToken,
            @Nonnull CredentialKeys privateKey) throws AuthenticationException {
        // Final, so subclasses keep this signing; it applies the given keys without any
        // derivation.
        return CredentialUtil.signToken(authToken, privateKey);
    }

    /**
     * Pro-user login in its first stage. The challenge is signed with the password, and the remote
     * software key of each ACTIVE institution is decrypted in place in the returned result. The
     * pro-user state goes into the shell. Entries with other statuses keep their encrypted key.
     */
    public PreLoginResult proUserLogin(@Nonnull String username, @Nonnull String password) throws AuthenticationException {
        if (username == null || username.isEmpty()) {
            throw new BadArgumentException("Username must be set");
        } else if (password == null || password.isEmpty()) {
            throw new BadArgumentException("Password must be set");
        } else {
            // request token and sign with password
            AuthKey authKey = getAndSignAuthToken(username, "ProUser", password);
            // request login
            PreLoginResult preLoginResult = authenticationService.proUserLogin(username, "ProUser", authKey.getToken());
            // Password keys are resolved against the server's key derivation data before they can
            // open institution keys.
            CredentialKeys credentialKey = CredentialUtil.resolveCredentialKeys(authKey.getPrivateKey(),
                    preLoginResult.getKeyDerivation());
            for (ProUserInstitutionData institutionData : preLoginResult.getProUserInstitutionData()) {
                if (institutionData.getStatus() == ProUserInstitutionStatus.ACTIVE) {
                    try {
                        institutionData
                                .setRemoteSoftwareKey(crypt.eciesDecrypt(credentialKey.getPrivateKey(),
                                        institutionData.getRemoteSoftwareKey()));
                    } catch (GeneralSecurityException e) {
                        // One undecryptable active institution key aborts the whole login before
                        // the state is set.
                        throw new AuthenticationException("The remote software key of the institution with id "
                                + institutionData.getInstitutionId() + " could not be decrypted.");
                    }
                }
            }
            shell.setLoginContext(new LoginStateBuilder()
                    .withProUser(preLoginResult.getId(), username, credentialKey.getPrivateKey(),
                            credentialKey.getAuthenticationKey(), credentialKey.getDerivationKey())
                    .build());

            // The caller can pass a decrypted key to institutionLogin to complete the second
            // stage.
            return preLoginResult;
        }

    }

    /**
     * Builds an admin URL with the current participant and a fresh one-time token, for example
     * server + /webedition/admin/?institution=P1&token=<hex>. Each call stores a new one-time
     * session on the server.
     */
    public String getOneTimeAdministrationUrl() throws AuthenticationException {
        String token = createOneTimeLogin(null);
        return shell.getServer() + "/webedition/admin/?institution="
                + shell.getLoginState().getParticipantId()
                + "&token=" + token;
    }

    /**
     * Renews a pro-user session with keys already held, without a password and without changing
     * local state. Signing failures become an unchecked BadStateException.
     */
    public void proUserRelogin(String proUserClaim, ECPrivateKey proUserKey, byte[] proUserAuthenticationKey) {
        AuthToken authToken = AuthenticationUtils.requestChallenge(proUserClaim, "ProUser", authenticationService);
        try {
            AuthKey authKey = signAuthToken(authToken,
                    new CredentialKeys(proUserKey, proUserAuthenticationKey, null));
            authenticationService.proUserLogin(proUserClaim, "ProUser", authKey.getToken());
        } catch (AuthenticationException e) {
            throw new BadStateException(e);
        }
    }

    /**
     * Creates a DataExportKey credential valid for ten minutes after the current time. The
     * password must sign the current claim's challenge. For another cgm id, the credential is made
     * in a temporary custodian shell, which is always logged out afterwards.
     */
    public PrivateCredential createDataExportCredential(String password, @Nullable String cgmId) throws AuthenticationException {
        final LoginState loginState = shell.getLoginState();
        final AuthKey authKey = getAndSignAuthToken(loginState.getClaim(), loginState.getClaimType(), password);
        final PrivateCredential privateCredential;
        // The cgm id is compared case-insensitively with the participant id; a null or equal value
        // takes the own-account path.
        if (cgmId != null && !cgmId.equalsIgnoreCase(loginState.getParticipantId())) {
            // Only the verification result of the password-signed token gates the custodian path;
            // that token is not used afterwards.
            boolean verified = shell.getBackendProxyFactory().createProxy("Security", AuthenticationService.class).verifyAuthorization(authKey.getToken(), null);
            if (!verified) {
                throw new AuthenticationException();
            }
            Shell custodianShell = shell.instantiateCustodianClientShell(cgmId, null);
            try {
                // The custodian shell's own state signs an extended challenge for claim type
                // CustodianKey, with 1 as the last argument.
                AuthToken custodianToken = custodianShell.getBackendProxyFactory().createProxy("Security", AuthenticationService.class).requestChallengeExtended(cgmId, "CustodianKey", 1);
                LoginState custodian = custodianShell.getLoginState();
                AuthKey custodianAuthKey = CredentialUtil.signToken(custodianToken, new CredentialKeys(custodian.getCredentialKey(), custodian.getAuthenticationKey(), custodian.getDerivationKey()));
                // Any existing export credential of the custodian is removed before the new one is
                // created.
                custodianShell.getLoginService().deleteDataExportCredential();
                // Runs on this service with the custodian's AuthKey. Note that its credential
                // creation call goes through this shell's backend proxy.
                privateCredential = createNewSoftwareCredential(custodianAuthKey, cgmId, "DataExportKey", DateTime.now().plusMinutes(10), null, null);
            } finally {
                // In finally, so the custodian session is closed even when creation fails.
                custodianShell.getLoginService().logout();
            }
        } else {
            deleteDataExportCredential();
            // The own-account credential is signed with the password-derived key and claimed for
            // the current participant.
            privateCredential = createNewSoftwareCredential(authKey, loginState.getParticipantId(), "DataExportKey", DateTime.now().plusMinutes(10), null, null);
        }
        return privateCredential;
    }

    @Override
    public void deleteDataExportCredential() throws AuthenticationException {
        // Does nothing when no DataExportKey credential exists.
        boolean exists = authenticationService.credentialExists("DataExportKey");
        if (exists) {
            final LoginState loginState = shell.getLoginState();
            // Deletion is signed with the session's stored keys, so no password is needed.
            AuthToken authToken = AuthenticationUtils.requestChallenge(loginState.getClaim(), loginState.getClaimType(), authenticationService);
            AuthKey authKey = CredentialUtil.signToken(authToken, new CredentialKeys(loginState.getCredentialKey(), loginState.getAuthenticationKey(), loginState.getDerivationKey()));
            shell.getBackendProxyFactory().createProxy("Security", AuthenticationService.class).deleteCredential(authKey.getToken(), loginState.getParticipantId(), "DataExportKey");
        }
    }

    @Nullable
    public DateTime getExpirationDate(@Nonnull String claimType) {
        // Asks the Pki proxy for the expiry date of the given claim type; may be null.
        return shell.getBackendProxyFactory().createProxy("Pki", CredentialService.class).getExpirationDate(claimType);
    }

    /**
     * Starts a remote login workflow and returns the identifier given by the remote workflow
     * service. Country is required, and a deviceId is required only when isClientTokenRequested is
     * TRUE. Null values of the other optional arguments are passed to the properties builder as
     * they are.
     */
    @Nonnull
    public String loginRemote(@Nonnull String country, @Nullable Person prefilledPerson,
            @Nullable RemoteWorkflowCallback callback, @Nullable String forwardingPartnerUrl,
            @Nullable WorkflowEntryPoint workflowEntryPoint, @Nullable Boolean isClientTokenRequested,
            @Nullable String deviceId, @Nullable String otpToken, @Nullable Map<String, String> metadata) {

        LifePreconditions.checkNotNullOrEmpty(country, "Country should not be null or empty.");
        // Boolean.TRUE.equals treats null and FALSE alike, so a null flag does not require a
        // deviceId.
        if (Boolean.TRUE.equals(isClientTokenRequested)) {
            LifePreconditions.checkNotNullOrEmpty(deviceId, "If a client token is requested, the deviceId must be set.");
        }

        WorkflowPropertiesBuilder workflowPropertiesBuilder = new WorkflowPropertiesBuilder();
        workflowPropertiesBuilder.addWorkflowProperty(WorkflowPropertiesKeys.LABEL, WorkflowLabels.LOGIN);
        workflowPropertiesBuilder.addWorkflowProperty(WorkflowPropertiesKeys.COUNTRY, country);
        workflowPropertiesBuilder.addWorkflowProperty(WorkflowPropertiesKeys.PREFILLED_PERSON, prefilledPerson);
        workflowPropertiesBuilder.addWorkflowProperty(WorkflowPropertiesKeys.FORWARDING_URL, forwardingPartnerUrl);
        workflowPropertiesBuilder.addWorkflowProperty(WorkflowPropertiesKeys.WORKFLOW_ENTRY_POINT, workflowEntryPoint);
        workflowPropertiesBuilder.addWorkflowProperty(WorkflowPropertiesKeys.REQUEST_CLIENT_TOKEN, isClientTokenRequested);
        workflowPropertiesBuilder.addWorkflowProperty(WorkflowPropertiesKeys.DEVICE_NAME, deviceId);
        workflowPropertiesBuilder.addWorkflowProperty(WorkflowPropertiesKeys.OTP, otpToken);
        // The whole metadata map is added as a sensitive property. Two of its keys are also copied
        // into plain properties below.
        workflowPropertiesBuilder.addSensitiveWorkflowProperty(WorkflowPropertiesKeys.LOGIN_METADATA, metadata);
        if (metadata != null && !metadata.isEmpty()) {
            // An institutionId entry becomes the INVITER property and an aisToken entry becomes
            // the INVITER_TOKEN property. Both are read only when the map is non-empty.
            if (metadata.containsKey("institutionId")) {
                workflowPropertiesBuilder.addWorkflowProperty(WorkflowPropertiesKeys.INVITER, metadata.get("institutionId"));
            }
            if (metadata.containsKey("aisToken")) {
                workflowPropertiesBuilder.addWorkflowProperty(WorkflowPropertiesKeys.INVITER_TOKEN, metadata.get("aisToken"));
            }
        }

        return remoteWorkflowService.requestAccountPortalWorkflow(workflowPropertiesBuilder.build(), callback);
    }

}
