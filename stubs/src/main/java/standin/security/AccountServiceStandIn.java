// Stand-in for the platform's backend: Security AccountService (registrations and the accounts they create).
package standin.security;

import com.jalmenex.life.common.dto.UserType;
import com.jalmenex.life.clearinghouse.dto.ClearingHouse;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.common.exceptions.NotLoggedInException;
import com.jalmenex.life.insurance.dto.Insurance;
import com.jalmenex.life.pharmacy.dto.Pharmacy;
import com.jalmenex.life.practice.dto.Practice;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.security.dto.ProUser;
import com.jalmenex.life.security.dto.ProUserInstitutionData;
import com.jalmenex.life.security.dto.ProUserInstitutionStatus;
import com.jalmenex.life.security.dto.RegisterHcp;
import com.jalmenex.life.security.dto.RegisterInstitution;
import com.jalmenex.life.shared.cdm.GenericOrganization;
import com.jalmenex.life.shared.cdm.Hcp;
import com.jalmenex.life.shared.cdm.Organization;
import com.jalmenex.life.contract.dto.RegisterPatient;
import com.jalmenex.life.medicaldata.dto.ClassificationRight;
import com.jalmenex.life.pki.dto.Credential;
import com.jalmenex.life.pki.dto.Participant;
import com.jalmenex.life.security.api.AccountService;
import com.jalmenex.life.security.dto.RegistrationResult;
import com.jalmenex.life.security.exceptions.ClaimExistsException;
import com.jalmenex.life.shared.cdm.Person;
import com.jalmenex.life.common.exceptions.ElementNotFoundException;
import com.jalmenex.life.common.exceptions.NotAuthorizedException;
import com.jalmenex.life.contract.dto.ActivationState;
import com.jalmenex.life.contract.dto.ContractTypeSuite;
import com.jalmenex.life.contract.dto.EnrollInstitution;
import com.jalmenex.life.contract.dto.EnrollPatient;
import com.jalmenex.life.contract.dto.ParticipantType;
import com.jalmenex.life.messaging.dto.NotificationChannel;
import com.jalmenex.life.participant.dto.CustodianMappingEncrypted;
import com.jalmenex.life.practice.dto.Physician;
import com.jalmenex.life.security.dto.AccountResetResult;
import com.jalmenex.life.security.dto.AuthToken;
import com.jalmenex.life.security.dto.DocCheckTokenResult;
import com.jalmenex.life.security.dto.EnrollmentConfirmation;
import com.jalmenex.life.security.dto.Invitation;
import com.jalmenex.life.security.dto.ManagedAccountWorkflowStatus;
import com.jalmenex.life.security.dto.PatientEnrollmentConfirmation;
import com.jalmenex.life.security.dto.PatientTask;
import com.jalmenex.life.security.dto.PreparedPatientDataEncrypted;
import com.jalmenex.life.security.dto.ProUser;
import com.jalmenex.life.security.dto.ProUserInstitutionData;
import com.jalmenex.life.security.dto.ProUserInstitutionStatus;
import com.jalmenex.life.security.dto.TokenTask;
import com.jalmenex.life.security.exceptions.AuthenticationException;
import com.jalmenex.life.shared.cdm.Patient;
import org.joda.time.DateTime;
import standin.participant.CustodianMappingServiceStandIn;
import standin.participant.ParticipantLookupServiceStandIn;
import standin.StandIn;
import standin.medicaldata.RightsServiceStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class AccountServiceStandIn extends StandIn<AccountService> {

    /** What the platform keeps of a registered participant. */
    public static class Account {
        public Participant participant;
        public String number;
        public String name;
        public UserType userType;
        public Person personalData;
        /** The organisation of an institution (practice, pharmacy, insurance, clearing house, ...). */
        public GenericOrganization organization;
        /** The code an institution activates its account with (sent to it by mail), and whether it did. */
        public String activationCode;
        public boolean active;
        public final Map<String, Collection<String>> features = new HashMap<>();
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final AtomicLong numbers = new AtomicLong(100000);

    public RegistrationResult registerPatient(Person personalData, Participant participant,
            RegisterPatient registrationData, List<Credential> credentials, byte[] classificationRight,
            byte[] classificationRightSignature, boolean performDoubleOptIn) throws ClaimExistsException {
        Account account = register(participant, UserType.PATIENT, credentials);
        account.personalData = personalData;
        account.name = personalData == null ? null : personalData.getGivenName() + " " + personalData.getFamilyName();
        ClassificationRight right = new ClassificationRight();
        right.setOwner(participant.getId());
        right.setIssuer(participant.getId());
        right.setRecipient(participant.getId());
        right.setData(classificationRight);
        right.setSignature(classificationRightSignature);
        server.standIn(RightsServiceStandIn.class).addClassificationRights(List.of(right));
        return result(account);
    }

    public RegistrationResult registerInstitution(GenericOrganization organization, Participant participant,
            RegisterInstitution registrationData, List<Credential> credentials) throws ClaimExistsException {
        return result(registerOrganization(organization, participant, credentials));
    }

    public RegistrationResult registerPracticeExtended(Practice practice, Participant participant,
            RegisterInstitution registrationData, Credential credential) throws ClaimExistsException {
        Account account = registerOrganization(practice, participant, List.of(credential));
        server.standIn(standin.practice.PracticeServiceStandIn.class).add(practice);
        return result(account);
    }

    public RegistrationResult registerPharmacyExtended(Pharmacy pharmacy, Participant participant,
            RegisterInstitution registrationData, Credential credential) throws ClaimExistsException {
        return result(registerOrganization(pharmacy, participant, List.of(credential)));
    }

    public RegistrationResult registerInsuranceExtended(Insurance insurance, Participant participant,
            RegisterInstitution registrationData, Credential credential) throws ClaimExistsException {
        return result(registerOrganization(insurance, participant, List.of(credential)));
    }

    public String registerClearingHouse(ClearingHouse clearingHouse, Participant participant,
            RegisterInstitution registrationData, Credential credential) throws ClaimExistsException {
        Account account = registerOrganization(clearingHouse, participant, List.of(credential));
        account.organization.setOrganizationIdentifications(clearingHouse.getOrganizationIdentifications());
        return account.participant.getId();
    }

    public RegistrationResult registerExtendedHcp(Hcp hcp, Participant participant, RegisterHcp registrationData,
            List<Credential> credentials) throws ClaimExistsException {
        Account account = register(participant, UserType.HCP, credentials);
        account.personalData = hcp.getPersonalData();
        account.name = account.personalData == null ? null
                : account.personalData.getGivenName() + " " + account.personalData.getFamilyName();
        return result(account);
    }

    /** The institution logged in changes its organisation data; its type stays. */
    public GenericOrganization updateInstitution(GenericOrganization organization) {
        Account account = account(organization.getCgmUid());
        if (account == null || !account.participant.getId().equals(me())) {
            throw new NotAuthorizedException("only the institution itself updates its data");
        }
        organization.setType(account.organization.getType());
        account.organization = organization;
        account.name = organization.getName();
        return organization;
    }

    public void activateInstitution(String institutionId, String activationCode) {
        Account account = account(institutionId);
        if (account == null || account.activationCode == null || !account.activationCode.equals(activationCode)) {
            throw new BadArgumentException("wrong activation code");
        }
        account.active = true;
    }

    /** Keeps a new institution with its organisation (as a GenericOrganization); its id goes into the cgmUid. */
    public Account registerOrganization(Organization organization, Participant participant,
            List<Credential> credentials) throws ClaimExistsException {
        Account account = register(participant, UserType.PRACTICE, credentials);
        organization.setCgmUid(participant.getId());
        GenericOrganization generic = organization instanceof GenericOrganization g ? g : new GenericOrganization();
        if (generic != organization) {
            generic.setType(organization.getClass().getSimpleName());
            generic.setCgmUid(organization.getCgmUid());
            generic.setName(organization.getName());
            generic.setExtendedName(organization.getExtendedName());
            generic.setAddress(organization.getAddress());
            generic.setTelecoms(organization.getTelecoms());
        }
        account.organization = generic;
        account.name = organization.getName();
        account.activationCode = UUID.randomUUID().toString();
        return account;
    }

    /**
     * A practice whose login is a remote software key, with its (new or logged-in) pro user as first admin; that
     * key, wrapped for the pro user, goes into the pro user's data for the practice.
     */
    public String registerProUserWithPractice(Practice practice, Participant participant,
            RegisterInstitution registrationData, ProUser proUser, Credential credential,
            Credential remoteSoftwareKeyCredential, String contextState, String matchedPracticeId,
            String verifiedDocCheckToken, GenericOrganization billingInformation) throws ClaimExistsException {
        ProUserServiceStandIn proUsers = server.standIn(ProUserServiceStandIn.class);
        ProUser holder = proUser != null ? proUser : proUsers.current();
        Account account = registerOrganization(practice, participant, List.of(credential));
        ProUserInstitutionData data = new ProUserInstitutionData();
        data.setInstitutionId(account.participant.getId());
        data.setRemoteSoftwareKey(remoteSoftwareKeyCredential.getIntermediatePrivateKey());
        data.setRemoteSoftwareKeyFormat(remoteSoftwareKeyCredential.getIntermediatePrivateKeyFormat());
        data.setRoles(List.of(server.standIn(ProUserRoleServiceStandIn.class).getDefaultAdminRole()));
        if (proUser != null) {
            proUser.setProUserInstitutionData(List.of(data));
            proUsers.create(proUser);
        } else {
            proUsers.addData(holder, data);
        }
        return account.participant.getId();
    }

    /** A pro user (new, or the logged-in one) asks to work for an institution: pending data. */
    public ProUser requestProUserForInstitution(ProUser proUser, String institutionId, String contextState,
            String verifiedDocCheckToken, Boolean skipMailNotification, GenericOrganization billingInformation) {
        ProUserServiceStandIn proUsers = server.standIn(ProUserServiceStandIn.class);
        ProUserInstitutionData data = new ProUserInstitutionData();
        data.setInstitutionId(institutionId);
        data.setStatus(ProUserInstitutionStatus.PENDING);
        if (proUser == null) {
            return proUsers.addData(proUsers.current(), data);
        }
        proUser.setProUserInstitutionData(List.of(data));
        return proUsers.create(proUser);
    }

    /** The calling institution activates pending data of its pro user, handing over its key. */
    public ProUser activateProUserInstitutionData(ProUserInstitutionData data) {
        ProUserServiceStandIn proUsers = server.standIn(ProUserServiceStandIn.class);
        ProUserInstitutionData kept = proUsers.dataOfCaller(data.getId());
        kept.setRemoteSoftwareKey(data.getRemoteSoftwareKey());
        kept.setRemoteSoftwareKeyFormat(data.getRemoteSoftwareKeyFormat());
        if (data.getRoles() != null) {
            kept.setRoles(data.getRoles());
        }
        kept.setStatus(ProUserInstitutionStatus.ACTIVE);
        return proUsers.holder(kept);
    }

    public ProUser inviteProUserForInstitution(String proUserId, ProUserInstitutionData data) {
        ProUserServiceStandIn proUsers = server.standIn(ProUserServiceStandIn.class);
        data.setInstitutionId(me());
        return proUsers.addData(proUsers.proUser(proUserId), data);
    }

    /** Adds a pro user to the institution whose credential (its SuperPin) signed the token. */
    public ProUser addProUserForInstitution(AuthToken authToken, String proUserId, ProUserInstitutionData data)
            throws AuthenticationException {
        String institution = server.standIn(AuthenticationServiceStandIn.class).signer(authToken).getParticipant();
        if (!institution.equals(data.getInstitutionId())) {
            throw new NotAuthorizedException("not signed by the institution");
        }
        ProUserServiceStandIn proUsers = server.standIn(ProUserServiceStandIn.class);
        return proUsers.addData(proUsers.proUser(proUserId), data);
    }

    public ProUser rejectProUserInstitutionData(ProUserInstitutionData data) {
        ProUserServiceStandIn proUsers = server.standIn(ProUserServiceStandIn.class);
        ProUserInstitutionData kept = proUsers.dataOfCaller(data.getId());
        ProUser proUser = proUsers.holder(kept);
        proUser.getProUserInstitutionData().remove(kept);
        return proUser;
    }

    public ProUser deactivateProUserInstitutionData(String proUserId) {
        ProUser proUser = server.standIn(ProUserServiceStandIn.class).proUser(proUserId);
        ProUserInstitutionData data = ProUserServiceStandIn.data(proUser, me());
        if (data == null) {
            throw new ElementNotFoundException("not a pro user of this institution");
        }
        data.setStatus(ProUserInstitutionStatus.DEACTIVATED);
        data.setRemoteSoftwareKey(null);
        return proUser;
    }

    public void confirmProUserEmail(String token) {
        if (server.standIn(ProUserServiceStandIn.class).confirmationTokens.remove(token) == null) {
            throw new BadArgumentException("unknown token");
        }
    }

    public void resendProUserEmailConfirmation() {
        ProUserServiceStandIn proUsers = server.standIn(ProUserServiceStandIn.class);
        proUsers.confirmationTokens.put(UUID.randomUUID().toString(), proUsers.current().getId());
    }

    public Collection<ProUser> findProUserRequestsForInstitution(String institutionId, ListPage page) {
        me();
        return server.standIn(ProUserServiceStandIn.class).all().stream()
                .filter(p -> p.getProUserInstitutionData().stream().anyMatch(d -> d.getInstitutionId()
                        .equals(institutionId) && d.getStatus() == ProUserInstitutionStatus.PENDING))
                .toList();
    }

    /** The calling institution gets a new remote software key and a pro user holding it. */
    public ProUser enrollForWebEdition(ProUser proUser, Credential credential, EnrollInstitution enrollmentData) {
        String me = me();
        server.standIn(AuthenticationServiceStandIn.class).addCredential(me, credential);
        proUser.getProUserInstitutionData().forEach(d -> d.setInstitutionId(me));
        return server.standIn(ProUserServiceStandIn.class).create(proUser);
    }

    /** Keeps a new participant (with a UUID id and a number) and its credentials. */
    public Account register(Participant participant, UserType userType, List<Credential> credentials)
            throws ClaimExistsException {
        AuthenticationServiceStandIn authentication = server.standIn(AuthenticationServiceStandIn.class);
        for (Credential c : credentials) {
            if (c.getClaim() != null && authentication.credential(c.getClaim(), c.getClaimType()) != null) {
                throw new ClaimExistsException("claim exists: " + c.getClaim());
            }
        }
        Account account = new Account();
        participant.setId(UUID.randomUUID().toString());
        account.participant = participant;
        account.number = Long.toString(numbers.incrementAndGet());
        account.userType = userType;
        accounts.put(participant.getId(), account);
        for (Credential c : credentials) {
            authentication.addCredential(participant.getId(), c);
        }
        return account;
    }

    public Account account(String participantId) {
        return participantId == null ? null : accounts.get(participantId);
    }

    /** Every registered account. */
    public Collection<Account> accounts() {
        return accounts.values();
    }

        public Account accountByNumber(String number) {
        return accounts.values().stream().filter(a -> a.number.equals(number)).findFirst().orElse(null);
    }

    /** The account of the caller's session. */
    public Account current() {
        Account account = account(session().participantId);
        if (account == null) {
            throw new NotLoggedInException("not logged in");
        }
        return account;
    }

    // ---- Account management: requests, resets, custodian-managed accounts, enrolment, invitations ----

    /** What the platform mailed or texted, latest last: {to or context, what}. A test reads tokens and codes here. */
    public final List<String[]> sent = new CopyOnWriteArrayList<>();

    /** An account asked for and not yet created, by the token mailed for it. */
    private record Request(Person person, Participant participant, Credential credential, ClassificationRight right,
            String context, String externalIdent, byte[] contextState) {
    }

    private final Map<String, Request> requests = new ConcurrentHashMap<>();
    private final Map<String, String> identified = new ConcurrentHashMap<>();
    private final Map<String, String> managedStatus = new ConcurrentHashMap<>();
    private final Map<String, Object[]> enrolments = new ConcurrentHashMap<>();
    private final Map<String, Object[]> prepared = new ConcurrentHashMap<>();

    /** The last thing sent to that address or for that context, or null. */
    public String lastSent(String to) {
        return sent.stream().filter(m -> m[0].equals(to)).reduce((a, b) -> b).map(m -> m[1]).orElse(null);
    }

    public boolean usernameRequestExists(String username) {
        return requests.values().stream().anyMatch(r -> username.equals(r.credential.getClaim()));
    }

    /** Keeps the request (its credential can already sign for createAccount) and mails the registration token. */
    public void requestAccountExtended(Person personalData, Participant participant, Credential credential,
            byte[] classificationRight, byte[] classificationRightSignature, RegisterPatient registerPatient,
            String institutionId, String context, String contextNextView, byte[] contextStateEncrypted,
            String externalIdent) throws ClaimExistsException {
        AuthenticationServiceStandIn authentication = server.standIn(AuthenticationServiceStandIn.class);
        if (authentication.credential(credential.getClaim(), credential.getClaimType()) != null) {
            throw new ClaimExistsException("claim exists: " + credential.getClaim());
        }
        participant.setId(UUID.randomUUID().toString());
        authentication.addCredential(participant.getId(), credential);
        String token = UUID.randomUUID().toString();
        requests.put(token, new Request(personalData, participant, credential,
                selfRight(participant.getId(), classificationRight, classificationRightSignature), context,
                externalIdent, contextStateEncrypted));
        sent.add(new String[] {credential.getClaim(), token});
    }

    public void resendRequestAccountEmail(String context) {
        Map.Entry<String, Request> e = requests.entrySet().stream().filter(r -> context.equals(r.getValue().context))
                .findFirst().orElseThrow(() -> new ElementNotFoundException("no request for " + context));
        sent.add(new String[] {e.getValue().credential.getClaim(), e.getKey()});
    }

    /** The open account tasks (reset, unlock) of that user name. */
    public Collection<PatientTask> findRegistrationPatientTasksByUsername(String username) {
        return server.standIn(AuthenticationServiceStandIn.class).tokenTasks.values().stream()
                .filter(t -> username.equals(t.getCredential().getClaim())).map(TokenTask::getType)
                .filter(t -> Arrays.stream(PatientTask.values()).anyMatch(p -> p.name().equals(t)))
                .map(PatientTask::valueOf).toList();
    }

    public void finishExternalIdentification(String tempExternalIdentId) {
        Request r = requests.values().stream().filter(q -> tempExternalIdentId.equals(q.externalIdent)).findFirst()
                .orElseThrow(() -> new ElementNotFoundException("no identification " + tempExternalIdentId));
        identified.put(r.participant.getId(), tempExternalIdentId);
    }

    /** Creates the requested account; the token must be signed by the request's credential. */
    public PreparedPatientDataEncrypted createAccount(String registrationToken, AuthToken authToken)
            throws AuthenticationException {
        Request r = requests.get(registrationToken);
        Credential signer = server.standIn(AuthenticationServiceStandIn.class).signer(authToken);
        if (r == null || !signer.getId().equals(r.credential.getId())) {
            throw new AuthenticationException("Invalid registration token.");
        }
        requests.remove(registrationToken);
        Account account = new Account();
        account.participant = r.participant;
        account.number = Long.toString(numbers.incrementAndGet());
        account.userType = UserType.PATIENT;
        account.personalData = r.person;
        account.name = r.person.getGivenName() + " " + r.person.getFamilyName();
        accounts.put(r.participant.getId(), account);
        server.standIn(RightsServiceStandIn.class).addClassificationRights(List.of(r.right));
        PreparedPatientDataEncrypted data = prepared(account);
        data.setContextStateEncrypted(r.contextState);
        return data;
    }

    /** Registers a patient account whose software key the caller (its custodian) keeps in the mapping. */
    public String registerCustodianClient(Person personalData, Participant participant, Credential credential,
            byte[] classificationRight, byte[] classificationRightSignature, RegisterPatient registerPatient,
            CustodianMappingEncrypted custodianMapping) throws ClaimExistsException {
        String custodian = caller();
        Account account = register(participant, UserType.PATIENT, List.of(credential));
        account.personalData = personalData;
        account.name = personalData.getGivenName() + " " + personalData.getFamilyName();
        server.standIn(RightsServiceStandIn.class).addClassificationRights(List.of(
                selfRight(participant.getId(), classificationRight, classificationRightSignature)));
        server.standIn(CustodianMappingServiceStandIn.class).put(custodian, participant.getId(),
                credential.getClaimType(), custodianMapping);
        return participant.getId();
    }

    /** The managed account asks for an own user name: keeps the temporary credential and mails the task token. */
    public void requestManagedAccountUpgrade(Credential credential, String managedAccountId)
            throws ClaimExistsException {
        if (!caller().equals(managedAccountId) || session().values.get("custodian") == null) {
            throw new NotAuthorizedException("not a managed account's session");
        }
        AuthenticationServiceStandIn authentication = server.standIn(AuthenticationServiceStandIn.class);
        if (authentication.credential(credential.getClaim(), credential.getClaimType()) != null) {
            throw new ClaimExistsException("claim exists: " + credential.getClaim());
        }
        authentication.addCredential(managedAccountId, credential);
        sent.add(new String[] {credential.getClaim(), authentication.openTokenTask("MANAGED_ACCOUNT_UPGRADE", credential)});
        managedStatus.put(managedAccountId, "UPGRADE_REQUESTED");
    }

    /** Replaces the temporary credential of the task by the new one; the token must be signed by the temporary one. */
    public PreparedPatientDataEncrypted upgradeManagedAccount(String tokenTaskId, AuthToken authToken,
            Credential credential, EnrollPatient enrollmentData) throws AuthenticationException {
        AuthenticationServiceStandIn authentication = server.standIn(AuthenticationServiceStandIn.class);
        TokenTask task = authentication.tokenTask(tokenTaskId);
        Credential signer = authentication.signer(authToken);
        if (!signer.getId().equals(task.getCredential().getId())) {
            throw new AuthenticationException("Invalid credentials.");
        }
        String id = signer.getParticipant();
        authentication.removeCredentials(id, "UN/PW");
        authentication.addCredential(id, credential);
        authentication.tokenTasks.values().remove(task);
        managedStatus.put(id, "UPGRADED");
        if (enrollmentData != null) {
            enrolments.put(UUID.randomUUID().toString(), new Object[] {id, enrollmentData});
        }
        return prepared(account(id));
    }

    public ManagedAccountWorkflowStatus getManagedAccountWorkflowStatus(String managedAccountId) {
        ManagedAccountWorkflowStatus status = new ManagedAccountWorkflowStatus();
        status.setStatus(managedStatus.getOrDefault(managedAccountId, "NONE"));
        return status;
    }

    /** The custodian gives its client a new root key and custodian key. */
    public AccountResetResult resetCustodianClient(String custodianClientId, Participant participant,
            Credential credential, byte[] classificationRight, byte[] classificationRightSignature,
            CustodianMappingEncrypted custodianMapping) {
        CustodianMappingServiceStandIn mappings = server.standIn(CustodianMappingServiceStandIn.class);
        if (!caller().equals(mappings.custodianOf(custodianClientId, credential.getClaimType()))) {
            throw new NotAuthorizedException("not the custodian of " + custodianClientId);
        }
        AccountResetResult result = rekey(account(custodianClientId), participant, credential, classificationRight,
                classificationRightSignature);
        mappings.put(caller(), custodianClientId, credential.getClaimType(), custodianMapping);
        return result;
    }

    public void requestAccountReset(String username, String institutionUid, PatientTask task) {
        openTask(username, task.name());
    }

    public void requestAccountResetPro(String username, String institutionUid, PatientTask task, Person person) {
        openTask(username, task.name());
    }

    public void requestPasswordUnlockCode(String username, String workflowId) {
        openTask(username, PatientTask.PASSWORD_UNLOCK.name());
    }

    /** Mails a task token for the user's password credential (nothing happens for an unknown user name). */
    private void openTask(String username, String type) {
        AuthenticationServiceStandIn authentication = server.standIn(AuthenticationServiceStandIn.class);
        Credential c = authentication.credential(username, "UN/PW");
        if (c != null) {
            sent.add(new String[] {username, authentication.openTokenTask(type, c)});
        }
    }

    public boolean verifySecurityAnswer(String tokenTaskId, byte[] securityHash) {
        AuthenticationServiceStandIn authentication = server.standIn(AuthenticationServiceStandIn.class);
        AuthenticationServiceStandIn.SecurityAnswer stored = authentication.securityAnswer(
                authentication.tokenTask(tokenTaskId).getCredential().getParticipant());
        return stored != null && Arrays.equals(stored.hash(), securityHash);
    }

    /**
     * Resets the account of an account-reset task: new root key, the new password credential under the old user
     * name, the own classification right; answers a login with the new credential. An account with a security
     * question needs its answer.
     */
    public AccountResetResult resetAccount(String tokenId, byte[] securityHash, Participant participant,
            Credential credential, byte[] classificationRight, byte[] classificationRightSignature)
            throws AuthenticationException {
        AuthenticationServiceStandIn authentication = server.standIn(AuthenticationServiceStandIn.class);
        TokenTask task = authentication.tokenTask(tokenId);
        if (!task.getType().startsWith("ACCOUNT_RESET")) {
            throw new BadArgumentException("not an account reset task");
        }
        Account account = account(task.getCredential().getParticipant());
        AuthenticationServiceStandIn.SecurityAnswer stored = authentication.securityAnswer(account.participant.getId());
        if (stored != null && !Arrays.equals(stored.hash(), securityHash)) {
            throw new AuthenticationException("wrong security answer");
        }
        credential.setClaim(task.getCredential().getClaim());
        credential.setClaimType("UN/PW");
        AccountResetResult result = rekey(account, participant, credential, classificationRight,
                classificationRightSignature);
        authentication.tokenTasks.values().remove(task);
        result.setUsername(credential.getClaim());
        result.setLoginResult(authentication.loginResult(credential, credential.getClaim(), "UN/PW"));
        return result;
    }

    /** New root key and sole credential of that account; the rights others held on its old key are to be renewed. */
    private AccountResetResult rekey(Account account, Participant participant, Credential credential,
            byte[] classificationRight, byte[] classificationRightSignature) {
        String id = account.participant.getId();
        account.participant.setPublicKey(participant.getPublicKey());
        account.participant.setPublicKeyFormat(participant.getPublicKeyFormat());
        account.participant.setPublicKeyParameters(participant.getPublicKeyParameters());
        AuthenticationServiceStandIn authentication = server.standIn(AuthenticationServiceStandIn.class);
        authentication.removeCredentials(id, null);
        authentication.addCredential(id, credential);
        RightsServiceStandIn rights = server.standIn(RightsServiceStandIn.class);
        Collection<String> others = rights.removeClassificationRights(id).stream()
                .map(ClassificationRight::getRecipient).filter(r -> !r.equals(id)).distinct().toList();
        rights.addClassificationRights(List.of(selfRight(id, classificationRight, classificationRightSignature)));
        AccountResetResult result = new AccountResetResult();
        result.setResetAt(DateTime.now());
        result.setNeedsClassificationRight(others.isEmpty() ? null : others);
        return result;
    }

    private static ClassificationRight selfRight(String id, byte[] data, byte[] signature) {
        ClassificationRight right = new ClassificationRight();
        right.setOwner(id);
        right.setIssuer(id);
        right.setRecipient(id);
        right.setData(data);
        right.setSignature(signature);
        return right;
    }

    private static PreparedPatientDataEncrypted prepared(Account account) {
        PreparedPatientDataEncrypted data = new PreparedPatientDataEncrypted();
        data.setCgmUid(account.participant.getId());
        data.setCgmNumber(account.number);
        data.setPatient(account.personalData);
        return data;
    }

    // Enrolment: kept as sent.

    public void confirmPatientEnrollment(PatientEnrollmentConfirmation confirmation) {
        enrolments.put(UUID.randomUUID().toString(), new Object[] {caller(), confirmation});
    }

    public void confirmPatientEnrollmentConfirmation(String patientUid, List<EnrollmentConfirmation> confirmations) {
        caller();
        enrolments.put(UUID.randomUUID().toString(), new Object[] {patientUid, confirmations});
    }

    /** Keeps the enrolment; the caller's contract then books the service enrolled in and its features. */
    public void enrollPatient(EnrollPatient enrollPatient, String token) {
        enrolments.put(UUID.randomUUID().toString(), new Object[] {caller(), enrollPatient});
        if (enrollPatient.getServiceIdentifier() != null) {
            Account account = current();
            synchronized (account.features) {
                account.features.computeIfAbsent(enrollPatient.getServiceIdentifier(), k -> new java.util.HashSet<>())
                        .addAll(enrollPatient.getFeatures() == null ? List.of() : enrollPatient.getFeatures());
            }
        }
    }

    public void prepareEnrollment(String patientId, String lifeKey, EnrollPatient enrollPatient) {
        caller();
        prepared.put(lifeKey, new Object[] {patientId, enrollPatient});
    }

    public Collection<EnrollPatient> findPreparedEnrollments(String cgmUid) {
        caller();
        return prepared.values().stream().filter(p -> p[0].equals(cgmUid)).map(p -> (EnrollPatient) p[1]).toList();
    }

    /** Turns the prepared enrolment of that key into an enrolment. */
    public void executeEnrollment(String lifeKey) {
        caller();
        Object[] p = prepared.remove(lifeKey);
        if (p == null) {
            throw new ElementNotFoundException("no prepared enrolment " + lifeKey);
        }
        enrolments.put(lifeKey, p);
    }

    public void enrollInstitution(String institutionId, EnrollInstitution enrollInstitution) {
        caller();
        enrolments.put(UUID.randomUUID().toString(), new Object[] {institutionId, enrollInstitution});
    }

    /** No contract type suites are set up on the stand-in. */
    public List<ContractTypeSuite> findContractTypeSuitesForEnrollment(String participantUid,
            ParticipantType participantType, String serviceIdentifier, String countryIdentifier,
            String clientIdentifier, String ownerIdentifier, String identifierOfBaseCMT) {
        return List.of();
    }

    /** ACTIVE for an account that is enrolled, INITIATED for one that is not yet, INACTIVE for no account. */
    public ActivationState getActivationStateOfParticipant(String participantUid, ParticipantType type) {
        if (account(participantUid) == null) {
            return ActivationState.INACTIVE;
        }
        return enrolments.values().stream().anyMatch(e -> e[0].equals(participantUid)) ? ActivationState.ACTIVE
                : ActivationState.INITIATED;
    }

    public void requestWriteAccess(String patientUid) {
        sent.add(new String[] {patientUid, "write access requested by " + caller()});
    }

    // Organisation by token, invitations and notices: the stand-in keeps what it would send.

    /** Temporary data an organisation left behind a token (its invitations). */
    public final Map<String, Organization> tempOrganizations = new ConcurrentHashMap<>();

    public Organization findOrganizationByToken(String token) {
        Organization o = tempOrganizations.get(token);
        if (o == null) {
            throw new ElementNotFoundException("no organisation for this token");
        }
        return o;
    }

    public void deleteTempDataByToken(String token) {
        tempOrganizations.remove(token);
    }

    public void invitePhysician(String email, String practiceId, Physician physician, String note) {
        sent.add(new String[] {email, "invitation from " + caller() + (note == null ? "" : ": " + note)});
    }

    public void sendDirectPaymentRejectedMails(Collection<String> recipientIds) {
        String me = caller();
        recipientIds.forEach(r -> sent.add(new String[] {r, "direct payment rejected by " + me}));
    }

    public void sendInvitationToFinishStartedRegistration(NotificationChannel channel, String destination,
            String contextId, String externalToken, String cgmId, Map<String, String> metadata) {
        sent.add(new String[] {destination, "finish registration " + contextId});
    }

    public void sendInvitationWithRegistrationData(NotificationChannel channel, String destination, String contextId,
            Person person, String externalToken, Map<String, String> metadata) {
        sent.add(new String[] {destination, "registration " + contextId});
    }

    public void sendInvitationWithCgmIdByEmail(String contextId, String cgmId, String externalToken,
            Map<String, String> metadata) {
        sent.add(new String[] {cgmId, "invitation " + contextId});
    }

    public void sendInvitationWithCgmIdBySms(String destination, String contextId, String cgmId,
            String externalToken, Map<String, String> metadata) {
        sent.add(new String[] {destination, "invitation " + contextId});
    }

    /** An institution's invitation: the token leads the invited patient to the institution. */
    public Invitation createInvitation(String contextId, Patient patientData, String externalToken) {
        Account institution = current();
        if (institution.organization != null) {
            tempOrganizations.put(externalToken, institution.organization);
        }
        sent.add(new String[] {contextId, "invitation for " + patientData.getCgmId()});
        return new Invitation();
    }

    public void sendDataExportToolLink() {
        sent.add(new String[] {caller(), "data export tool link"});
    }

    public DocCheckTokenResult requestDocCheckToken() {
        caller();
        return new DocCheckTokenResult();
    }

    public Patient getPatient(String patientUid) {
        return server.standIn(ParticipantLookupServiceStandIn.class).getPatient(patientUid);
    }

    public String getCgmIdByCgmNumber(String cgmNumber) {
        Account account = accountByNumber(cgmNumber);
        if (account == null) {
            throw new ElementNotFoundException("no participant " + cgmNumber);
        }
        return account.participant.getId();
    }

    // Pro users: password reset by mail, activation of an institution's pro users with its SuperPin.

    /** Password-change tokens mailed to pro users: token -> pro user id. */
    private final Map<String, String> proUserTokens = new ConcurrentHashMap<>();

    public void requestPasswordChangeProUser(String username) {
        server.standIn(ProUserServiceStandIn.class).all().stream().filter(p -> username.equals(p.getUserName()))
                .findFirst().ifPresent(p -> {
                    String token = UUID.randomUUID().toString();
                    proUserTokens.put(token, p.getId());
                    sent.add(new String[] {username, token});
                });
    }

    /** New key data for the pro user of the token; its institution keys can't be read with it and wait for a reset. */
    public ProUser resetPasswordProUser(ProUser proUser, String token) {
        String id = proUserTokens.remove(token);
        if (id == null) {
            throw new BadArgumentException("unknown token");
        }
        ProUserServiceStandIn proUsers = server.standIn(ProUserServiceStandIn.class);
        ProUser stored = proUsers.proUser(id);
        proUsers.keepKeyData(stored, proUser);
        for (ProUserInstitutionData d : stored.getProUserInstitutionData()) {
            if (d.getRemoteSoftwareKey() != null) {
                d.setRemoteSoftwareKey(null);
                d.setStatus(ProUserInstitutionStatus.PASSWORD_RESET);
            }
        }
        return stored;
    }

    /**
     * With a token signed by the institution (its SuperPin): the new remote software key credential replaces the
     * institution's, and each institution data given gets its copy of the new key and is active. Answers the pro user
     * of the last data with that data alone.
     */
    public ProUser activateProUserWithAuthToken(Credential credential, Collection<ProUserInstitutionData> datas,
            AuthToken authToken) {
        AuthenticationServiceStandIn authentication = server.standIn(AuthenticationServiceStandIn.class);
        String institution = authentication.authorized(authToken).getParticipant();
        ProUserServiceStandIn proUsers = server.standIn(ProUserServiceStandIn.class);
        ProUserInstitutionData last = null;
        for (ProUserInstitutionData d : datas) {
            last = proUsers.all().stream().flatMap(p -> p.getProUserInstitutionData().stream())
                    .filter(k -> k.getId().equals(d.getId()) && institution.equals(k.getInstitutionId())).findFirst()
                    .orElseThrow(() -> new ElementNotFoundException("no institution data " + d.getId()));
            last.setRemoteSoftwareKey(d.getRemoteSoftwareKey());
            last.setRemoteSoftwareKeyFormat(d.getRemoteSoftwareKeyFormat());
            last.setStatus(ProUserInstitutionStatus.ACTIVE);
        }
        authentication.removeCredentials(institution, credential.getClaimType());
        authentication.addCredential(institution, credential);
        ProUser holder = proUsers.holder(last);
        ProUser result = new ProUser();
        result.setId(holder.getId());
        result.setUserName(holder.getUserName());
        result.setProUserInstitutionData(new ArrayList<>(List.of(last)));
        return result;
    }

    private String caller() {
        return current().participant.getId();
    }

    private static RegistrationResult result(Account account) {
        RegistrationResult result = new RegistrationResult();
        result.setCgmId(account.participant.getId());
        result.setCgmNumber(account.number);
        return result;
    }
}
