/*
 * Turns a server login result into the client's login result and refreshes the shell's login
 * state. create first resolves the credential keys and then decrypts or reads the root credential
 * keys. It replaces the shell's login context with one built from the result, plus the pro-user
 * and custodian values carried over from the previous state. It then copies status flags into a
 * new ClientLoginResult, and for patients stores the mapped profile and syncs the email telecom.
 * Finally ensureAnalysisParticipant registers the user with the data analysis backend and creates
 * or extends the analysis profile for tenants taken from the shell or from service features.
 */
package com.jalmenex.life.account;

import com.jalmenex.life.analysis.api.DataAnalysisService;
import com.jalmenex.life.analysis.dto.Participant;
import com.jalmenex.life.analysis.dto.ParticipantStatus;
import com.jalmenex.life.analysis.dto.ParticipantType;
import com.jalmenex.life.authentication.CredentialKeys;
import com.jalmenex.life.authentication.CredentialUtil;
import com.jalmenex.life.client.ProfileUtil;
import com.jalmenex.life.client.Shell;
import com.jalmenex.life.client.util.ClientLoginResult;
import com.jalmenex.life.client.util.EncodingTools;
import com.jalmenex.life.client.util.FeatureTenantUtil;
import com.jalmenex.life.client.util.LoginState;
import com.jalmenex.life.client.util.LoginStateBuilder;
import com.jalmenex.life.client.util.MappingHelper;
import com.jalmenex.life.common.dto.UserType;
import com.jalmenex.life.mdm.core.Telecom;
import com.jalmenex.life.mdm.core.personal.Profile;
import com.jalmenex.life.security.dto.LoginResult;
import com.jalmenex.life.security.exceptions.AuthenticationException;
import com.jalmenex.life.serviceinformation.api.ServiceInformationService;
import com.compugroup.vitax.crypto.CryptoEngine;

import java.security.GeneralSecurityException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the {@link ClientLoginResult} of a login and updates the login state
 * of the shell.
 * 
 */
public class ClientLoginResultFactory {

    /**
     * Used only by ensureAnalysisParticipant, to log failed analysis registrations.
     */
    private static final Logger LOG = LoggerFactory
            .getLogger(ClientLoginResultFactory.class);

    /**
     * The shell must already hold a login state, because its pro-user and custodian values are
     * read to build the new context. Key or decryption failures surface as
     * AuthenticationException, while profile failures only clear the app permission flag.
     */
    public static ClientLoginResult create(LoginResult loginResult,
            CredentialKeys credentialKey, CryptoEngine cryptoEngine,
            Shell shell) throws AuthenticationException {

        // Defaults to an empty set so the new login state never receives null permissions; it is
        // replaced only by a non-empty set from the server.
        Set<String> proUserPermissions = new HashSet<String>();
        try {
            // These stay null when the result carries no root credential, and the builder receives
            // them as they are.
            ECPrivateKey privateRC = null;
            byte[] privateSymRC = null;
            ECPublicKey publicRC = null;

            // resolve credential keys
            credentialKey = CredentialUtil.resolveCredentialKeys(credentialKey,
                    loginResult.getKeyDerivation());

            // A private root credential takes precedence: it is ECIES-decrypted with the resolved
            // credential private key, so key resolution above must run first.
            if (loginResult.getPrivateRootCredential() != null) {
                byte[] privateRcData = cryptoEngine.eciesDecrypt(
                        credentialKey.getPrivateKey(), loginResult
                                .getPrivateRootCredential());
                // The decrypted bytes are decoded according to the format sent alongside them, so
                // that format must describe the encrypted payload's encoding.
                privateRC = (ECPrivateKey) cryptoEngine.createPrivateKey("EC",
                        CryptoEngine.createKeySpec(privateRcData, loginResult
                                .getPrivateRootCredentialFormat()));
                // The symmetric root credential is not transmitted; it is the SHA-256 hash of the
                // private scalar's big-integer bytes, so it is always 32 bytes.
                privateSymRC = cryptoEngine.sha256(privateRC.getS()
                        .toByteArray());

                // The public root key is recomputed from the private scalar and its curve
                // parameters, so it always matches the decrypted private key.
                ECPublicKeySpec publicRCSpec = cryptoEngine
                        .derivePublicKey(new ECPrivateKeySpec(privateRC.getS(),
                                privateRC.getParams()));
                publicRC = cryptoEngine.createPublicKey(publicRCSpec);
            } else if (loginResult.getPublicRootCredential() != null) {
                // With only a public root credential present, it is decoded directly, and
                // privateRC and privateSymRC remain null.
                publicRC = (ECPublicKey) cryptoEngine.createPublicKey(
                        "EC", CryptoEngine.createKeySpec(
                                loginResult.getPublicRootCredential(),
                                loginResult.getPublicRootCredentialFormat()));
            }

            // A null or empty permission set from the server leaves the empty default in place.
            if (loginResult.getProUserPermissions() != null
                    && loginResult.getProUserPermissions().size() > 0) {
                proUserPermissions = loginResult.getProUserPermissions();
            }

            // update the login state
            LoginState loginState = shell.getLoginState();
            // The context is rebuilt rather than patched. Pro-user identity and custodian values
            // are copied from the current state so they survive this login, while the credentials
            // and root keys come from this result.
            shell.setLoginContext(new LoginStateBuilder()
                    .withLoginResult(loginResult)
                    .withProUser(loginState.getProUserId(),
                            loginState.getProUserClaim(),
                            loginState.getProUserKey(),
                            loginState.getProUserAuthenticationKey(),
                            loginState.getProUserDerivationKey())
                    .withProUserPermissions(proUserPermissions)
                    .withCredentials(
                            loginResult.getCredentialId(),
                            credentialKey.getPrivateKey(),
                            credentialKey.getAuthenticationKey(),
                            credentialKey.getDerivationKey(), privateSymRC,
                            privateRC, publicRC,
                            loginResult.getDomainParameters())
                    .withCustodian(loginState.getCustodianId(),
                            loginState.getCustodianPublicRC()).build());
        } catch (GeneralSecurityException exn) {
            // Any GeneralSecurityException from decryption or key creation aborts the login before
            // the result object is built.
            throw new AuthenticationException();
        }

        // The result mirrors only flags and dates from the server response; none of them depend on
        // the key handling above.
        ClientLoginResult result = new ClientLoginResult();
        result.setTwoFactorAuthRequired(loginResult.getTwoFactorAuthRequired());
        result.setLastLogin(loginResult.getLastLogin());
        result.setCredentialExpired(loginResult.isCredentialExpired());
        result.setCredentialExpirationDate(loginResult
                .getCredentialExpirationDate());
        result.setWorkflowCheckFailed(loginResult.getWorkflowCheckFailed());

        // Profile, personal data and the email sync apply only to patients; other user types go
        // straight to analysis registration.
        if (loginResult.getUserType() == UserType.PATIENT) {
            try {
                // Personal data is optional; when it is absent, no profile or personal data is set
                // here.
                if (loginResult.getPersonalData() != null) {
                    shell.getLoginState().setProfile(
                            MappingHelper.map(loginResult.getPersonalData()));
                    shell.getLoginState().setPersonalData(
                            loginResult.getPersonalData());
                    shell.getLoginState().setProUserPermissions(
                            proUserPermissions);
                }
                result.setHasAppPermissions(true);
                ProfileUtil.setLoginStateProfile(shell);
            } catch (Exception ex) {
                // Any exception from mapping, the state setters or setLoginStateProfile lands
                // here. App permissions are then reported as false instead of failing the login.
                result.setHasAppPermissions(false);
            }

            // check email every time. 
            if ("UN/PW".equals(loginResult.getClaimType())) {
                // Runs only for the "UN/PW" claim type, where the claim is compared with the
                // profile's email telecom. It relies on the profile stored just above.
                updateEmailAddress(loginResult, shell);
            }
        }

        // ensure the participant while login is done. (if needed.)
        ensureAnalysisParticipant(loginResult, shell);
        // Failures inside the analysis registration are logged, not reported in this result.
        return result;
    }

    /**
     * Registers the participant in DataAnalysis. If the participant was
     * already registered, only update the existing profile.
     * 
     * @param result
     *            the login result
     * @param shell
     *            the shell instance
     */
    public static void ensureAnalysisParticipant(LoginResult result,
            Shell shell) {
        // Registration is skipped while two-factor authentication is pending. That is signalled
        // either by the role or by any non-null twoFactorAuthRequired value.
        boolean requiresTwoFactor = ((result.getRoles() != null && result
                .getRoles().contains("requiresTwoFactorAuth")) || result
                .getTwoFactorAuthRequired() != null);
        // isAnalysisEnabled is evaluated outside the try block, so only failures after this check
        // are caught and logged.
        if (!requiresTwoFactor && shell.isAnalysisEnabled(result.getCgmId())) {
            try {
                Participant participant = new Participant();
                participant.setStatus(ParticipantStatus.ACTIVE);
                // Patients become type P, HCP users are not registered at all, and every other
                // user type becomes type I.
                if (result.getUserType() == UserType.PATIENT) {
                    participant.setType(ParticipantType.P);
                } else if (result.getUserType() == UserType.HCP) {
                    return;
                } else {
                    participant.setType(ParticipantType.I);
                }
                // The pseudonym is Base64-encoded once and reused both as the participant's
                // identifier and as the key into the backend's reply map.
                String pseudonymBase64 = EncodingTools
                        .encodeBase64String(shell
                                .getPseudonym("CGM.Analysis"));
                participant.setPseudonym(pseudonymBase64);

                DataAnalysisService service = shell.getBackendProxyFactory()
                        .createProxyForDataAnalysis(
                                "Analysis",
                                DataAnalysisService.class, false);

                // The backend answers with a map from pseudonym to a flag; a missing or false
                // entry counts as not yet initialized.
                Map<String, Boolean> initializedParticipants = service
                        .createParticipants(Collections.singleton(participant));
                if (result.getUserType() == UserType.PATIENT) {
                    // determine the right profile DTO

                    Set<String> tenants = retrieveTenantsOfLoggedUser(
                            result, shell);
                    Boolean initializedEntry = initializedParticipants
                            .get(pseudonymBase64);
                    boolean initialized = initializedEntry != null && initializedEntry;
                    // An initialized participant only gets its existing profile extended and any
                    // missing tenants created. A new one gets a fresh analysis profile for the
                    // tenants followed by an initial data upload.
                    if (initialized) {
                        // participant is already initialized
                        shell.getProfileService()
                                .addEntriesToAnalysisProfile(null, null);
                        
                        // create tenant of participant if not exist
                        shell.getProfileService().createProfileTenantIfNotExist(pseudonymBase64, tenants);
                    } else {
                        shell.getProfileService().createAnalysisProfile(tenants);
                        shell.getDataAnalysisInitialService()
                                .storeMdosToDataAnalysis(null);
                    }
                }
            } catch (Exception exn) {
                // only log the error
                LOG.error("Participant data could not be saved in Data Analysis backend: " 
                        + exn.toString());
            }
        }
    }

    /**
     * Updates only the first email telecom whose value differs from the claim, ignoring case, and
     * then saves the whole profile once. For example, claim "a@x" against stored "A@X" causes no
     * update.
     */
    private static void updateEmailAddress(LoginResult loginResult, Shell shell) {
        Profile profile = shell.getLoginState().getProfile();
        if (profile != null && profile.getTelecoms() != null) {
            for (Telecom telecom : profile.getTelecoms()) {
                boolean mailAddressFound = "EMAIL"
                        .equalsIgnoreCase(telecom.getType().getCode());
                boolean mailAddressOutdated = !loginResult.getClaim()
                        .equalsIgnoreCase(telecom.getTelecomData());
                if (mailAddressFound && mailAddressOutdated) {
                    telecom.setTelecomData(loginResult.getClaim());

                    shell.getProfileService().updateMyData(profile);
                    break;
                }
            }
        }
    }

    /**
     * Function retrieves the tenants of the logged user. If it is not possible
     * to retrieve mapping information of the patient to tenants it determines
     * the tenants based on his features.
     *
     * @param result
     *            the login result
     * @param shell
     *            the shell instance
     * @return set of tenants.
     */
    private static Set<String> retrieveTenantsOfLoggedUser(
            LoginResult result, Shell shell) {
        // A null tenant set from the shell means no mapping is known, so tenants are derived from
        // service features instead. An empty set is returned as it is.
        Set<String> tenants = shell.getTenants();
        if (tenants != null) {
            return tenants;
        } else {
            // calculate tenants from the service features
            return determineTenantsFromServiceFeatures(result, shell);
        }
    }

    /**
     * Determines the tenants from the service features of the login result.
     *
     * @param result
     *            the login result
     * @param shell
     *            the shell instance
     * @return set of tenants.
     */
    private static Set<String> determineTenantsFromServiceFeatures(
            LoginResult result, Shell shell) {
        // Creates a ServiceInformation proxy on every call and passes it, together with the
        // result's features per service, to FeatureTenantUtil, which performs the mapping.
        return FeatureTenantUtil.determineTenantsFromServiceFeatures(
                result.getFeaturesPerServices(),
                shell.getBackendProxyFactory().createProxy(
                        "ServiceInformation",
                        ServiceInformationService.class));
    }
}
