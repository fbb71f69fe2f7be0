/*
 * Drives account workflows end to end through client shells against the shared SERVER. It covers
 * account requests and creation from mailed tokens, resets with and without a security answer,
 * unlock codes, custodian-managed clients and their upgrade, enrolment, pro-user password resets,
 * institution activation by super PIN, and access grants by invitation token. Each test makes its
 * own names with uniqueName, so tests share no accounts. Many steps open a fresh shell with
 * newShell, so the assertions rest on what the platform stored rather than on one shell's state.
 * The login and mailed helpers here are also used by AppointmentJobsTest.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.data.account.ContextState;
import com.jalmenex.life.client.data.account.PreparedPatientData;
import com.jalmenex.life.contract.dto.ActivationState;
import com.jalmenex.life.contract.dto.EnrollPatient;
import com.jalmenex.life.contract.dto.ParticipantType;
import com.jalmenex.life.contract.dto.RegisterPatient;
import com.jalmenex.life.authentication.PrivateCredential;
import com.jalmenex.life.security.dto.PatientTask;
import com.jalmenex.life.security.dto.ProUser;
import com.jalmenex.life.security.dto.ProUserInstitutionStatus;
import com.jalmenex.life.security.dto.ProUserType;
import com.jalmenex.life.security.dto.RegisterInstitution;
import com.jalmenex.life.shared.cdm.GenericOrganization;
import com.jalmenex.life.shared.cdm.Patient;
import com.jalmenex.life.security.dto.TokenTask;
import com.jalmenex.life.security.exceptions.AuthenticationException;
import com.jalmenex.life.security.exceptions.ClaimExistsException;
import com.jalmenex.life.shared.cdm.Person;
import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;
import standin.security.AccountServiceStandIn;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Account jobs: user names, account requests, resets, custodian-managed accounts, enrolment, pass-throughs. */
class AccountJobsTest extends StandInTest {

    /** The last token or code the platform sent to that address. */
    static String mailed(String to) {
        // Reads the AccountServiceStandIn on SERVER, and only its latest send to that address; a
        // second send to the same address replaces what the next call returns.
        return SERVER.standIn(AccountServiceStandIn.class).lastSent(to);
    }

    /**
     * Sets only a given name, a fixed family name and a birth date. Callers vary the given name so
     * that the expected Person can be told apart from the one given in a competing request.
     */
    static Person person(String givenName) {
        Person person = new Person();
        person.setGivenName(givenName);
        person.setFamilyName("Musterfrau");
        person.setDateOfBirth(new LocalDate(1975, 3, 1));
        return person;
    }

    /**
     * Each call opens a new shell, so the login state checked afterwards belongs to this login
     * alone. A wrong password surfaces as whatever login throws, which the tests expect to be an
     * AuthenticationException.
     */
    static Shell login(String username, String password) throws Exception {
        Shell shell = newShell();
        shell.getLoginService().login(username, password);
        return shell;
    }

    @Test
    void accountIsRequestedThenCreatedWithTheMailedTokenAndLogsIn() throws Exception {
        String username = uniqueName("requested");
        AccountService accounts = newShell().getAccountService();
        assertFalse(accounts.usernameRequestExists(username));
        ContextState state = new ContextState();
        state.setState("next-step");
        // The request carries a context id, a ContextState and an identification id. The context
        // id is used again to resend the mail, and the state must come back unchanged from
        // createAccount.
        accounts.requestAccountExtended(person("Rita"), username, "pw-1", new RegisterPatient(), null, "ctx-" + username,
                null, state, "ident-" + username);
        // Finishing the identification with the id given in the request works, while an id that
        // was never requested throws.
        accounts.finishExternalIdentification("ident-" + username);
        assertThrows(RuntimeException.class, () -> accounts.finishExternalIdentification("unknown"));
        assertTrue(accounts.usernameRequestExists(username));
        // A second request for a name that already has a pending request is refused with
        // ClaimExistsException, even with other person data and password.
        assertThrows(ClaimExistsException.class, () -> accounts.requestAccountExtended(person("Other"), username,
                "pw-2", new RegisterPatient(), null, null, null, null, null));
        accounts.resendRequestAccountEmail("ctx-" + username);

        Shell shell = newShell();
        // createAccount takes the mailed token together with an auth token signed for the
        // requested name and password, with UN/PW passed as the method string.
        PreparedPatientData data = shell.getAccountService().createAccount(mailed(username),
                shell.getLoginService().getAndSignAuthToken(username, "UN/PW", "pw-1"));
        assertEquals("next-step", data.getContextState().getState());
        assertEquals("Rita", data.getPatient().getGivenName());
        // After creation the name no longer counts as a pending request but as an existing user
        // name.
        assertFalse(accounts.usernameRequestExists(username));
        assertTrue(accounts.usernameExists(username));
        // The id in the prepared data is both the participant id that a later login reports and
        // the id that the number lookup returns.
        assertEquals(data.getCgmUid(), login(username, "pw-1").getLoginState().getParticipantId());
        assertEquals(data.getCgmUid(), accounts.getCgmIdByCgmNumber(data.getCgmNumber()));
    }

    @Test
    void createAccountNeedsTheRequestsCredentialAndToken() throws Exception {
        String username = uniqueName("requested");
        newShell().getAccountService().requestAccountExtended(person("Rita"), username, "pw-1",
                new RegisterPatient(), null, null, null, null, null);
        String other = uniqueName("patient");
        registerPatient(other, "pw-x");
        Shell shell = newShell();
        // A valid mailed token paired with another user's signed credential is refused, and so is
        // the right credential with an unknown token. Both parts must belong to the same request.
        assertThrows(AuthenticationException.class, () -> shell.getAccountService().createAccount(mailed(username),
                shell.getLoginService().getAndSignAuthToken(other, "UN/PW", "pw-x")));
        assertThrows(AuthenticationException.class, () -> shell.getAccountService().createAccount("no-such-token",
                shell.getLoginService().getAndSignAuthToken(username, "UN/PW", "pw-1")));
    }

    @Test
    void accountResetGivesANewPasswordUnderTheSameNameAndKeepsTheAccount() throws Exception {
        String username = uniqueName("patient");
        String id = registerPatient(username, "old-pw");
        Shell shell = newShell();
        // The reset request mails a token. The token task read from it, together with the task
        // list for the name, shows a single pending ACCOUNT_RESET.
        shell.getAccountService().requestAccountReset(username, null);
        TokenTask task = shell.getLoginService().getTokenTask(mailed(username));
        assertEquals(List.of(PatientTask.ACCOUNT_RESET),
                shell.getAccountService().findRegistrationPatientTasksByUsername(username));

        // resetAccount leaves this shell logged in under the old participant id, so the reset
        // keeps the account's identity while changing its password.
        shell.getAccountService().resetAccount(task, null, "new-pw");
        assertEquals(id, shell.getLoginState().getParticipantId());
        // After the reset the old password is refused and only new-pw logs in, again under the
        // same id.
        assertThrows(AuthenticationException.class, () -> login(username, "old-pw"));
        Shell again = login(username, "new-pw");
        assertEquals(id, again.getLoginState().getParticipantId());
        // the classification key is readable with the new root key
        assertNotNull(again.getClassificationKey(id));
    }

    @Test
    void accountResetChecksTheSecurityAnswer() throws Exception {
        String username = uniqueName("patient");
        registerPatient(username, "old-pw");
        // Sets the security question with the answer Blue; the current password confirms the
        // change.
        login(username, "old-pw").getLoginService().setSecurityQuestion("q1", "Blue", "old-pw");
        AccountService accounts = newShell().getAccountService();
        accounts.requestAccountReset(username, null);
        TokenTask task = newShell().getLoginService().getTokenTask(mailed(username));
        // The answer check ignores case: blue matches the stored Blue, while red doesn't.
        assertTrue(accounts.verifySecurityAnswer(task, "blue"));
        assertFalse(accounts.verifySecurityAnswer(task, "red"));
        // Once an answer is set, a reset needs it: a wrong answer or null is refused. The same
        // task still works afterwards with Blue, so failed attempts don't use it up.
        assertThrows(AuthenticationException.class, () -> newShell().getAccountService().resetAccount(task, "red", "x"));
        assertThrows(AuthenticationException.class, () -> newShell().getAccountService().resetAccount(task, null, "x"));
        newShell().getAccountService().resetAccount(task, "Blue", "new-pw");
        login(username, "new-pw");
    }

    @Test
    void passwordUnlockCodeOpensAnUnlockTask() throws Exception {
        String username = uniqueName("patient");
        String id = registerPatient(username, "pw");
        newShell().getAccountService().requestPasswordUnlockCode(username);
        TokenTask task = newShell().getLoginService().getTokenTask(mailed(username));
        // The unlock token's task has the type PASSWORD_UNLOCK and names the patient as
        // participant, but its credential carries no authentication key.
        assertEquals("PASSWORD_UNLOCK", task.getType());
        assertEquals(id, task.getCredential().getParticipant());
        assertNull(task.getCredential().getAuthenticationKey());
    }

    @Test
    void custodianRegistersAClientOpensItsShellAndTheClientUpgradesToOwnPassword() throws Exception {
        Shell custodian = loggedInPatient();
        // The custodian registers the client and opens a shell as that client without any password
        // of its own. The client's login state names the custodian, and the client's
        // classification key can be read there.
        String clientId = custodian.getAccountService().registerCustodianClient(person("Kid"), new RegisterPatient());
        Shell client = custodian.instantiateCustodianClientShell(clientId, null);
        assertEquals(clientId, client.getLoginState().getParticipantId());
        assertEquals(custodian.getLoginState().getParticipantId(), client.getLoginState().getCustodianId());
        assertNotNull(client.getClassificationKey(clientId));

        String username = uniqueName("grown-up");
        // Only the client's own shell may request the upgrade; the same call from the custodian's
        // shell throws.
        assertThrows(RuntimeException.class, () -> custodian.getAccountService().requestManagedAccountUpgrade(username, "otp"));
        client.getAccountService().requestManagedAccountUpgrade(username, "otp-1");
        // While the upgrade is requested, the custodian sees the client's workflow as
        // UPGRADE_REQUESTED.
        assertEquals("UPGRADE_REQUESTED", custodian.getAccountService().getManagedAccountWorkflowStatus(clientId).getStatus());
        Shell fresh = newShell();
        TokenTask task = fresh.getLoginService().getTokenTask(mailed(username));
        // A new shell finishes the upgrade with the mailed token and otp-1, which is also the
        // password in the signed auth token.
        PreparedPatientData data = fresh.getAccountService().upgradeManagedAccount(task, new EnrollPatient(), "otp-1",
                "own-pw", fresh.getLoginService().getAndSignAuthToken(username, "UN/PW", "otp-1"));
        // The upgraded account keeps the client's id and key. From then on only own-pw logs in,
        // and the one-time password otp-1 is refused.
        assertEquals(clientId, data.getCgmUid());
        Shell own = login(username, "own-pw");
        assertNotNull(own.getClassificationKey(clientId));
        assertThrows(AuthenticationException.class, () -> login(username, "otp-1"));
    }

    @Test
    void custodianResetsItsClientsKeysAlsoWithItsOwnAccountResetAndStillOpensItsShell() throws Exception {
        String username = uniqueName("custodian");
        registerPatient(username, "pw");
        Shell custodian = login(username, "pw");
        String clientId = custodian.getAccountService().registerCustodianClient(person("Kid"), new RegisterPatient());
        // After the custodian resets the client's keys, it can still open the client's shell and
        // read the client's key. Any other patient's attempt to reset the client throws.
        custodian.getAccountService().resetCustodianClientAccount(clientId);
        Shell client = custodian.instantiateCustodianClientShell(clientId, null);
        assertEquals(clientId, client.getLoginState().getParticipantId());
        assertNotNull(client.getClassificationKey(clientId));
        assertThrows(RuntimeException.class, () -> loggedInPatient().getAccountService().resetCustodianClientAccount(clientId));

        Shell shell = newShell();
        // Then the custodian's own account is reset. After logging in with the new password it
        // still opens the client's shell and reads the client's key, so client access survives the
        // custodian's reset.
        shell.getAccountService().requestAccountReset(username, null);
        shell.getAccountService().resetAccount(shell.getLoginService().getTokenTask(mailed(username)), null, "new-pw");
        Shell again = login(username, "new-pw").instantiateCustodianClientShell(clientId, null);
        assertNotNull(again.getClassificationKey(clientId));
    }

    @Test
    void anonymousShellSharesTheServerButIsNotLoggedIn() throws Exception {
        // An anonymous shell made from a logged-in one points at the same server URL but has no
        // login. It can still ask whether a user name exists.
        Shell anonymous = loggedInPatient().instantiateAnonymousShell();
        assertEquals(SERVER.getUrl(), anonymous.getServer());
        assertFalse(anonymous.isLoggedIn());
        assertFalse(anonymous.getAccountService().usernameExists(uniqueName("nobody")));
    }

    @Test
    void enrolmentIsPreparedExecutedAndActivatesTheParticipant() throws Exception {
        Shell shell = loggedInPatient();
        String id = shell.getLoginState().getParticipantId();
        AccountService accounts = shell.getAccountService();
        // A newly registered patient is INITIATED. Preparing an enrolment under a key adds one
        // prepared enrolment, and executing by that key consumes it and makes the patient ACTIVE.
        // Executing the same key again throws, since nothing is left to execute.
        assertEquals(ActivationState.INITIATED, accounts.getActivationStateOfParticipant(id, ParticipantType.PATIENT));
        accounts.prepareEnrollment(id, "life-key-" + id, new EnrollPatient());
        assertEquals(1, accounts.findPreparedEnrollments(id).size());
        accounts.executeEnrollment("life-key-" + id);
        assertTrue(accounts.findPreparedEnrollments(id).isEmpty());
        assertEquals(ActivationState.ACTIVE, accounts.getActivationStateOfParticipant(id, ParticipantType.PATIENT));
        assertThrows(RuntimeException.class, () -> accounts.executeEnrollment("life-key-" + id));
    }

    @Test
    void passThroughsReachThePlatform() throws Exception {
        Shell shell = loggedInPatient();
        String id = shell.getLoginState().getParticipantId();
        AccountService accounts = shell.getAccountService();
        assertEquals("Erika", accounts.getPatient(id).getPersonalData().getGivenName());
        // The message sent to the invited physician's address ends with the note text passed in.
        accounts.invitePhysician("doc@example.org", null, null, "please join");
        assertTrue(mailed("doc@example.org").endsWith("please join"));
        // The SMS text is the word invitation followed by the context, ctx here, sent to the given
        // number.
        accounts.sendInvitationWithCgmIdBySms("+49123", "ctx", id, null, null);
        assertEquals("invitation ctx", mailed("+49123"));
        // A lookup of an unknown number throws rather than returning null.
        assertThrows(RuntimeException.class, () -> accounts.getCgmIdByCgmNumber("no-such-number"));
    }

    /**
     * Registers an ASSISTANT pro user with the given password. Each caller passes an institution
     * shell that is already logged in.
     */
    static ProUser registerProUser(Shell institution, String username, String password) {
        ProUser proUser = new ProUser();
        proUser.setUserName(username);
        proUser.setAccountType(ProUserType.ASSISTANT);
        return institution.getRegistrationService().registerProUserForInstitution(proUser, password, null);
    }

    @Test
    void proUserResetsItsPasswordWithTheMailedToken() throws Exception {
        String username = uniqueName("assistant");
        registerProUser(RegistrationJobsTest.loggedInPractice(), username, "pw-1");
        AccountService accounts = newShell().getAccountService();
        // The change request mails a token. Resetting with it sets pw-2 and marks the pro user's
        // first institution entry PASSWORD_RESET.
        accounts.requestPasswordChangeProUser(username);
        ProUser reset = accounts.resetPasswordProUser(mailed(username), "pw-2");
        assertEquals(ProUserInstitutionStatus.PASSWORD_RESET, reset.getProUserInstitutionData().iterator().next().getStatus());
        // Only pw-2 logs in afterwards. A second reset with the mailed token throws, so that token
        // works once.
        assertNotNull(newShell().getLoginService().proUserLogin(username, "pw-2").getId());
        assertThrows(AuthenticationException.class, () -> newShell().getLoginService().proUserLogin(username, "pw-1"));
        assertThrows(RuntimeException.class, () -> accounts.resetPasswordProUser(mailed(username), "pw-3"));
    }

    @Test
    void institutionActivatesItsProUsersWithItsSuperPinAndANewRemoteSoftwareKey() throws Exception {
        // The super PIN is generated before the institution exists and is bound to it at
        // registration; activating a pro user later needs that same PIN.
        String superPin = newShell().getLoginService().generateSuperPin();
        GenericOrganization organization = new GenericOrganization();
        organization.setName(uniqueName("clinic"));
        PrivateCredential key = newShell().getRegistrationService().registerInstitution(organization,
                new RegisterInstitution(), superPin);
        String institutionId = key.getPublicCredential().getParticipant();
        Shell institution = newShell();
        // The institution logs in with its encoded private key and a null method, then registers
        // its AIS pro user before the assistant is added.
        institution.getLoginService().institutionLogin(institutionId, key.getPrivateKey().getEncoded(), null);
        institution.getRegistrationService().registerAisProUserForInstitution();
        String username = uniqueName("assistant");
        ProUser proUser = registerProUser(institution, username, "pw-1");

        // Activating with the PIN returns a remote software key. That key logs in as the
        // institution with the method RemoteSoftwareKey and equals the key that the pro user's own
        // login returns. A wrong PIN throws.
        ProUser activated = newShell().getAccountService().activateProUserWithSuperpin(proUser, institutionId, superPin);
        byte[] rsk = activated.getProUserInstitutionData().iterator().next().getRemoteSoftwareKey();
        Shell asInstitution = newShell();
        asInstitution.getLoginService().institutionLogin(institutionId, rsk, "RemoteSoftwareKey");
        assertEquals(institutionId, asInstitution.getLoginState().getParticipantId());
        assertArrayEquals(rsk, newShell().getLoginService().proUserLogin(username, "pw-1")
                .getProUserInstitutionData().iterator().next().getRemoteSoftwareKey());
        assertThrows(RuntimeException.class, () -> newShell().getAccountService()
                .activateProUserWithSuperpin(proUser, institutionId, "WRONG-PIN"));
    }

    /** A patient grants a practice access through the token of the practice's invitation. */
    static void grantByInvitation(Shell practice, Shell patient) throws Exception {
        String token = uniqueName("token");
        // The practice stores an invitation under a fresh token. Before the grant the token
        // resolves to the practice, and after it the token no longer resolves, so each token
        // grants access once.
        practice.getAccountService().createInvitation("ctx", new Patient(), token);
        assertEquals(practice.getLoginState().getParticipantId(),
                patient.getAccountService().findOrganizationByToken(token).getCgmUid());
        patient.getAccountService().grantAccessForOrganizationByToken(token);
        assertThrows(RuntimeException.class, () -> patient.getAccountService().findOrganizationByToken(token));
    }

    /**
     * Logs in a fresh shell as the institution named in the credential, using its encoded private
     * key and a null method, as other institution logins here do.
     */
    static Shell practiceLogin(PrivateCredential key) throws Exception {
        Shell shell = newShell();
        shell.getLoginService().institutionLogin(key.getPublicCredential().getParticipant(),
                key.getPrivateKey().getEncoded(), null);
        return shell;
    }

    @Test
    void patientGrantsAccessByInvitationTokenAndAnAccountResetRenewsThePracticesClassificationRight() throws Exception {
        PrivateCredential key = RegistrationJobsTest.registerPractice(uniqueName("practice"));
        String username = uniqueName("patient");
        String patientId = registerPatient(username, "pw");
        grantByInvitation(practiceLogin(key), login(username, "pw"));
        // After the grant, the practice can read the patient's classification key.
        byte[] before = practiceLogin(key).getClassificationKey(patientId);
        assertNotNull(before);

        Shell shell = newShell();
        // After the patient's account reset the practice reads a different key, equal to the one
        // the patient now reads. The reset therefore renewed the practice's access instead of
        // dropping it.
        shell.getAccountService().requestAccountReset(username, null);
        shell.getAccountService().resetAccount(shell.getLoginService().getTokenTask(mailed(username)), null, "new-pw");
        byte[] after = practiceLogin(key).getClassificationKey(patientId);
        assertArrayEquals(login(username, "new-pw").getClassificationKey(patientId), after);
        assertFalse(java.util.Arrays.equals(before, after));
    }
}
