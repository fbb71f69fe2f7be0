/*
 * Tests cover several participant-side services, each driven through a logged-in patient shell:
 * second-factor settings, OAuth scope grants and OpenID codes, identification cases, participant
 * and directory look-ups, and secrets. Secret tests use two shells for owner and recipient and
 * show how a secret stored for another participant is found by the recipient. The bytes and scope
 * helpers build the byte arrays and Scope values the calls take.
 */
package com.jalmenex.life.client;

import com.jalmenex.is.identification.dto.GetProviderCaseInfoRequest;
import com.jalmenex.is.identification.dto.StartIdentificationServiceRequest;
import com.jalmenex.is.identification.dto.UpdateCaseStatusRequest;
import com.jalmenex.life.client.data.participant.Secret;
import com.jalmenex.life.client.data.participant.SecretData;
import com.jalmenex.life.oauth2.dto.Scope;
import com.jalmenex.life.pki.dto.Participant;
import com.jalmenex.life.security.dto.TwoFactorAuthSetting;
import com.jalmenex.life.security.exceptions.AuthenticationException;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import standin.security.TwoFactorAuthServiceStandIn;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** Second-factor settings, OAuth scopes, identification cases, participant look-ups and participant secrets. */
class ParticipantJobsTest extends StandInTest {

    /**
     * UTF-8 bytes let stored and found secrets be compared with assertArrayEquals.
     */
    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Builds a Scope carrying only a name. Results are compared by mapping them back to names.
     */
    static Scope scope(String name) {
        Scope scope = new Scope();
        scope.setName(name);
        return scope;
    }

    @Test
    void secondFactorSettingIsVerifiedWithTheSentCodeActivatedAndDeleted() throws Exception {
        // Registers explicitly because the password "pw" is needed again to activate the setting.
        String username = uniqueName("patient");
        registerPatient(username, "pw");
        Shell shell = newShell();
        shell.getLoginService().login(username, "pw");
        TwoFactorAuthService service = shell.getTwoFactorAuthService();
        TwoFactorAuthSetting setting = new TwoFactorAuthSetting();
        setting.setType("SMS");
        setting.setDestination("+49170");
        String id = service.initializeSecondFactorSetting(setting).getId();
        assertEquals(List.of(id), service.findSettings().stream().map(TwoFactorAuthSetting::getId).toList());
        // The new setting is listed both by findSettings and by the owner's participant id.
        assertEquals(1, service.findSettingsByCgmId(shell.getLoginState().getParticipantId()).size());

        // Activation before verification fails, and so does verification with a wrong code.
        assertThrows(RuntimeException.class, () -> service.activateSecondFactorSetting(id, null));
        assertThrows(RuntimeException.class, () -> service.verifySecondFactorSetting(id, "wrong", null));
        String code = SERVER.standIn(TwoFactorAuthServiceStandIn.class).sentCodes.get(id);
        assertTrue(service.verifySecondFactorSetting(id, code, null).isVerified());
        // Activation also needs the account password; a wrong one gives AuthenticationException.
        assertThrows(AuthenticationException.class, () -> service.activateSecondFactorSetting(id, "wrong-pw"));
        service.activateSecondFactorSetting(id, "pw");
        assertTrue(service.findSettings().iterator().next().isActive());

        // Another patient cannot delete this setting; only the owner's delete below succeeds.
        assertThrows(RuntimeException.class, () -> loggedInPatient().getTwoFactorAuthService().deleteSecondFactorSetting(id));
        service.deleteSecondFactorSetting(id);
        assertTrue(service.findSettings().isEmpty());
    }

    @Test
    void grantedScopesAreKeptAndOnlyThoseGetAnOpenIdCode() throws Exception {
        OAuthService oauth = loggedInPatient().getOAuthService();
        assertTrue(oauth.getGrantedScopes("app").isEmpty());
        // A second set not within the first is refused. With {openid, profile} and {openid}, only
        // openid is kept as granted.
        assertThrows(RuntimeException.class, () -> oauth.setGrantedScopes("app", Set.of(scope("openid")),
                Set.of(scope("profile"))));
        oauth.setGrantedScopes("app", Set.of(scope("openid"), scope("profile")), Set.of(scope("openid")));
        assertEquals(Set.of("openid"), oauth.getGrantedScopes("app").stream().map(Scope::getName)
                .collect(Collectors.toSet()));
        assertNotNull(oauth.getOpenIdAuthorizationCode("app", Set.of(scope("openid")), null, "https://app/cb").getCode());
        // A code for the ungranted scope profile is refused.
        assertThrows(RuntimeException.class, () -> oauth.getOpenIdAuthorizationCode("app", Set.of(scope("profile")),
                null, null));
    }

    @Test
    void identificationCaseIsStartedReadAndUpdated() throws Exception {
        Shell shell = loggedInPatient();
        String patient = shell.getLoginState().getParticipantId();
        IdentService ident = shell.getIdentService();
        StartIdentificationServiceRequest start = new StartIdentificationServiceRequest();
        start.setPatientCgmUid(patient);
        start.setInstitutionCgmUid("institution-1");
        start.setIdentificationProvider("video");
        start.setIdentificationType("full");
        String caseId = ident.startIdentification(start).getCaseId();

        GetProviderCaseInfoRequest info = new GetProviderCaseInfoRequest();
        info.setPatientCgmUid(patient);
        info.setInstitutionCgmUid("institution-1");
        // Looking up the case by patient and institution returns the case just started.
        assertEquals(caseId, ident.getProviderCaseInfo(info).getCaseId());

        UpdateCaseStatusRequest update = new UpdateCaseStatusRequest();
        update.setPatientCgmUid(patient);
        update.setIdentificationProvider("video");
        update.setCaseId(caseId);
        update.setStatus("DONE");
        // The update names the case, provider and new status, and a later look-up shows "DONE".
        ident.updateCaseStatus(update);
        assertEquals("DONE", ident.getProviderCaseInfo(info).getStatus());

        // The same request without an identification type is refused.
        start.setIdentificationType(null);
        assertThrows(RuntimeException.class, () -> ident.startIdentification(start));
    }

    @Test
    void participantsAndDirectoryDataAreLookedUp() throws Exception {
        Shell me = loggedInPatient();
        Shell other = loggedInPatient();
        String otherId = other.getLoginState().getParticipantId();
        Participant p = me.getParticipantService().getParticipant(otherId);
        // The participant record's public key equals the encoded public key held in the other
        // shell's login state; getCredential returns the same key.
        assertArrayEquals(other.getLoginState().getPublicRC().getEncoded(), p.getPublicKey());
        assertArrayEquals(p.getPublicKey(), me.getParticipantService().getCredential(otherId).getPublicKey());
        // findParticipants skips the unknown id (1 of 2 found), while getParticipants fails on it.
        assertEquals(1, me.getParticipantService().findParticipants(List.of(otherId, "unknown")).size());
        assertThrows(RuntimeException.class, () -> me.getParticipantService().getParticipants(List.of("unknown")));

        assertEquals("Erika", me.getParticipantLookupService().getPatient(otherId).getPersonalData().getGivenName());
        // A patient's id is not found as a health-care professional.
        assertThrows(RuntimeException.class, () -> me.getParticipantLookupService().getHcp(otherId));
        String practice = RegistrationJobsTest.registerPractice("Praxis Lookup").getPublicCredential().getParticipant();
        assertEquals("Praxis Lookup", me.getParticipantLookupService().getInstitution(practice).getName());
    }

    @Test
    void ownSecretIsStoredFoundAndDeleted() throws Exception {
        Shell shell = loggedInPatient();
        String me = shell.getLoginState().getParticipantId();
        ParticipantSecretService secrets = shell.getParticipantSecretService();
        secrets.storeParticipantSecret("pin", me, bytes("1234"));
        // Storing again with the same type and recipient replaces the value: one secret, holding
        // "5678".
        secrets.storeParticipantSecret("pin", me, bytes("5678"));
        assertArrayEquals(bytes("5678"), secrets.findParticipantSecret("pin", me));
        // An unknown type yields null rather than an exception.
        assertNull(secrets.findParticipantSecret("other-type", me));
        assertEquals(1, secrets.getParticipantSecrets("pin").size());
        secrets.deleteSecretForRecipient("pin", me);
        assertNull(secrets.findParticipantSecret("pin", me));
    }

    @Test
    void secretForAnotherIsPendingUntilTheRecipientReadsIt() throws Exception {
        Shell owner = loggedInPatient();
        Shell recipient = loggedInPatient();
        String ownerId = owner.getLoginState().getParticipantId();
        String recipientId = recipient.getLoginState().getParticipantId();
        // Starts a minute back so the secret stored next is dated after the start.
        DateTime start = DateTime.now().minusMinutes(1);
        owner.getParticipantSecretService().storeParticipantSecret("key", recipientId, bytes("for-you"));

        // The search returns page 0 with one secret from the owner, not truncated.
        SecretData page = recipient.getParticipantSecretService().findParticipantSecretByTypeAndStartDate("key", start, 0);
        Secret secret = page.getSecretList().iterator().next();
        assertEquals(ownerId, secret.getOwner());
        assertArrayEquals(bytes("for-you"), secret.getValue());
        assertFalse(page.isTruncated());
        // converted on read: found by owner from now on
        assertArrayEquals(bytes("for-you"), recipient.getParticipantSecretService().findParticipantSecret("key", ownerId));
        // A start a minute in the future finds nothing.
        assertTrue(recipient.getParticipantSecretService()
                .findParticipantSecretByTypeAndStartDate("key", DateTime.now().plusMinutes(1), 0).getSecretList().isEmpty());

        owner.getParticipantSecretService().deleteSecretForRecipient("key", recipientId);
        // Once the owner deletes it, the recipient lists no secrets of that type.
        assertTrue(recipient.getParticipantSecretService().getParticipantSecrets("key").isEmpty());
    }

    @Test
    void recipientStoresAndDeletesASecretOfAnOwner() throws Exception {
        Shell recipient = loggedInPatient();
        String ownerId = loggedInPatient().getLoginState().getParticipantId();
        ParticipantSecretService secrets = recipient.getParticipantSecretService();
        // The recipient stores a secret under the owner's id; it is found and deleted by that
        // owner id.
        secrets.storeParticipantSecretAsRecipient("share", ownerId, bytes("v"));
        assertArrayEquals(bytes("v"), secrets.findParticipantSecret("share", ownerId));
        secrets.deleteSecretForOwner("share", ownerId);
        assertNull(secrets.findParticipantSecret("share", ownerId));
    }
}
