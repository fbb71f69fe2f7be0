/*
 * Client-side registration for institutions, patients, health-care professionals and pro users,
 * which talks to the remote account, pro-user and role services. Institution, patient and HCP
 * registrations share one pattern: generate a fresh EC root key pair locally, build a participant
 * from it, derive one or more credentials from the root private key, and send only the public
 * halves to the account service. Pro-user flows first call updateProUserPublicKeyData to put
 * password-derived key data on the ProUser, then ECIES-encrypt key material for that user's public
 * key; this call must come before any read of proUser.getPublicKey(). Many methods read the
 * shell's current login state (participant id, credential key, private RC), so they depend on an
 * existing login.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.authentication.AuthKey;
import com.jalmenex.life.authentication.CredentialUtil;
import com.jalmenex.life.authentication.PrivateCredential;
import com.jalmenex.life.clearinghouse.dto.ClearingHouse;
import com.jalmenex.life.client.data.account.ContextState;
import com.jalmenex.life.client.data.account.PreparedHcpData;
import com.jalmenex.life.client.data.account.PreparedPatientData;
import com.jalmenex.life.client.util.EncodingTools;
import com.jalmenex.life.client.util.UUIDTools;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.common.exceptions.NotLoggedInException;
import com.jalmenex.life.contract.dto.Client;
import com.jalmenex.life.contract.dto.EnrollInstitution;
import com.jalmenex.life.contract.dto.RegisterPatient;
import com.jalmenex.life.insurance.dto.Insurance;
import com.jalmenex.life.pharmacy.dto.Pharmacy;
import com.jalmenex.life.pki.dto.Credential;
import com.jalmenex.life.pki.dto.Participant;
import com.jalmenex.life.practice.dto.Practice;
import com.jalmenex.life.registration.PrivateCredentialBuilder;
import com.jalmenex.life.security.api.ProUserRoleService;
import com.jalmenex.life.security.api.ProUserService;
import com.jalmenex.life.security.dto.ProUser;
import com.jalmenex.life.security.dto.ProUserInstitutionData;
import com.jalmenex.life.security.dto.ProUserInstitutionStatus;
import com.jalmenex.life.security.dto.ProUserRole;
import com.jalmenex.life.security.dto.ProUserType;
import com.jalmenex.life.security.dto.RegisterHcp;
import com.jalmenex.life.security.dto.RegisterInstitution;
import com.jalmenex.life.security.dto.RegistrationResult;
import com.jalmenex.life.security.exceptions.AuthenticationException;
import com.jalmenex.life.security.exceptions.ClaimExistsException;
import com.jalmenex.life.shared.cdm.GenericOrganization;
import com.jalmenex.life.shared.cdm.Hcp;
import com.jalmenex.life.shared.cdm.Person;
import com.compugroup.vitax.crypto.CryptoEngine;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.jalmenex.life.core.validation.LifePreconditions.checkLoggedIn;
import static com.jalmenex.life.core.validation.LifePreconditions.checkNotNull;
import static com.jalmenex.life.core.validation.LifePreconditions.checkNotNullOrEmpty;
import static com.jalmenex.life.core.validation.LifePreconditions.checkTrue;

public class RegistrationServiceImpl implements RegistrationService {

    /**
     * Named EC domain parameters used for every key pair, parameter spec and credential in this
     * class; the same string is also passed to CredentialUtil with the keys, so the curve
     * generated and the name sent always match.
     */
    private static final String domainParameters = "brainpoolP256r1";

    private final Shell shell;
    private final com.jalmenex.life.security.api.AccountService accountService;
    private final ProUserService proUserService;
    private final ProUserRoleService proUserRoleService;
    /**
     * One software crypto engine serves all methods; every key generation, ECIES encryption, HMAC,
     * random draw and signature here goes through it.
     */
    private final CryptoEngine crypt = CryptoEngine.getSoftwareCrypt();


    /**
     * Statuses from which activateProUserForInstitution accepts an existing institution entry; any
     * other status makes it throw BadArgumentException. The set is wrapped as unmodifiable, so it
     * cannot be changed at runtime.
     */
    private static final Set<ProUserInstitutionStatus> activatableProUserStates =
        Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            ProUserInstitutionStatus.DEACTIVATED,
            ProUserInstitutionStatus.PASSWORD_RESET,
            ProUserInstitutionStatus.PENDING,
            ProUserInstitutionStatus.SECOND_FACTOR_RESET
        )));

    /**
     * Collaborators are only stored here; the shell's login state is read on each call, so results
     * follow whoever is logged in at call time, not at construction.
     */
    public RegistrationServiceImpl(Shell shell, com.jalmenex.life.security.api.AccountService accountService,
            ProUserService proUserService, ProUserRoleService proUserRoleService) {
        this.shell = shell;
        this.accountService = accountService;
        this.proUserService = proUserService;
        this.proUserRoleService = proUserRoleService;
    }

    @Override
    public PrivateCredential registerInstitution(
        @Nonnull GenericOrganization organization,
        @Nonnull RegisterInstitution registrationData
    ) {
        // Passing null skips the super-PIN branch, so exactly one credential, the software key, is
        // registered.
        return registerInstitution(organization, registrationData, null);
    }

    /**
     * Generates a root key pair and a separate software key pair and certifies the software key
     * with the root private key; a super-PIN credential derived from the same root key is added
     * when a PIN is given. Only public credentials go to the account service, and the private
     * credential is returned after the server result is applied. Example: with a super PIN the
     * list sent holds two entries, SoftwareKey first and SuperPin second; with null it holds one.
     */
    @Override
    public PrivateCredential registerInstitution(
        @Nonnull GenericOrganization organization,
        @Nonnull RegisterInstitution registrationData,
        @Nullable String superPin
    ) {
        try {
            // Kept in a local because the super-PIN derivation below needs the same spec; the
            // software key builds its own spec from the same curve name.
            ECParameterSpec ecParameters =
                crypt.createECParameters(domainParameters);
            // Generate a root key and create a participant as placeholder
            KeyPair rootKey = crypt.generateECKeyPair(ecParameters);
            Participant participant = CredentialUtil.createParticipant(rootKey,
                domainParameters);

            // Generate the software key as main means of login.
            KeyPair softwareKey =
                crypt.generateECKeyPair(
                    crypt.createECParameters(domainParameters));

            List<Credential> credentials = new ArrayList<>();

            // Create the credential for the software key.
            PrivateCredential credential =
                CredentialUtil.createCredentialForSoftwareKey(
                    (ECPrivateKey)rootKey.getPrivate(), softwareKey,
                    domainParameters, "SoftwareKey");

            // Only the public half is sent to the server; the private key stays inside the
            // returned credential.
            credentials.add(credential.getPublicCredential());

            // Optionally create super PIN credential as well
            if (superPin != null) {
                PrivateCredential superPinCredential =
                    CredentialUtil.deriveCredential(
                        (ECPrivateKey)rootKey.getPrivate(), superPin,
                        ecParameters, domainParameters);
                // The claim type is set after derivation so the server can tell this credential
                // apart from the SoftwareKey one.
                superPinCredential.getPublicCredential().setClaimType("SuperPin");
                credentials.add(superPinCredential.getPublicCredential());
            }

            RegistrationResult result = accountService.registerInstitution(organization,
                participant, registrationData, credentials);
            // Hands the server result and the credential to PrivateCredentialBuilder before
            // returning, so whatever that builder takes from the result is present in the
            // credential the caller gets.
            PrivateCredentialBuilder.extractRegistrationResult(credential, result);
            return credential;
        } catch (GeneralSecurityException exn) {
            // This should never happen because we created all keys ourselves.
            throw new BadStateException(
                "This should never happen because we created all keys ourselves"
            );
        }
    }


    /**
     * Same root-key and software-key steps as registerInstitution but with no super-PIN option;
     * the single public credential goes to registerPracticeExtended.
     */
    @Override
    public PrivateCredential registerPractice(
        @Nonnull Practice practice, @Nonnull RegisterInstitution registrationData
    ) {
        try {
            // Generate a root key and create a participant as placeholder
            KeyPair rootKey =
                crypt.generateECKeyPair(
                    crypt.createECParameters(domainParameters)
                );
            Participant participant = CredentialUtil.createParticipant(rootKey,
                domainParameters);

            // Generate the software key as main means of login.
            KeyPair softwareKey = crypt.generateECKeyPair(
                crypt.createECParameters(domainParameters)
            );

            // Create the credential for the software key.
            PrivateCredential credential =
                CredentialUtil.createCredentialForSoftwareKey(
                    (ECPrivateKey)rootKey.getPrivate(), softwareKey,
                    domainParameters, "SoftwareKey"
                );

            RegistrationResult result = accountService.registerPracticeExtended(practice,
                participant, registrationData, credential.getPublicCredential());
            PrivateCredentialBuilder.extractRegistrationResult(credential, result);
            return credential;
        } catch (GeneralSecurityException exn) {
            // This should never happen because we created all keys ourselves.
            throw new BadStateException(
                "This should never happen because we created all keys ourselves"
            );
        }
    }

    /**
     * Same flow as registerPractice, sent through registerPharmacyExtended.
     */
    @Override
    public PrivateCredential registerPharmacy(
        @Nonnull Pharmacy pharmacy, @Nonnull RegisterInstitution registrationData
    ) {
        try {
            // Generate a root key and create a participant as placeholder
            KeyPair rootKey =
                crypt.generateECKeyPair(
                    crypt.createECParameters(domainParameters)
                );
            Participant participant = CredentialUtil.createParticipant(rootKey,
                domainParameters);

            // Generate the software key as main means of login.
            KeyPair softwareKey = crypt.generateECKeyPair(
                crypt.createECParameters(domainParameters)
            );

            // Create the credential for the software key.
            PrivateCredential credential =
                CredentialUtil.createCredentialForSoftwareKey(
                    (ECPrivateKey)rootKey.getPrivate(), softwareKey,
                    domainParameters, "SoftwareKey"
                );

            RegistrationResult result = accountService.registerPharmacyExtended(pharmacy,
                participant, registrationData, credential.getPublicCredential());
            PrivateCredentialBuilder.extractRegistrationResult(credential, result);
            return credential;
        } catch (GeneralSecurityException exn) {
            // This should never happen because we created all keys ourselves.
            throw new BadStateException(
                "This should never happen because we created all keys ourselves"
            );
        }
    }


    /**
     * Same flow as registerPractice, sent through registerInsuranceExtended.
     */
    @Override
    public PrivateCredential registerInsurance(
        @Nonnull Insurance insurance, @Nonnull RegisterInstitution registrationData
    ) {
        try {
            // Generate a root key and create a participant as placeholder
            KeyPair rootKey =
                crypt.generateECKeyPair(
                    crypt.createECParameters(domainParameters)
                );
            Participant participant = CredentialUtil.createParticipant(rootKey,
                domainParameters);

            // Generate the software key as main means of login.
            KeyPair softwareKey = crypt.generateECKeyPair(
                crypt.createECParameters(domainParameters)
            );

            // Create the credential for the software key.
            PrivateCredential credential =
                CredentialUtil.createCredentialForSoftwareKey(
                    (ECPrivateKey)rootKey.getPrivate(), softwareKey,
                    domainParameters, "SoftwareKey"
                );

            RegistrationResult result = accountService.registerInsuranceExtended(insurance,
                participant, registrationData, credential.getPublicCredential());
            PrivateCredentialBuilder.extractRegistrationResult(credential, result);
            return credential;
        } catch (GeneralSecurityException exn) {
            // This should never happen because we created all keys ourselves.
            throw new BadStateException(
                "This should never happen because we created all keys ourselves"
            );
        }
    }


    /**
     * Same key steps as registerPractice, but the service returns only a participant id string
     * rather than a RegistrationResult, so the credential is filled in directly.
     */
    @Override
    public PrivateCredential registerClearingHouse(
        @Nonnull ClearingHouse clearingHouse, @Nonnull RegisterInstitution registrationData
    ) {
        try {
            // Generate a root key and create a participant as placeholder
            KeyPair rootKey =
                crypt.generateECKeyPair(
                    crypt.createECParameters(domainParameters)
                );
            Participant participant = CredentialUtil.createParticipant(rootKey,
                domainParameters);

            // Generate the software key as main means of login.
            KeyPair softwareKey = crypt.generateECKeyPair(
                crypt.createECParameters(domainParameters)
            );

            // Create the credential for the software key.
            PrivateCredential credential =
                CredentialUtil.createCredentialForSoftwareKey(
                    (ECPrivateKey)rootKey.getPrivate(), softwareKey,
                    domainParameters, "SoftwareKey"
                );
            String participantId = accountService.registerClearingHouse(
                clearingHouse, participant, registrationData,
                credential.getPublicCredential()
            );
            // Participant and claim both receive the same server-assigned id, since
            // PrivateCredentialBuilder is not used here to fill them.
            credential.getPublicCredential().setParticipant(participantId);
            credential.getPublicCredential().setClaim(participantId);
            return credential;
        } catch (GeneralSecurityException exn) {
            // This should never happen because we created all keys ourselves.
            throw new BadStateException(
                "This should never happen because we created all keys ourselves"
            );
        }
    }

    /**
     * Pure pass-through; the activation code is checked by the account service.
     */
    @Override
    public void activateInstitution(
        @Nonnull String institutionId, @Nonnull String activationCode
    ) {
        accountService.activateInstitution(institutionId, activationCode);
    }

    /**
     * Registers a practice together with a pro user in one server call. The user is either a new
     * ProUser given with a password, or the already logged-in pro user when proUser is null. The
     * practice gets a fresh root key and a remote software key; a second credential built from the
     * pro user's public key and that same key pair is sent along, so the user's key data must
     * exist before it is built.
     */
    @Override
    public PrivateCredential registerProUserWithPractice(
        @Nonnull Practice practice,
        @Nonnull RegisterInstitution registrationDataInstitution,
        @Nullable ProUser proUser,
        @Nullable String password,
        @Nullable ContextState contextState,
        @Nullable String matchedPracticeId,
        @Nullable String verifiedDocCheckToken,
        @Nullable GenericOrganization billingInformation
    ) {
        try {
            // A non-null proUser means a new user to be created; null means the caller must
            // already be logged in as a pro user.
            boolean newProUser = proUser != null;
            if(newProUser) {
                checkNotNullOrEmpty(password,
                    "If a new ProUser is given you need to provide also a new password."
                );
                // Fills the new user's public key fields from the password in place; the
                // createRSKCredential call below reads them.
                updateProUserPublicKeyData(proUser, password);
            }  else {
                // Fails when there is no pro-user id in the login state, so the null-proUser path
                // works only after a pro-user login.
                checkNotNullOrEmpty(
                    shell.getLoginState().getProUserId(),
                    "When not already logged in as a proUser, you must provide a new proUser and a new password."
                );
                // Called with a null id and false; the object returned supplies the public key
                // used for the remote software key credential below.
                proUser = proUserService.getProUserById(null, false);
            }

            // Generate a root key and create a participant as placeholder
            KeyPair rootKey =
                crypt.generateECKeyPair(
                    crypt.createECParameters(domainParameters)
                );

            Participant participant = CredentialUtil.createParticipant(rootKey,
                domainParameters);

            // Generate the remote software key as main means of login.
            KeyPair remoteSoftwareKey =
                crypt.generateECKeyPair(
                    crypt.createECParameters(domainParameters)
                );

            // Create the credential for the remote software key.
            PrivateCredential credential =
                CredentialUtil.createCredentialForSoftwareKey(
                    (ECPrivateKey)rootKey.getPrivate(), remoteSoftwareKey,
                    domainParameters, "RemoteSoftwareKey"
                );

            // Uses the pro user's public key and format plus the remote software key pair, so it
            // gives a different credential for each pro user even though the key pair is the same.
            Credential credentialRSK = shell.getRawLoginService()
                .createRSKCredential(
                    proUser.getPublicKey(), proUser.getPublicKeyFormat(), remoteSoftwareKey
                );

            // An existing user loaded above is used only for its key data and is not sent; only a
            // new user goes to the server. A null contextState becomes a null state value.
            String practiceId = accountService.registerProUserWithPractice(
                practice,
                participant,
                registrationDataInstitution,
                newProUser ? proUser : null,
                credential.getPublicCredential(),
                credentialRSK,
                contextState == null ? null : contextState.getState(),
                matchedPracticeId,
                verifiedDocCheckToken,
                billingInformation
            );

            // As with the clearing house, the returned id becomes both participant and claim of
            // the credential.
            credential.getPublicCredential().setParticipant(practiceId);
            credential.getPublicCredential().setClaim(practiceId);

            return credential;

        } catch (GeneralSecurityException exn) {
            // This should never happen because we created all keys ourselves.
            throw new BadStateException(
                "This should never happen because we created all keys ourselves"
            );
        }
    }

    /**
     * Derives a password credential and copies its public key material onto the ProUser, which is
     * changed in place and not sent anywhere by this method. The root key argument is null here,
     * unlike the institution and patient flows, which pass their root private key.
     */
    @Override
    public void updateProUserPublicKeyData(
        @Nonnull ProUser proUser, @Nonnull String password
    ) {
        PrivateCredential proUserCredential;
        try {
            proUserCredential =
                CredentialUtil.deriveCredential(null,
                    password, crypt.createECParameters(domainParameters),
                    domainParameters
                );
        } catch (GeneralSecurityException e) {
            // A crypto failure is turned into the unchecked BadStateException, and the ProUser
            // keeps whatever key fields it had before.
            throw new BadStateException("Could not generate key data for proUser");

        }
        // All eight fields come from the same derived credential; setting only some would mix
        // values from different derivations on one user.
        proUser.setKeyDerivationSecret(proUserCredential.getPublicCredential().getKeyDerivationSecret());
        proUser.setKeyDerivationSecretFormat(proUserCredential.getPublicCredential().getKeyDerivationSecretFormat());
        proUser.setPublicKey(proUserCredential.getPublicCredential().getPublicKey());
        proUser.setPublicKeyFormat(proUserCredential.getPublicCredential().getPublicKeyFormat());
        proUser.setSalt(proUserCredential.getPublicCredential().getSalt());
        proUser.setIterations(proUserCredential.getPublicCredential().getIterations());
        proUser.setAuthenticationKey(proUserCredential.getPublicCredential().getAuthenticationKey());
        proUser.setKeyDerivation(proUserCredential.getPublicCredential().getKeyDerivation());
    }

    /**
     * Applies the same checks as registerProUserWithPractice: a given user needs a non-empty
     * password and gets key data derived, while a null user requires a pro-user login and is
     * passed on to the service as null.
     */
    @Override
    public ProUser requestProUserForInstitution(
        @Nullable ProUser proUser,
        @Nullable String password,
        @Nonnull String institutionId,
        @Nullable ContextState contextState,
        @Nullable String verifiedDocCheckToken,
        @Nullable Boolean skipMailNotification,
        @Nullable GenericOrganization billingInformation
    ) {

        if (proUser != null) {
            checkNotNullOrEmpty(password,
                "If a new ProUser is given you need to provide also a new password."
            );
            updateProUserPublicKeyData(proUser, password);
        } else {
            checkNotNullOrEmpty(
                this.shell.getLoginState().getProUserId(),
                "When not already logged in as a proUser, you must provide a new proUser and a new password."
            );
        }

        return this.accountService.requestProUserForInstitution(
            proUser,
            institutionId,
            contextState == null ? null : contextState.getState(),
            verifiedDocCheckToken,
            skipMailNotification,
            billingInformation
        );
    }


    @Override
    public ProUser registerProUser(@Nonnull ProUser proUser, @Nonnull String password) {
        // Any other account type, including a null one, is rejected before key data is derived.
        if (proUser.getAccountType() != ProUserType.CALL_CENTER) {
            throw new BadStateException(
                "Only for ProUserType.CALL_CENTER."
            );
        }
        updateProUserPublicKeyData(proUser, password);
        // The second argument is null here, whereas the AIS flow passes a remote software key
        // public credential.
        return this.proUserService.createProUser(proUser, null);
    }

    /**
     * Builds or picks one institution entry for the user, applies roles and the encrypted
     * credential key, then either invites or activates. A call-center user with no entries gets a
     * new entry for the logged-in participant; otherwise the first entry must be in an activatable
     * status.
     */
    @Override
    public ProUser activateProUserForInstitution(@Nullable Set<ProUserRole> roles, @Nonnull String proUserId) {

        ProUser proUser = this.proUserService.getProUserById(proUserId, null);
        ProUserInstitutionData data;
        if (proUser.getAccountType() == ProUserType.CALL_CENTER
            && proUser.getProUserInstitutionData().isEmpty()) {
            data = new ProUserInstitutionData();
            // The institution is taken from the current login, so the caller must be logged in as
            // that institution.
            data.setInstitutionId(shell.getLoginState().getParticipantId());
        } else {
            // Only the first entry the collection yields is checked. For a user with no entries
            // who is not a call-center user, iterator().next() throws NoSuchElementException.
            data = proUser.getProUserInstitutionData().iterator().next();
            if (!activatableProUserStates.contains(data.getStatus())) {
                throw new BadArgumentException("No activatable InstitutionData found.");
            }
        }
        // Roles are set before the key so both reach the service in one object; setRoles ignores
        // roles for some statuses, see below.
        setRoles(data, roles);
        setRemoteSoftwareKey(data, proUser);
        // A freshly built entry has no id and goes to the invite call; an entry loaded from the
        // server has one and is activated instead.
        if (data.getId() == null) {
            return this.accountService.inviteProUserForInstitution(proUserId, data);
        } else {
            return this.accountService.activateProUserInstitutionData(data);
        }
    }

    /**
     * Adds an existing pro user to an institution on the strength of the institution's super PIN.
     * The signed auth token from the login service goes with the request. The new entry has no
     * status, so setRoles applies any non-empty role set.
     */
    @Override
    public ProUser addProUserForInstitution(
        @Nullable Set<ProUserRole> roles,
        @Nonnull String proUserId, @Nonnull String institutionId, @Nonnull String superPIN
    ) throws AuthenticationException {
        // Get the authKey
        AuthKey authKey =  shell.getLoginService().getAndSignAuthToken(institutionId,"SuperPin", superPIN);
        ProUser proUser = this.proUserService.getProUserById(proUserId, null);
        ProUserInstitutionData data = new ProUserInstitutionData();
        data.setInstitutionId(institutionId);
        setRoles(data, roles);
        setRemoteSoftwareKey(data, proUser);

        return this.accountService.addProUserForInstitution(authKey.getToken(), proUserId, data);
    }

    @Override
    public ProUser rejectProUserForInstitution(@Nonnull String proUserId, @Nonnull String institutionId) {
        // Only an entry in PENDING status for this exact user and institution is looked up;
        // entries in any other status are not found.
        ProUserInstitutionData data = this.proUserService.findInstitutionDataByProUserInstitution(
            institutionId, proUserId, ProUserInstitutionStatus.PENDING
        );
        if (data == null){
            throw new BadArgumentException("No PENDING InstitutionData found.");
        }
        return this.accountService.rejectProUserInstitutionData(data);
    }

    public void confirmProUserEmail(@Nonnull String token) {
        this.accountService.confirmProUserEmail(token);
    }

    /**
     * The page may be null; it is forwarded unchanged and paging is left to the account service.
     */
    public Collection<ProUser> findProUserRequestsForInstitution(@Nonnull String institutionId, @Nullable ListPage page) {
        return this.accountService.findProUserRequestsForInstitution(institutionId, page);
    }
    
    @Override
    public void resendProUserEmailConfirmation() {
        this.accountService.resendProUserEmailConfirmation();
    }

    /**
     * Creates an assistant or HCP pro user for the logged-in institution. It derives the user's
     * key data from the password and ECIES-encrypts the current login's credential key for the new
     * public key, so the user can recover that key with the password-derived private key. The user
     * gets exactly one institution entry.
     */
    public ProUser registerProUserForInstitution(
        @Nonnull ProUser proUser, @Nonnull String password, @Nullable Collection<ProUserRole> initialRoles
    ) {
        checkNotNull(proUser, "ProUser must not be null.");
        checkNotNullOrEmpty(password, "Password must not be empty/null.");
        checkTrue(proUser.getAccountType() == ProUserType.ASSISTANT || proUser.getAccountType() == ProUserType.HCP,
            "Only for ProUserType.ASSISTANT or ProUserType.HCP."
        );
        // Checks are done in this order so that argument errors surface even when nobody is logged
        // in.
        checkLoggedIn(shell.getLoginState(), "ProUser is not loggedIn");

        try {
            // create remoteSoftwareKeyEncrypted
            updateProUserPublicKeyData(proUser, password);
            // Decodes the public key that updateProUserPublicKeyData just set, using the format it
            // set alongside it.
            EncodedKeySpec spec = CryptoEngine.createKeySpec(proUser.getPublicKey(), proUser.getPublicKeyFormat());
            ECPublicKey decodePublicKey = (ECPublicKey) crypt.createPublicKey("EC", spec);
            byte[] remoteSoftwareKey = crypt.eciesEncrypt(decodePublicKey,
                shell.getLoginState().getCredentialKey().getEncoded());

            ProUserInstitutionData proUserInstitutionData = new ProUserInstitutionData();
            proUserInstitutionData.setInstitutionId(shell.getLoginState().getParticipantId());
            proUserInstitutionData.setRemoteSoftwareKey(remoteSoftwareKey);
            // Marks the stored bytes as the raw ECIES output produced above.
            proUserInstitutionData.setRemoteSoftwareKeyFormat("RAW");
            // initialRoles is stored as given, including null; unlike setRoles there is no status
            // or emptiness check here.
            proUserInstitutionData.setRoles(initialRoles);
            proUser.setProUserInstitutionData(Collections.singletonList(proUserInstitutionData));
        } catch (GeneralSecurityException e) {
            throw new BadStateException("Invalid Key data of proUser");
        }
        return this.proUserService.createProUser(proUser, null);
    }

    /**
     * Creates the institution's single AIS pro user. Its password is derived from the
     * institution's private symmetric key, so it can be recomputed instead of stored. A new remote
     * software key is certified with the institution's private RC, and its private key is
     * ECIES-encrypted for the AIS user's public key.
     */
    public ProUser registerAisProUserForInstitution() {

        String participantId = this.shell.getLoginState().getParticipantId();
        // An empty participant id counts as not logged in, the same as null.
        if(participantId == null || participantId.isEmpty()) {
            throw new NotLoggedInException();
        }

        ProUser aisProUser = proUserService.findAisProUserOfInstitution();
        // At most one AIS user per institution; a second call throws instead of creating a
        // duplicate.
        if(aisProUser!=null) {
            throw new BadStateException("The practice already has a AIS ProUser.");
        }

        aisProUser = new ProUser();
        // Example: participant id abc gives user name AIS_abc.
        aisProUser.setUserName("AIS_"+participantId);
        aisProUser.setAccountType(ProUserType.AIS);

        // Derive pw from privateSymRC
        String password = generateAisProUserPassword(participantId, shell.getLoginState().getPrivateSymRC());

        PrivateCredential remoteSoftwareKeyCredential;
        byte[] remoteSoftwareKeyEncrypted;

        try {
            //Create public key properties
            updateProUserPublicKeyData(aisProUser, password);

            //Get the public key
            EncodedKeySpec spec = CryptoEngine.createKeySpec(aisProUser.getPublicKey(), aisProUser.getPublicKeyFormat());
            ECPublicKey decodePublicKey = (ECPublicKey) crypt.createPublicKey("EC", spec);

            // Generate a remoteSoftWareKey pair
            KeyPair remoteSoftwareKeyPair = crypt.generateECKeyPair(
                crypt.createECParameters(domainParameters)
            );

            // Create the credential for the remote software key.
            ECPrivateKey privateRC = shell.getLoginState().getPrivateRC();

            // Certified with the logged-in institution's private RC instead of a fresh root key,
            // so it becomes a credential of the existing institution.
            remoteSoftwareKeyCredential = CredentialUtil.createCredentialForSoftwareKey(
                privateRC, remoteSoftwareKeyPair, domainParameters, "RemoteSoftwareKey"
            );

            // Encrypt the remoteSoftwareKey with the proUser's public key
            remoteSoftwareKeyEncrypted = crypt.eciesEncrypt(decodePublicKey, remoteSoftwareKeyCredential.getPrivateKey().getEncoded());

        } catch (GeneralSecurityException e) {
            throw new BadStateException("Invalid Key data of proUser");
        }

        ProUserInstitutionData proUserInstitutionData = new ProUserInstitutionData();
        proUserInstitutionData.setInstitutionId(shell.getLoginState().getParticipantId());
        proUserInstitutionData.setRemoteSoftwareKey(remoteSoftwareKeyEncrypted);
        proUserInstitutionData.setRemoteSoftwareKeyFormat("RAW");
        // The AIS user always gets exactly one role, the service's default admin role.
        proUserInstitutionData.setRoles(Collections.singleton(proUserRoleService.getDefaultAdminRole()));
        aisProUser.setProUserInstitutionData(Collections.singletonList(proUserInstitutionData));


        proUserService.createProUser(aisProUser, remoteSoftwareKeyCredential.getPublicCredential());

        // Looks the user up again rather than returning the local object, so the caller sees what
        // the service stored; the return value of createProUser is not used.
        return proUserService.findAisProUserOfInstitution();
    }

    /**
     * Derives the user's key data, creates a remote software key certified by the logged-in
     * private RC, and packages it for the user through createRSKCredential. The intermediate
     * private key from that credential becomes the user's single institution entry, and the remote
     * software key public credential goes to the server with the enrollment data.
     */
    @Nonnull
    public ProUser enrollForWebEdition(@Nonnull ProUser proUser, @Nonnull String password, @Nonnull EnrollInstitution enrollmentData){

        // Must run first: createRSKCredential below reads the public key it sets.
        updateProUserPublicKeyData(proUser, password);
        KeyPair rskPair;
        try {
            rskPair = crypt.generateECKeyPair(
                crypt.createECParameters(domainParameters)
            );
        } catch (GeneralSecurityException e) {
            throw new BadStateException("Could not create random remoteSoftwareKey.");
        }
        ECPrivateKey rootKey = shell.getLoginState().getPrivateRC();
        final PrivateCredential rskCredential = CredentialUtil.createCredentialForSoftwareKey(
            rootKey, rskPair, domainParameters, "RemoteSoftwareKey"
        );

        final Credential institutionDataKey = shell.getRawLoginService()
            .createRSKCredential(proUser.getPublicKey(), proUser.getPublicKeyFormat(), rskPair);

        ProUserInstitutionData proUserInstitutionData = new ProUserInstitutionData();
        proUserInstitutionData.setRemoteSoftwareKey(institutionDataKey.getIntermediatePrivateKey());
        proUserInstitutionData.setRemoteSoftwareKeyFormat(institutionDataKey.getIntermediatePrivateKeyFormat());
        proUser.setProUserInstitutionData(Collections.singleton(proUserInstitutionData));

        return this.accountService.enrollForWebEdition(proUser, rskCredential.getPublicCredential(), enrollmentData);
    }

    @Override
    public ProUser deactivateProUser(String proUserId) {
        // The id is forwarded as is; which institution entry is deactivated is decided by the
        // account service.
        return accountService.deactivateProUserInstitutionData(proUserId);
    }

    /**
     * Returns the Base64 form of hmac256 over privateSymRC and the 16 bytes of the institution id
     * parsed as a UUID, so the same inputs always give the same password. If the MAC is 32 bytes,
     * the Base64 text is 44 characters.
     */
    public String generateAisProUserPassword(String institutionId, byte[] privateSymRC) {
        checkNotNullOrEmpty(institutionId, "InstitutionId must not be empty.");

        // Derive pw from privateSymRC
        try {
            // The id must parse as a UUID; its bytes take the place of a salt, so each institution
            // gets a different password from the same key.
            byte[] salt = UUIDTools.toBytes(UUIDTools.fromString(institutionId));
            byte[] passwordBytes = crypt.hmac256(privateSymRC, salt);
            return EncodingTools.encodeBase64String(passwordBytes);
        } catch (GeneralSecurityException e) {
            throw new BadStateException("Cannot derive password for ais ProUser, Reason: ", e);
        }
    }

    @Override
    public PreparedPatientData registerPatient(
        @Nonnull Person personalData,
        @Nonnull RegisterPatient registrationData,
        @Nullable String username, @Nullable String password, boolean performDoubleOptIn
    ) throws ClaimExistsException {
        // The convenience form always uses claim type UN/PW and always generates a super-PIN
        // credential.
        return registerPatient(
            personalData, registrationData, username, password, "UN/PW", true, performDoubleOptIn);
    }

    /**
     * Registers a patient with a new root key and one or two credentials (super PIN and/or
     * username-password), plus a classification key that is encrypted for the root public key and
     * signed with the first credential's private key. The super PIN is always requested and always
     * put in the result, whether or not generateSuperPin adds a credential for it.
     */
    @Override
    public PreparedPatientData registerPatient(
        @Nonnull Person personalData,
        @Nonnull RegisterPatient registrationData,
        @Nullable String username, @Nullable String password,
        @Nullable String claimType, boolean generateSuperPin, boolean performDoubleOptIn
    ) throws ClaimExistsException {
        try {
            String superPin = shell.getLoginService().generateSuperPin();
            ECParameterSpec ecParameters = crypt.createECParameters(domainParameters);

            // Generate a root key and create a participant as placeholder
            KeyPair rootKey = crypt.generateECKeyPair(ecParameters);

            Participant participant = CredentialUtil.createParticipant(rootKey, domainParameters);
            // The list order matters: when generated, the super-PIN credential is first, otherwise
            // the password credential is. The signature below uses get(0), so with
            // generateSuperPin false it is the password key that signs.
            List<PrivateCredential> credentials = createNewCredentials(
                username, password, claimType, generateSuperPin, superPin, domainParameters, ecParameters, rootKey);
            List<Credential> publicCredentials = new ArrayList<>();

            for (PrivateCredential c : credentials) {
                publicCredentials.add(c.getPublicCredential());
            }

            // Draws 32 random bytes. Encrypting them for the root public key means only the holder
            // of the root private key can recover them, and the signature lets the server check
            // them against the first credential.
            byte[] classificationKey = crypt.random(32);
            byte[] classificationRight = crypt.eciesEncrypt((ECPublicKey)rootKey.getPublic(),
                classificationKey
            );
            byte[] classificationRightSignature = crypt.ecdsaSign(
                credentials.get(0).getPrivateKey(), classificationKey
            );

            // Only set when the current login has a participant number; otherwise any value the
            // caller put in registrationData stays.
            if (shell.getLoginState().getParticipantNumber() != null){
                registrationData.setRegInstVxNumber(shell.getLoginState().getParticipantNumber());
            }

            // A missing acting client gets an empty Client, and a missing identifier gets the app
            // id; values the caller supplies are never overwritten.
            if (registrationData.getActingSamClient() == null) {
                registrationData.setActingSamClient(new Client());
            }

            if (registrationData.getActingSamClient().getIdentifier() == null) {
                registrationData.getActingSamClient().setIdentifier(shell.getAppId());
            }

            RegistrationResult registrationResult =
                accountService.registerPatient(personalData, participant, registrationData,
                    publicCredentials, classificationRight,
                    classificationRightSignature, performDoubleOptIn
                );

            // Only ids, the super PIN and the given person are returned; private credentials are
            // not, so the username, password or super PIN is the only way back into the account.
            PreparedPatientData result = new PreparedPatientData();
            result.setCgmUid(registrationResult.getCgmId());
            result.setCgmNumber(registrationResult.getCgmNumber());
            result.setSuperPin(superPin);
            result.setPatient(personalData);
            return result;
        } catch (GeneralSecurityException exn) {
            // This should never happen because we created all keys ourselves.
            throw new BadStateException(
                "This should never happen because we created all keys ourselves"
            );
        }
    }

    /**
     * Registers an HCP with a single username-password credential derived from a new root key;
     * there is no super-PIN option here.
     */
    @Override
    public PreparedHcpData registerHcp(
        @Nonnull Hcp hcp,
        @Nonnull RegisterHcp registrationData,
        @Nonnull String username, @Nonnull String password
    ) throws ClaimExistsException {
        try {
            List<Credential> publicCredentials = new ArrayList<>();
            ECParameterSpec ecParameters = crypt.createECParameters(domainParameters);

            // Generate a root key and create a participant as placeholder
            KeyPair rootKey = crypt.generateECKeyPair(ecParameters);

            Participant participant = CredentialUtil.createParticipant(rootKey, domainParameters);

            PrivateCredential unPwCredential =
                CredentialUtil.deriveCredential((ECPrivateKey) rootKey.getPrivate(), password,
                    ecParameters, domainParameters
                );
            unPwCredential.getPublicCredential().setClaim(username);
            unPwCredential.getPublicCredential().setClaimType("UN/PW");
            publicCredentials.add(unPwCredential.getPublicCredential());

            // Here the acting client is a plain id string set from the app id, unlike the Client
            // object used for patients.
            if (registrationData.getActingSamClient() == null) {
                registrationData.setActingSamClient(shell.getAppId());
            }

            RegistrationResult registrationResult = accountService.registerExtendedHcp(
                hcp, participant, registrationData, publicCredentials);

            PreparedHcpData result = new PreparedHcpData();
            result.setCgmUid(registrationResult.getCgmId());
            result.setCgmNumber(registrationResult.getCgmNumber());
            result.setPersonalData(hcp.getPersonalData());

            return result;
        } catch (GeneralSecurityException exn) {
            // This should never happen because we created all keys ourselves.
            throw new BadStateException(
                "This should never happen because we created all keys ourselves"
            );
        }
    }


    /**
     * Roles apply only when non-empty and the entry's status is not DEACTIVATED, PASSWORD_RESET or
     * SECOND_FACTOR_RESET; PENDING and a null status both pass. Example: activating a DEACTIVATED
     * entry keeps its stored roles and ignores the ones passed in.
     */
    private void setRoles(ProUserInstitutionData data, @Nullable Set<ProUserRole> roles) {
        // Do set roles if one is given and the status isn't DEACTIVATED, PASSWORD_RESET or SECOND_FACTOR_RESET
        if (roles != null && !roles.isEmpty()
            && data.getStatus() != ProUserInstitutionStatus.DEACTIVATED
            && data.getStatus() != ProUserInstitutionStatus.PASSWORD_RESET
            && data.getStatus() != ProUserInstitutionStatus.SECOND_FACTOR_RESET) {
            data.setRoles(roles);
        }
    }

    /**
     * Puts the logged-in credential key, ECIES-encrypted for the user's public key, into the
     * entry. A user without valid public key data causes a BadStateException.
     */
    private void setRemoteSoftwareKey(ProUserInstitutionData data, ProUser proUser) {
        try {
            EncodedKeySpec spec = CryptoEngine.createKeySpec(proUser.getPublicKey(), proUser.getPublicKeyFormat());
            ECPublicKey decodePublicKey = (ECPublicKey) crypt.createPublicKey("EC", spec);
            byte[] remoteSoftwareKey = crypt.eciesEncrypt(decodePublicKey,
                shell.getLoginState().getCredentialKey().getEncoded());
            data.setRemoteSoftwareKey(remoteSoftwareKey);
            data.setRemoteSoftwareKeyFormat("RAW");
        } catch (GeneralSecurityException e) {
            throw new BadStateException("Invalid Key data of proUser");
        }
    }

    /**
     * Builds the private credentials for a new patient from the root private key, super PIN first.
     * A password credential is added only when username, password and claim type are all non-null;
     * if neither kind is added, BadArgumentException is thrown. Example: generateSuperPin false
     * with a null username gives an empty list, so the call throws.
     */
    private List<PrivateCredential> createNewCredentials(
        @Nullable String username, @Nullable String password, @Nullable String claimType,
        boolean generateSuperPin, String superPin, String domainParameters, ECParameterSpec ecParameters, KeyPair rootKey
    ) {
        List<PrivateCredential> credentials = new ArrayList<>();
        if (generateSuperPin) {
            PrivateCredential superPinCredential = CredentialUtil.deriveCredential(
                (ECPrivateKey) rootKey.getPrivate(), superPin, ecParameters, domainParameters);
            superPinCredential.getPublicCredential().setClaimType("SuperPin");
            credentials.add(superPinCredential);
        }

        if (password != null && username != null && claimType != null) {
            PrivateCredential passwordCredential = CredentialUtil.deriveCredential(
                (ECPrivateKey) rootKey.getPrivate(), password, ecParameters, domainParameters);
            passwordCredential.getPublicCredential().setClaim(username);
            passwordCredential.getPublicCredential().setClaimType(claimType);
            credentials.add(passwordCredential);
        }
        if (credentials.isEmpty()) {
            throw new BadArgumentException(
                "Account can not be registered without credentials. " +
                    "You must either provide a username/password or generate a SuperPin."
            );
        }
        return credentials;
    }

    @Override
    public String getServiceName() {
        // Fixed name reported by this implementation.
        return "LegacyRegistrationService";
    }
}
