/*
 * Tests registration and login against the shared SERVER, always through Shell instances from
 * newShell. Static helpers register a practice and return its PrivateCredential, log a fresh shell
 * in with a credential's claim and encoded private key, and build pro users with unique names.
 * proUserShell chains a pro-user login with an institution login, using the remote software key
 * held in the user's ACTIVE data for that institution. practiceWithProUser registers a practice
 * together with its owning pro user and yields that owner's logged-in shell. Later tests use that
 * shell to request, activate, reject, deactivate, reset and add further pro users.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.authentication.PrivateCredential;
import com.jalmenex.life.clearinghouse.dto.ClearingHouse;
import com.jalmenex.life.common.dto.UserType;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.contract.dto.EnrollInstitution;
import com.jalmenex.life.insurance.dto.Insurance;
import com.jalmenex.life.pharmacy.dto.Pharmacy;
import com.jalmenex.life.practice.dto.Practice;
import com.jalmenex.life.security.dto.PreLoginResult;
import com.jalmenex.life.security.dto.ProUser;
import com.jalmenex.life.security.dto.ProUserInstitutionData;
import com.jalmenex.life.security.dto.ProUserInstitutionStatus;
import com.jalmenex.life.security.dto.ProUserType;
import com.jalmenex.life.security.dto.RegisterHcp;
import com.jalmenex.life.security.dto.RegisterInstitution;
import com.jalmenex.life.security.exceptions.AuthenticationException;
import com.jalmenex.life.shared.cdm.GenericOrganization;
import com.jalmenex.life.shared.cdm.Hcp;
import com.jalmenex.life.shared.cdm.Person;
import org.junit.jupiter.api.Test;
import standin.security.AccountServiceStandIn;
import standin.security.ProUserServiceStandIn;

import java.util.List;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.*;

/** Registrations of institutions, HCPs and pro users, and the software-key and pro-user logins. */
class RegistrationJobsTest extends StandInTest {

    /** Registers a practice of that name and returns its software-key credential. */
    static PrivateCredential registerPractice(String name) {
        Practice practice = new Practice();
        practice.setName(name);
        // A fresh, logged-out shell does the registration, and the practice carries only its name
        // and an empty RegisterInstitution; the returned credential holds both the public claim,
        // which other tests use as the institution id, and the private key for later logins.
        return newShell().getRegistrationService().registerPractice(practice, new RegisterInstitution());
    }

    /** A shell logged in as a newly registered practice. */
    static Shell loggedInPractice() throws Exception {
        // uniqueName gives each call a practice name unlike any earlier one, so every call
        // registers a separate practice on the shared SERVER.
        return institutionLogin(registerPractice(uniqueName("practice")));
    }

    /**
     * Logs a new shell in as the institution: the credential's claim names it and the encoded
     * private key proves it; the third argument is null here, where proUserShell passes
     * "RemoteSoftwareKey".
     */
    static Shell institutionLogin(PrivateCredential credential) throws Exception {
        Shell shell = newShell();
        shell.getLoginService().institutionLogin(credential.getPublicCredential().getClaim(),
                credential.getPrivateKey().getEncoded(), null);
        return shell;
    }

    /**
     * Builds an unsaved ProUser with a unique user name and the given account type; the password
     * is passed separately to whichever registration call uses it.
     */
    static ProUser proUser(ProUserType type) {
        ProUser proUser = new ProUser();
        proUser.setUserName(uniqueName("pro"));
        proUser.setAccountType(type);
        return proUser;
    }

    /** Logs the pro user in and then into that institution with the key its data there holds. */
    static Shell proUserShell(String userName, String password, String institutionId) throws Exception {
        Shell shell = newShell();
        // The pro-user login yields a PreLoginResult carrying the user's per-institution data,
        // which the next step searches for institutionId.
        PreLoginResult pre = shell.getLoginService().proUserLogin(userName, password);
        // ProUserServiceStandIn.data takes a ProUser, so the pre-login data is first wrapped by
        // proUser(PreLoginResult).
        ProUserInstitutionData data = ProUserServiceStandIn.data(proUser(pre), institutionId);
        // The helper insists on ACTIVE status, so callers expecting a pending or deactivated user
        // cannot use it; the deactivation test reads the status directly instead.
        assertEquals(ProUserInstitutionStatus.ACTIVE, data.getStatus());
        // The second login uses the institution id as the claim and the entry's remote software
        // key in place of a private key, marked by "RemoteSoftwareKey".
        shell.getLoginService().institutionLogin(institutionId, data.getRemoteSoftwareKey(), "RemoteSoftwareKey");
        return shell;
    }

    /**
     * Wraps the institution data from a pre-login in an otherwise empty ProUser, the type that
     * ProUserServiceStandIn.data expects; no other field is set.
     */
    static ProUser proUser(PreLoginResult pre) {
        ProUser p = new ProUser();
        p.setProUserInstitutionData(pre.getProUserInstitutionData());
        return p;
    }

    /** A practice registered with its pro user (password "pro-pw"), and that pro user's shell logged in there. */
    static Shell practiceWithProUser(ProUser owner) throws Exception {
        Practice practice = new Practice();
        practice.setName(uniqueName("practice"));
        // registerProUserWithPractice creates the practice and its owner in one call; the claim of
        // the returned credential becomes the practice id, and the four trailing arguments are
        // left null.
        String id = newShell().getRegistrationService().registerProUserWithPractice(practice, new RegisterInstitution(),
                owner, "pro-pw", null, null, null, null).getPublicCredential().getClaim();
        // The owner logs in with the fixed password "pro-pw", so a test that changes it must call
        // proUserShell itself with the new one.
        return proUserShell(owner.getUserName(), "pro-pw", id);
    }

    @Test
    void practiceRegistersAndLogsInWithItsSoftwareKey() throws Exception {
        String name = uniqueName("practice");
        PrivateCredential credential = registerPractice(name);
        Shell shell = institutionLogin(credential);
        // After the login, LoginState reports the credential's participant, the registered name,
        // the PRACTICE type and a private RC.
        assertEquals(credential.getPublicCredential().getParticipant(), shell.getLoginState().getParticipantId());
        assertEquals(name, shell.getLoginState().getParticipantName());
        assertEquals(UserType.PRACTICE, shell.getLoginState().getUserType());
        assertNotNull(shell.getLoginState().getPrivateRC());

        // A second practice's private key must not open the first practice's claim, so a
        // mismatched claim and key are refused with AuthenticationException.
        PrivateCredential other = registerPractice(uniqueName("practice"));
        assertThrows(AuthenticationException.class, () -> newShell().getLoginService().institutionLogin(
                credential.getPublicCredential().getClaim(), other.getPrivateKey().getEncoded(), null));
    }

    @Test
    void otherInstitutionsRegisterLogInAndActivate() throws Exception {
        RegistrationService registration = newShell().getRegistrationService();
        // One empty RegisterInstitution is shared by all four registrations below.
        RegisterInstitution data = new RegisterInstitution();
        // Each function registers one institution kind under the given name and returns its
        // credential, so the loop runs the same login check for a generic organization, a
        // pharmacy, an insurance and a clearing house.
        List<Function<String, PrivateCredential>> kinds = List.of(
                name -> { GenericOrganization o = new GenericOrganization(); o.setName(name);
                    return registration.registerInstitution(o, data); },
                name -> { Pharmacy o = new Pharmacy(); o.setName(name); return registration.registerPharmacy(o, data); },
                name -> { Insurance o = new Insurance(); o.setName(name); return registration.registerInsurance(o, data); },
                name -> { ClearingHouse o = new ClearingHouse(); o.setName(name);
                    return registration.registerClearingHouse(o, data); });
        for (Function<String, PrivateCredential> kind : kinds) {
            String name = uniqueName("institution");
            Shell shell = institutionLogin(kind.apply(name));
            assertEquals(name, shell.getLoginState().getParticipantName());
        }
        // Activation is checked on a practice, whose claim is the id under which
        // AccountServiceStandIn keeps its account and activation code.
        String id = registerPractice(uniqueName("practice")).getPublicCredential().getClaim();
        AccountServiceStandIn.Account account = SERVER.standIn(AccountServiceStandIn.class).account(id);
        // A wrong code raises BadArgumentException; only the code stored on the account activates
        // it, which the active flag then confirms.
        assertThrows(BadArgumentException.class, () -> registration.activateInstitution(id, "wrong"));
        registration.activateInstitution(id, account.activationCode);
        assertTrue(account.active);
    }

    @Test
    void hcpRegistersAndLogsIn() throws Exception {
        Hcp hcp = new Hcp();
        Person person = new Person();
        person.setGivenName("Eva");
        person.setFamilyName("Ärztin");
        hcp.setPersonalData(person);
        String user = uniqueName("hcp");
        // getCgmUid of the registration result is the participant id; the HCP then logs in by user
        // name and password through plain login, not institutionLogin.
        String id = newShell().getRegistrationService().registerHcp(hcp, new RegisterHcp(), user, "hcp-pw").getCgmUid();
        Shell shell = newShell();
        shell.getLoginService().login(user, "hcp-pw");
        assertEquals(id, shell.getLoginState().getParticipantId());
        assertEquals(UserType.HCP, shell.getLoginState().getUserType());
    }

    @Test
    void proUserRegistersWithPracticeAndChangesPassword() throws Exception {
        ProUser owner = proUser(ProUserType.HCP);
        Shell shell = practiceWithProUser(owner);
        String practiceId = shell.getLoginState().getParticipantId();
        // Although the login went through a pro user, LoginState reports PRACTICE as the user type
        // and keeps the pro user id alongside it.
        assertEquals(UserType.PRACTICE, shell.getLoginState().getUserType());
        assertNotNull(shell.getLoginState().getProUserId());
        assertThrows(AuthenticationException.class, () -> newShell().getLoginService().proUserLogin(
                owner.getUserName(), "wrong"));
        // a clone logs in again as pro user and as practice
        assertTrue(shell.clone().isLoggedIn());

        // changePasswordProUser runs on the owner's logged-in shell and takes the old password
        // first; afterwards the old one is refused and the new one opens the same practice.
        shell.getLoginService().changePasswordProUser("pro-pw", "pro-pw-2");
        assertThrows(AuthenticationException.class, () -> newShell().getLoginService().proUserLogin(
                owner.getUserName(), "pro-pw"));
        assertEquals(practiceId, proUserShell(owner.getUserName(), "pro-pw-2", practiceId)
                .getLoginState().getParticipantId());
    }

    @Test
    void proUserRequestIsActivatedRejectedAndDeactivated() throws Exception {
        Shell owner = practiceWithProUser(proUser(ProUserType.HCP));
        String practiceId = owner.getLoginState().getParticipantId();
        RegistrationService registration = owner.getRegistrationService();
        // Both assistant requests come from fresh, logged-out shells naming the practice id, and
        // they stay pending until the owner acts, so two requests are listed.
        ProUser applicant = newShell().getRegistrationService().requestProUserForInstitution(
                proUser(ProUserType.ASSISTANT), "applicant-pw", practiceId, null, null, null, null);
        ProUser rejected = newShell().getRegistrationService().requestProUserForInstitution(
                proUser(ProUserType.ASSISTANT), "rejected-pw", practiceId, null, null, null, null);
        assertEquals(2, registration.findProUserRequestsForInstitution(practiceId, null).size());

        // Activation takes a null and the pro user id, while rejection takes the pro user id and
        // the practice id; after both, no request is left, and the activated applicant passes
        // proUserShell's ACTIVE check.
        registration.activateProUserForInstitution(null, applicant.getId());
        registration.rejectProUserForInstitution(rejected.getId(), practiceId);
        assertTrue(registration.findProUserRequestsForInstitution(practiceId, null).isEmpty());
        proUserShell(applicant.getUserName(), "applicant-pw", practiceId);

        // After deactivation the pro-user login still succeeds and only the practice entry in its
        // data turns DEACTIVATED, which is why the status is read from the pre-login rather than
        // through proUserShell.
        registration.deactivateProUser(applicant.getId());
        PreLoginResult pre = newShell().getLoginService().proUserLogin(applicant.getUserName(), "applicant-pw");
        assertEquals(ProUserInstitutionStatus.DEACTIVATED,
                ProUserServiceStandIn.data(proUser(pre), practiceId).getStatus());
    }

    @Test
    void assistantIsRegisteredAndItsPasswordReset() throws Exception {
        Shell owner = practiceWithProUser(proUser(ProUserType.HCP));
        String practiceId = owner.getLoginState().getParticipantId();
        // Called on the owner's shell, registerProUserForInstitution attaches the assistant to the
        // owner's practice without an institution id argument, and the assistant is ACTIVE at
        // once.
        ProUser assistant = owner.getRegistrationService().registerProUserForInstitution(
                proUser(ProUserType.ASSISTANT), "assistant-pw", null);
        proUserShell(assistant.getUserName(), "assistant-pw", practiceId);
        // The owner resets the assistant's password without knowing the old one; the old password
        // is then refused.
        owner.getLoginService().resetPasswordAssistantProUser(assistant.getId(), "assistant-pw-2");
        assertThrows(AuthenticationException.class, () -> newShell().getLoginService().proUserLogin(
                assistant.getUserName(), "assistant-pw"));
        proUserShell(assistant.getUserName(), "assistant-pw-2", practiceId);

        // registerAisProUserForInstitution takes no arguments and yields a user of type AIS; a
        // second call for the same practice raises BadStateException.
        ProUser ais = owner.getRegistrationService().registerAisProUserForInstitution();
        assertEquals(ProUserType.AIS, ais.getAccountType());
        assertThrows(BadStateException.class, () -> owner.getRegistrationService().registerAisProUserForInstitution());
        // the practice now holds two remote software keys: each pro user logs in with its own, and again by clone
        String aisPassword = owner.getRegistrationService().generateAisProUserPassword(practiceId,
                owner.getLoginState().getPrivateSymRC());
        // The AIS user's password is not chosen at registration but generated from the practice id
        // and the private symmetric key in the owner's login state, and proUserShell logs in with
        // that value.
        assertTrue(proUserShell(ais.getUserName(), aisPassword, practiceId).clone().isLoggedIn());
        assertTrue(owner.clone().isLoggedIn());
    }

    @Test
    void institutionEnrollsForWebEditionAndAddsProUsers() throws Exception {
        // The super pin comes from a logged-out shell and is passed to the three-argument
        // registerInstitution; addProUserForInstitution later accepts only that pin.
        String superPin = newShell().getLoginService().generateSuperPin();
        GenericOrganization org = new GenericOrganization();
        org.setName(uniqueName("institution"));
        Shell institution = institutionLogin(newShell().getRegistrationService()
                .registerInstitution(org, new RegisterInstitution(), superPin));
        String id = institution.getLoginState().getParticipantId();
        // enrollForWebEdition runs on the institution's own shell and creates an HCP pro user with
        // password "web-pw" who can log straight into the institution.
        ProUser enrolled = institution.getRegistrationService().enrollForWebEdition(proUser(ProUserType.HCP),
                "web-pw", new EnrollInstitution());
        proUserShell(enrolled.getUserName(), "web-pw", id);

        // The call-center user is registered with no institution; adding it to one needs the
        // institution's super pin, and "WRONG" is refused with AuthenticationException.
        ProUser callCenter = newShell().getRegistrationService().registerProUser(proUser(ProUserType.CALL_CENTER), "cc-pw");
        RegistrationService registration = institution.getRegistrationService();
        assertThrows(AuthenticationException.class,
                () -> registration.addProUserForInstitution(null, callCenter.getId(), id, "WRONG"));
        registration.addProUserForInstitution(null, callCenter.getId(), id, superPin);
        PreLoginResult pre = newShell().getLoginService().proUserLogin(callCenter.getUserName(), "cc-pw");
        assertEquals(ProUserInstitutionStatus.ACTIVE, ProUserServiceStandIn.data(proUser(pre), id).getStatus());

        // a call-center pro user without institution data is invited by the institution
        ProUser invited = newShell().getRegistrationService().registerProUser(proUser(ProUserType.CALL_CENTER), "cc-pw");
        // The institution activates this user without any prior request, and the user's data still
        // shows an ACTIVE entry for the institution.
        registration.activateProUserForInstitution(null, invited.getId());
        pre = newShell().getLoginService().proUserLogin(invited.getUserName(), "cc-pw");
        assertEquals(ProUserInstitutionStatus.ACTIVE, ProUserServiceStandIn.data(proUser(pre), id).getStatus());

        // The first call-center user's confirmation token is found by scanning
        // ProUserServiceStandIn's token map for the entry whose value is that user's id; an
        // unknown token raises BadArgumentException, while this one is accepted.
        String token = SERVER.standIn(ProUserServiceStandIn.class).confirmationTokens.entrySet().stream()
                .filter(e -> e.getValue().equals(callCenter.getId())).findFirst().orElseThrow().getKey();
        assertThrows(BadArgumentException.class, () -> registration.confirmProUserEmail("unknown"));
        registration.confirmProUserEmail(token);
    }
}
