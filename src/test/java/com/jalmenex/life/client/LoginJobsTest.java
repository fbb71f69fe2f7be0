/*
 * Exercises the client login service's alternative login paths and credential jobs against a test
 * server whose backend services are reached in-process through SERVER.standIn. Most tests register
 * a fresh patient or practice with the static helpers, then log in through a new Shell. They check
 * both that the right secret succeeds and that a wrong one raises AuthenticationException. Tokens
 * the backend would mail are read from the token-task map of AuthenticationServiceStandIn by
 * mailedToken, and two-factor codes from the sentCodes map of TwoFactorAuthServiceStandIn. User
 * names come from uniqueName or a generated code, so accounts made by one test do not collide with
 * another's.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.authentication.AuthKey;
import com.jalmenex.life.authentication.PrivateCredential;
import com.jalmenex.life.client.data.OneTimeLoginResult;
import com.jalmenex.life.client.data.account.PreparedPatientData;
import com.jalmenex.life.client.util.ClientLoginResult;
import com.jalmenex.life.client.util.EncodablePrivateCredential;
import com.jalmenex.life.common.dto.UserType;
import com.jalmenex.life.contract.dto.RegisterPatient;
import com.jalmenex.life.mdm.core.personal.Profile;
import com.jalmenex.life.security.api.AuthenticationService;
import com.jalmenex.life.security.dto.AuthToken;
import com.jalmenex.life.security.dto.RegisterInstitution;
import com.jalmenex.life.security.dto.TokenTask;
import com.jalmenex.life.security.dto.TwoFactorAuthSetting;
import com.jalmenex.life.security.exceptions.AuthenticationException;
import com.jalmenex.life.shared.cdm.GenericOrganization;
import com.jalmenex.life.shared.cdm.Person;
import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;
import standin.security.AuthenticationServiceStandIn;
import standin.security.TwoFactorAuthServiceStandIn;
import standin.security.WorkflowWebsocketServiceStandIn;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Logins other than the plain password login, and the credential jobs of the login service. */
class LoginJobsTest extends StandInTest {

    /**
     * Password given to every patient the patient helper registers; tests that change it then
     * assert that PW no longer logs in.
     */
    private static final String PW = "secret-1";

    /** Registers a patient with that user name (and claim type), the password PW and a SuperPin. */
    static PreparedPatientData patient(String username, String claimType) throws Exception {
        // Only name and birth date are filled in. The returned PreparedPatientData carries the CGM
        // number, SuperPin and CGM uid that later tests use for PIN checks, direct logins and
        // token lookups. The claim type picks the login the name serves: "UN/PW" for login,
        // "RefugeeNumber" for refugeeLogin.
        Person person = new Person();
        person.setGivenName("Max");
        person.setFamilyName("Muster");
        person.setDateOfBirth(new LocalDate(1970, 1, 2));
        return newShell().getRegistrationService()
                .registerPatient(person, new RegisterPatient(), username, PW, claimType, true, false);
    }

    static Shell login(String username, String password) throws Exception {
        // A new shell per call, so each login starts without earlier session state; a bad password
        // surfaces as AuthenticationException from login, which tests use to prove an old password
        // is gone.
        Shell shell = newShell();
        shell.getLoginService().login(username, password);
        return shell;
    }

    static AuthenticationService authentication(Shell shell) {
        // Proxy to the backend "Security" service, letting tests call AuthenticationService
        // methods such as verifyAuthorization directly, past the client login service.
        return shell.getBackendProxyFactory().createProxy("Security", AuthenticationService.class);
    }

    /** The token a task mailed to that address (read from the stand-in, as from the mailbox). */
    static String mailedToken(String participantId, String type) {
        // Keeps tasks whose type matches and whose credential belongs to the participant, and
        // returns the key of the first one found, which is the token. With no match, orElseThrow
        // raises NoSuchElementException, so a task that was never created fails the test.
        return SERVER.standIn(AuthenticationServiceStandIn.class).tokenTasks.entrySet().stream()
                .filter(e -> e.getValue().getType().equals(type)
                        && e.getValue().getCredential().getParticipant().equals(participantId))
                .map(Map.Entry::getKey).findFirst().orElseThrow();
    }

    @Test
    void changedPasswordReplacesTheOldOne() throws Exception {
        String user = uniqueName("user");
        patient(user, "UN/PW");
        Shell shell = login(user, PW);
        // The current password must match before a change; "wrong" raises AuthenticationException.
        assertThrows(AuthenticationException.class, () -> shell.getLoginService().changePassword("wrong", "new-pw"));
        shell.getLoginService().changePassword(PW, "new-pw");
        assertThrows(AuthenticationException.class, () -> login(user, PW));
        // Equal participant ids show the new password opens the same account rather than a new
        // one.
        assertEquals(shell.getLoginState().getParticipantId(), login(user, "new-pw").getLoginState().getParticipantId());
        // the shell keeps working with the new keys: a clone logs in again with them
        assertTrue(shell.clone().isLoggedIn());
    }

    @Test
    void superPinVerifiesActivatesAndResetsThePassword() throws Exception {
        String user = uniqueName("user");
        PreparedPatientData data = patient(user, "UN/PW");
        LoginService anonymous = newShell().getLoginService();
        // CGM number plus SuperPin is the password-free proof: verifySuperPin answers false on a
        // wrong PIN, while getUsername below throws instead.
        assertTrue(anonymous.verifySuperPin(data.getCgmNumber(), data.getSuperPin()));
        assertFalse(anonymous.verifySuperPin(data.getCgmNumber(), "WRONG-PIN"));
        assertEquals(user, anonymous.getUsername(data.getCgmNumber(), data.getSuperPin()));
        assertThrows(AuthenticationException.class, () -> anonymous.getUsername(data.getCgmNumber(), "WRONG-PIN"));

        // Works from an anonymous shell, since the SuperPin, not a session, authorizes the reset.
        anonymous.resetPassword(data.getCgmNumber(), data.getSuperPin(), user, "reset-pw");
        assertThrows(AuthenticationException.class, () -> login(user, PW));
        Shell shell = login(user, "reset-pw");

        assertTrue(shell.getLoginService().hasSuperPinCredential());
        String newPin = shell.getLoginService().generateSuperPin();
        // A generated PIN has no effect until activateSuperPin, which needs the current password;
        // afterwards the old PIN stops verifying.
        shell.getLoginService().activateSuperPin("reset-pw", newPin);
        assertTrue(anonymous.verifySuperPin(data.getCgmNumber(), newPin));
        assertFalse(anonymous.verifySuperPin(data.getCgmNumber(), data.getSuperPin()));
    }

    @Test
    void refugeeAnonymousAndAdHocLogins() throws Exception {
        // The generated refugee code serves as the user name, registered with claim type
        // RefugeeNumber.
        String code = newShell().getLoginService().generateRefugeeCode();
        String id = patient(code, "RefugeeNumber").getCgmUid();
        Shell refugee = newShell();
        refugee.getLoginService().refugeeLogin(code, PW);
        assertEquals(id, refugee.getLoginState().getParticipantId());
        assertThrows(AuthenticationException.class, () -> newShell().getLoginService().refugeeLogin(code, "wrong"));

        Profile profile = new Profile();
        // anonymousLogin stores the very Profile instance passed in, yet leaves the shell not
        // logged in.
        refugee.getLoginService().anonymousLogin(profile);
        assertFalse(refugee.isLoggedIn());
        assertSame(profile, refugee.getLoginState().getProfile());
        // The ad hoc login switches the same shell's user type to ADHOC.
        refugee.getLoginService().adHocLogin("dG9rZW4=", "secret");
        assertEquals(UserType.ADHOC, refugee.getLoginState().getUserType());
    }

    @Test
    void emergencyPinLogsIntoTheEmergencyData() throws Exception {
        String user = uniqueName("user");
        String id = patient(user, "UN/PW").getCgmUid();
        Shell shell = login(user, PW);
        String pin = shell.getEmergencyService().generateEmergencyPin();
        // The PIN only logs in after activation with the account password.
        shell.getEmergencyService().activateEmergencyPin(PW, pin, "Karte", null);
        Shell emergency = newShell();
        emergency.getLoginService().emergencyLogin(pin);
        assertEquals(id, emergency.getLoginState().getParticipantId());
        // The emergency session gets a non-null getPrivateSymRC value besides the participant id.
        assertNotNull(emergency.getLoginState().getPrivateSymRC());
        // A freshly generated PIN that was never activated is rejected.
        assertThrows(AuthenticationException.class, () -> newShell().getLoginService()
                .emergencyLogin(shell.getEmergencyService().generateEmergencyPin()));
        // Disabling and then enabling the same PIN toggles whether emergencyLogin accepts it.
        shell.getEmergencyService().disableEmergencyPin(pin);
        assertThrows(AuthenticationException.class, () -> newShell().getLoginService().emergencyLogin(pin));
        shell.getEmergencyService().enableEmergencyPin(pin);
        newShell().getLoginService().emergencyLogin(pin);
    }

    @Test
    void signedTokensAreVerifiedOnce() throws Exception {
        String user = uniqueName("user");
        patient(user, "UN/PW");
        Shell shell = newShell();
        AuthToken token = shell.getLoginService().generateSignedAuthToken(user, "UN/PW", PW);
        // A signed token verifies once; the identical second check returns false.
        assertTrue(authentication(shell).verifyAuthorization(token, "UN/PW"));
        assertFalse(authentication(shell).verifyAuthorization(token, "UN/PW"));
        // A wrong password still yields an AuthKey, but its token fails verification; only an
        // unknown user name throws.
        AuthKey wrong = shell.getLoginService().getAndSignAuthToken(user, "UN/PW", "wrong");
        assertFalse(authentication(shell).verifyAuthorization(wrong.getToken(), null));
        assertThrows(AuthenticationException.class,
                () -> shell.getLoginService().getAndSignAuthToken(uniqueName("nobody"), "UN/PW", PW));
    }

    @Test
    void oneTimeLoginHandsTheSessionOverOnce() throws Exception {
        // A logged-in practice from RegistrationJobsTest creates the one-time login, so its
        // session is the one handed over.
        Shell practice = RegistrationJobsTest.loggedInPractice();
        // The map given here comes back unchanged as the result's optional data.
        String token = practice.getLoginService().createOneTimeLogin(Map.of("view", "inbox"));
        Shell other = newShell();
        OneTimeLoginResult result = other.getLoginService().loginWithOneTimePassword(token);
        assertFalse(result.getOtpLoginFailed());
        assertEquals(Map.of("view", "inbox"), result.getOptionalData());
        assertEquals(practice.getLoginState().getParticipantId(), other.getLoginState().getParticipantId());
        // Reusing the token after a successful login throws.
        assertThrows(AuthenticationException.class, () -> newShell().getLoginService().loginWithOneTimePassword(token));

        String url = practice.getLoginService().getOneTimeAdministrationUrl();
        // The token is everything after "&token=", whose seven characters the +7 skips: for
        // "...?id=a&token=xyz" it yields "xyz". The URL must contain that marker.
        String adminToken = url.substring(url.indexOf("&token=") + 7);
        Shell admin = newShell();
        // Success returns null here while the new shell takes the practice's participant id.
        assertNull(admin.getLoginService().oneTimeAdminLogin(adminToken));
        assertEquals(practice.getLoginState().getParticipantId(), admin.getLoginState().getParticipantId());
    }

    @Test
    void systemUserLogsInWithIdm() throws Exception {
        String user = uniqueName("system");
        // The system user is added straight into the authentication service, since the client
        // offers no registration path for it.
        SERVER.standIn(AuthenticationServiceStandIn.class).addSystemUser(user, "idm-pw");
        Shell shell = newShell();
        shell.getLoginService().loginIdm(user, "idm-pw");
        assertTrue(shell.isLoggedIn());
        assertThrows(AuthenticationException.class, () -> newShell().getLoginService().loginIdm(user, "wrong"));
    }

    @Test
    void adminPasswordSavedByAnInstitutionLogsIn() throws Exception {
        Shell practice = RegistrationJobsTest.loggedInPractice();
        String id = practice.getLoginState().getParticipantId();
        // An institution session sets an admin password for its own participant id, which
        // adminLogin then accepts.
        practice.getLoginService().savePassword("admin-pw");
        Shell admin = newShell();
        admin.getLoginService().adminLogin(id, "admin-pw");
        assertEquals(id, admin.getLoginState().getParticipantId());
        assertThrows(AuthenticationException.class, () -> newShell().getLoginService().adminLogin(id, "wrong"));
        // A clone logs in again with the admin session's keys.
        assertTrue(admin.clone().isLoggedIn());
        // the admin session changes its password with its admin hash
        admin.getLoginService().savePassword("admin-pw-2");
        // After the admin session saves a new password, the first admin password is rejected.
        assertThrows(AuthenticationException.class, () -> newShell().getLoginService().adminLogin(id, "admin-pw"));
        newShell().getLoginService().adminLogin(id, "admin-pw-2");
    }

    @Test
    void extraSoftwareCredentialsLogIn() throws Exception {
        PrivateCredential practiceKey = RegistrationJobsTest.registerPractice(uniqueName("practice"));
        String id = practiceKey.getPublicCredential().getClaim();
        // Rebuilds a reloginable credential from the registered practice key's public credential
        // and encoded private key.
        EncodablePrivateCredential relogin = new EncodablePrivateCredential();
        relogin.setPublicCredential(practiceKey.getPublicCredential());
        relogin.setPrivateKeyEncoded(practiceKey.getPrivateKey().getEncoded());
        Shell shell = newShell();
        shell.getLoginService().relogin(relogin);
        assertEquals(id, shell.getLoginState().getParticipantId());

        LoginService login = shell.getLoginService();
        // A SoftwareKey challenge is signed with the current session's credential and
        // authentication keys; the resulting AuthKey authorizes creating the extra credential.
        AuthKey auth = login.signAuthToken(authentication(shell).requestChallengeExtended(id, "SoftwareKey", 1),
                new com.jalmenex.life.authentication.CredentialKeys(shell.getLoginState().getCredentialKey(),
                        shell.getLoginState().getAuthenticationKey(), null));
        // The CustodianKey credential is created for the same participant with a key pair from
        // getKeyPair(auth); its encoded private key alone then logs in with custodianKeyLogin.
        PrivateCredential custodian = login.createNewSoftwareCredentialWithKeyPair(auth, id, "CustodianKey", null,
                "app", "custodian", login.getKeyPair(auth));
        Shell custodianShell = newShell();
        custodianShell.getLoginService().custodianKeyLogin(id, custodian.getPrivateKey().getEncoded());
        assertEquals(id, custodianShell.getLoginState().getParticipantId());
        assertNotNull(custodianShell.getLoginState().getPrivateRC());

        // After these logins a last-login record for SoftwareKey is available.
        assertNotNull(login.getLastLogin(null, "SoftwareKey", null));
    }

    @Test
    void dataExportCredentialLogsInUntilDeleted() throws Exception {
        String user = uniqueName("user");
        String id = patient(user, "UN/PW").getCgmUid();
        Shell shell = login(user, PW);
        LoginService login = shell.getLoginService();
        // No expiration date exists until the export credential is created.
        assertNull(login.getExpirationDate("DataExportKey"));
        PrivateCredential export = login.createDataExportCredential(PW, null);
        assertNotNull(login.getExpirationDate("DataExportKey"));
        // The export key logs a fresh shell in with claim type DataExportKey.
        newShell().getLoginService().institutionLogin(id, export.getPrivateKey().getEncoded(), "DataExportKey");
        login.deleteDataExportCredential();
        // After deletion the credential is gone and a challenge for it comes back null.
        assertFalse(authentication(shell).credentialExists("DataExportKey"));
        // no challenge for a deleted credential (the SDK doesn't check the missing token there: NPE)
        assertNull(authentication(shell).requestChallengeExtended(id, "DataExportKey", 1));

        // a custodian makes the credential for its client
        String clientId = shell.getAccountService().registerCustodianClient(new Person(), new RegisterPatient());
        // Passing a client id makes the export credential for that custodian client instead of for
        // the caller, so the client's participant id is the one logged in.
        PrivateCredential clientExport = login.createDataExportCredential(PW, clientId);
        Shell client = newShell();
        client.getLoginService().institutionLogin(clientId, clientExport.getPrivateKey().getEncoded(), "DataExportKey");
        assertEquals(clientId, client.getLoginState().getParticipantId());
    }

    @Test
    void softwareKeyIsResetWithTheSuperPin() throws Exception {
        // The SuperPin is generated client-side and given at registration, so the test knows it
        // for the reset.
        String superPin = newShell().getLoginService().generateSuperPin();
        GenericOrganization org = new GenericOrganization();
        org.setName(uniqueName("institution"));
        PrivateCredential key = newShell().getRegistrationService().registerInstitution(org, new RegisterInstitution(),
                superPin);
        String id = key.getPublicCredential().getClaim();
        LoginService login = newShell().getLoginService();
        assertThrows(AuthenticationException.class, () -> login.resetSoftwareKey(key.getCgmNumber(), "WRONG", "SoftwareKey"));
        PrivateCredential newKey = login.resetSoftwareKey(key.getCgmNumber(), superPin, "SoftwareKey");
        // After the reset the old software key no longer logs in; only the returned new key does.
        assertThrows(AuthenticationException.class,
                () -> newShell().getLoginService().institutionLogin(id, key.getPrivateKey().getEncoded(), null));
        Shell shell = newShell();
        shell.getLoginService().institutionLogin(id, newKey.getPrivateKey().getEncoded(), null);
        assertNotNull(shell.getLoginState().getPrivateRC());
    }

    @Test
    void securityQuestionIsSetAndRead() throws Exception {
        String user = uniqueName("user");
        patient(user, "UN/PW");
        Shell shell = login(user, PW);
        LoginService login = shell.getLoginService();
        assertFalse(login.hasSecurityQuestion());
        // Takes the first offered question; setting it requires the account password.
        String question = login.getSecurityQuestions().iterator().next().getId();
        assertThrows(AuthenticationException.class, () -> login.setSecurityQuestion(question, "Bello", "wrong"));
        login.setSecurityQuestion(question, "Bello", PW);
        assertTrue(login.hasSecurityQuestion());
        assertEquals(question, login.getSecurityQuestion().getId());
    }

    @Test
    void userNameIsRequestedAndRegisteredByTask() throws Exception {
        // Registered without user name, password or claim type, so no password login exists until
        // a user-name task is confirmed.
        PreparedPatientData data = newShell().getRegistrationService().registerPatient(new Person(),
                new RegisterPatient(), null, null, null, true, false);
        String user = uniqueName("user");
        LoginService login = newShell().getLoginService();
        // Creates a USERNAME_REQUEST task; its token is read as if from the mailbox.
        login.requestUsername(user, PW, data.getCgmNumber(), data.getSuperPin(), null);
        TokenTask task = login.getTokenTask(mailedToken(data.getCgmUid(), "USERNAME_REQUEST"));
        // The requested name cannot log in before the task is confirmed.
        assertThrows(AuthenticationException.class, () -> login(user, PW));
        // Confirmation needs the task token signed with the password given in the request.
        login.confirmTokenTask(task.getId(), login.generateSignedTaskToken(task, PW).getToken());
        Shell shell = login(user, PW);

        String renamed = uniqueName("renamed");
        // Creates a USERNAME_RESET task; registerUsername with the SuperPin then sets the new name
        // and password, and the old name stops working.
        shell.getLoginService().requestResetUsername(renamed, null);
        TokenTask reset = login.getTokenTask(mailedToken(data.getCgmUid(), "USERNAME_RESET"));
        login.registerUsername(reset, data.getSuperPin(), "renamed-pw");
        assertThrows(AuthenticationException.class, () -> login(user, PW));
        login(renamed, "renamed-pw");
    }

    @Test
    void lockedPasswordIsUnlockedAndChanged() throws Exception {
        String user = uniqueName("user");
        String id = patient(user, "UN/PW").getCgmUid();
        LoginService login = newShell().getLoginService();
        // The unlock code is requested by user name alone and arrives as a PASSWORD_UNLOCK task.
        newShell().getAccountService().requestPasswordUnlockCode(user, null);
        String token = mailedToken(id, "PASSWORD_UNLOCK");
        // Unlocking needs the current password as well as the token; it then replaces the
        // password.
        assertThrows(AuthenticationException.class, () -> login.unlockPassword(token, "wrong", "unlocked-pw"));
        login.unlockPassword(token, PW, "unlocked-pw");
        assertThrows(AuthenticationException.class, () -> login(user, PW));
        login(user, "unlocked-pw");
    }

    @Test
    void remoteLoginStartsAPortalWorkflow() {
        // The returned URL contains the key of the started workflow, which locates it in the
        // workflow map.
        String url = newShell().getLoginService().loginRemote("DE", null, null, null, null, null, null, null, null);
        Map<String, String> workflow = SERVER.standIn(WorkflowWebsocketServiceStandIn.class).workflows.entrySet()
                .stream().filter(e -> url.contains(e.getKey())).findFirst().orElseThrow().getValue();
        // The workflow carries the LOGIN label, the requested country and key data.
        assertEquals("LOGIN", workflow.get("LABEL"));
        assertEquals("DE", workflow.get("COUNTRY"));
        assertNotNull(workflow.get("KEY_DATA"));
    }

    @Test
    void secondFactorCompletesTheLogin() throws Exception {
        String user = uniqueName("user");
        PreparedPatientData data = patient(user, "UN/PW");
        Shell shell = login(user, PW);
        TwoFactorAuthServiceStandIn codes = SERVER.standIn(TwoFactorAuthServiceStandIn.class);
        TwoFactorAuthSetting setting = new TwoFactorAuthSetting();
        setting.setType("EMAIL");
        setting.setDestination(user);
        // Initializing returns the setting with its id; the code sent for it is recorded in
        // sentCodes under that id and must be verified before activation with the password.
        setting = shell.getTwoFactorAuthService().initializeSecondFactorSetting(setting);
        String id = setting.getId();
        shell.getTwoFactorAuthService().verifySecondFactorSetting(id, codes.sentCodes.get(id), null);
        shell.getTwoFactorAuthService().activateSecondFactorSetting(id, PW);

        Shell second = newShell();
        // With an active second factor the password login only reports that a second factor is
        // required.
        assertTrue(second.getLoginService().login(user, PW).getTwoFactorAuthRequired());
        String code = codes.sentCodes.get(id);
        second.clone(); // logs in again, as the SDK's background task does right after a login
        // A wrong code throws; the right one completes the login, leaving no two-factor flag in
        // the result.
        assertThrows(AuthenticationException.class, () -> second.getLoginService().twoFactorLogin(id, "000000x"));
        ClientLoginResult done = second.getLoginService().twoFactorLogin(id, code);
        assertNull(done.getTwoFactorAuthRequired());

        Shell third = newShell();
        third.getLoginService().login(user, PW);
        // A token login with the factor type and the code last sent for that setting also
        // completes the login.
        assertNull(third.getLoginService().twoFactorTokenLogin("EMAIL", codes.sentCodes.get(id))
                .getTwoFactorAuthRequired());

        Shell fourth = newShell();
        fourth.getLoginService().login(user, PW);
        assertThrows(AuthenticationException.class, () -> fourth.getLoginService().twoFactorLoginReset("WRONG"));
        // The SuperPin bypasses the second factor; the session ends up with claim type UN/PW and
        // can be cloned.
        fourth.getLoginService().twoFactorLoginReset(data.getSuperPin());
        assertEquals("UN/PW", fourth.getLoginState().getClaimType());
        assertTrue(fourth.clone().isLoggedIn());
    }
}
