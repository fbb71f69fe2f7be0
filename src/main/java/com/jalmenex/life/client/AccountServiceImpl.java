/*
 * Handles client-side account work: it forwards most account, enrollment, invitation and lookup
 * requests to a platform account service, but builds the key material itself before an account is
 * created, reset or upgraded. The key-building flows follow one pattern. They generate or recover
 * a brainpoolP256r1 root key and derive a credential from it, either with a password or with a
 * separately generated software key. They then draw a random 32-byte classification key,
 * ECIES-encrypt it to the root public key, ECDSA-sign it with the credential private key, and send
 * only public or encrypted material to the platform. Custodian flows also encrypt a mapping that
 * holds the client's credential private key for the logged-in custodian. The shell supplies shared
 * state: its login state gives participant IDs and keys, and its services and proxy factory do the
 * follow-up calls.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.account.ClientLoginResultFactory;
import com.jalmenex.life.authentication.AuthKey;
import com.jalmenex.life.authentication.CredentialKeys;
import com.jalmenex.life.authentication.CredentialUtil;
import com.jalmenex.life.authentication.PrivateCredential;
import com.jalmenex.life.client.data.account.ContextState;
import com.jalmenex.life.client.data.account.PreparedPatientData;
import com.jalmenex.life.client.data.participant.CustodianMapping;
import com.jalmenex.life.client.util.ClientLoginResult;
import com.jalmenex.life.client.util.CustodianMappingKeyHandler;
import com.jalmenex.life.client.util.PayloadDecryptor;
import com.jalmenex.life.client.util.RightsUtil;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.common.exceptions.NotAuthorizedException;
import com.jalmenex.life.contract.dto.ActivationState;
import com.jalmenex.life.contract.dto.ContractTypeSuite;
import com.jalmenex.life.contract.dto.EnrollInstitution;
import com.jalmenex.life.contract.dto.EnrollPatient;
import com.jalmenex.life.contract.dto.ParticipantType;
import com.jalmenex.life.contract.dto.RegisterPatient;
import com.jalmenex.life.core.validation.LifePreconditions;
import com.jalmenex.life.invoice.api.InsuredPersonService;
import com.jalmenex.life.invoice.dto.InsuranceRelationshipStatus;
import com.jalmenex.life.medicaldata.api.RightsService;
import com.jalmenex.life.medicaldata.dto.ClassificationRight;
import com.jalmenex.life.messaging.dto.NotificationChannel;
import com.jalmenex.life.participant.dto.CustodianMappingEncrypted;
import com.jalmenex.life.pki.api.ClaimService;
import com.jalmenex.life.pki.dto.Credential;
import com.jalmenex.life.pki.dto.Participant;
import com.jalmenex.life.practice.dto.Physician;
import com.jalmenex.life.security.api.AuthenticationService;
import com.jalmenex.life.security.api.ProUserService;
import com.jalmenex.life.security.dto.AccountResetResult;
import com.jalmenex.life.security.dto.DocCheckTokenResult;
import com.jalmenex.life.security.dto.EnrollmentConfirmation;
import com.jalmenex.life.security.dto.Invitation;
import com.jalmenex.life.security.dto.ManagedAccountWorkflowStatus;
import com.jalmenex.life.security.dto.PatientEnrollmentConfirmation;
import com.jalmenex.life.security.dto.PatientTask;
import com.jalmenex.life.security.dto.PreparedPatientDataEncrypted;
import com.jalmenex.life.security.dto.ProUser;
import com.jalmenex.life.security.dto.ProUserInstitutionData;
import com.jalmenex.life.security.dto.TokenTask;
import com.jalmenex.life.security.exceptions.AuthenticationException;
import com.jalmenex.life.security.exceptions.ClaimExistsException;
import com.jalmenex.life.shared.cdm.Organization;
import com.jalmenex.life.shared.cdm.Patient;
import com.jalmenex.life.shared.cdm.Person;
import com.compugroup.vitax.crypto.CryptoEngine;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every field is final and set in the constructor, so an instance keeps no per-call state of its
 * own; anything that changes between calls lives in the shell.
 */
public class AccountServiceImpl implements AccountService {
    private static final String DSS_PROJECT_ID = "AIS.eServices";
    private static final Logger LOGGER = LoggerFactory.getLogger(AccountServiceImpl.class);
    /**
     * This one software crypto engine does all key generation, ECIES encryption and decryption,
     * and ECDSA signing in the class.
     */
    private final CryptoEngine crypt = CryptoEngine.getSoftwareCrypt();
    private final Shell shell;
    private final com.jalmenex.life.security.api.AccountService platformAccountService;
    private final RegistrationService registrationService;
    private final com.jalmenex.life.participant.api.CustodianMappingService custodianMappingService;
    private final RightsService rightsService;
    /**
     * Built from the same shell as the rest of the class, so custodian mappings are encrypted in
     * the context of whoever is logged in to that shell.
     */
    private final CustodianMappingKeyHandler keyHandler;
    /**
     * Used in both directions: to encrypt context state and custodian mappings on the way out, and
     * to map and decrypt prepared patient data on the way back.
     */
    private final PayloadDecryptor payloadDecryptor;

    /**
     * The payload decryptor and the custodian key handler are created here rather than passed in;
     * the other collaborators are injected unchanged.
     */
    public AccountServiceImpl(Shell shell, com.jalmenex.life.security.api.AccountService platformAccountService, RightsService rightsService, RegistrationService registrationService, com.jalmenex.life.participant.api.CustodianMappingService custodianMappingService) {
        this.shell = shell;
        this.platformAccountService = platformAccountService;
        this.rightsService = rightsService;
        this.payloadDecryptor = new PayloadDecryptor();
        this.keyHandler = new CustodianMappingKeyHandler(shell);
        this.registrationService = registrationService;
        this.custodianMappingService = custodianMappingService;
    }

    /**
     * Checks for an existing claim through a fresh "Pki" proxy on each call, whereas
     * usernameRequestExists asks the platform about pending requests, so the two can differ for
     * the same name.
     */
    public boolean usernameExists(@Nonnull String username) {
        return this.shell.getBackendProxyFactory().createProxy("Pki", ClaimService.class).usernameExists(username);
    }

    public boolean usernameRequestExists(@Nonnull String username) {
        return this.platformAccountService.usernameRequestExists(username);
    }

    /**
     * Creates all keys locally: a new root key pair, a credential derived from it and the
     * password, and a classification right. The platform receives only the participant built from
     * the root public key, the public credential, the encrypted right, its signature and the
     * optional encrypted context state. Neither the root private key nor the password is passed to
     * it. Because every key is generated here, a GeneralSecurityException is reported as a
     * BadStateException; the IOException can only come from serializing the context state.
     */
    public void requestAccountExtended(@Nonnull Person personalData, @Nonnull String username, @Nonnull String password, @Nonnull RegisterPatient registerPatient, @Nullable String institutionId, @Nullable String context, @Nullable String contextNextView, @Nullable ContextState contextState, @Nullable String externalIdent) throws ClaimExistsException {
        try {
            String domainParameters = "brainpoolP256r1";
            KeyPair rootKey = this.createECKeyPair(domainParameters);
            Participant participant = CredentialUtil.createParticipant(rootKey, domainParameters);
            // The credential is derived from the root private key on the same curve as the root
            // key, so the password alone is paired with this particular root key.
            PrivateCredential credential = CredentialUtil.deriveCredential((ECPrivateKey) rootKey.getPrivate(), password, this.crypt.createECParameters(domainParameters), domainParameters);
            // Binding the username as a claim of type "UN/PW" marks this credential for
            // username-and-password login.
            credential.getPublicCredential().setClaim(username);
            credential.getPublicCredential().setClaimType("UN/PW");
            // The 32-byte classification key is encrypted only to the root public key, so
            // recovering it needs the root private key. The signature is made over the plain key
            // with the credential private key, so it can be checked against the public credential
            // that is sent with it.
            byte[] classificationKey = this.crypt.random(32);
            byte[] classificationRight = this.crypt.eciesEncrypt((ECPublicKey) rootKey.getPublic(), new byte[][]{classificationKey});
            byte[] classificationRightSignature = this.crypt.ecdsaSign(credential.getPrivateKey(), new byte[][]{classificationKey});
            byte[] encContextState = null;
            // A null context state is sent as null. Otherwise the state is encrypted
            // asymmetrically to the new public credential.
            if (contextState != null) {
                encContextState = this.payloadDecryptor.encryptPayloadAsym(contextState, credential.getPublicCredential());
            }

            this.platformAccountService.requestAccountExtended(personalData, participant, credential.getPublicCredential(), classificationRight, classificationRightSignature, registerPatient, institutionId, context, contextNextView, encContextState, externalIdent);
        } catch (GeneralSecurityException e) {
            throw new BadStateException("This should never happen because we created all keys ourselves");
        } catch (IOException e) {
            throw new BadStateException("Failed to serialize contextState");
        }
    }

    /**
     * Allowed only while the login state carries a custodian ID; any other login gets
     * NotAuthorizedException before any key work starts. No new root key is generated. The
     * credential is derived from the logged-in participant's private RC and the one-time password,
     * then sent together with that participant's ID.
     */
    public void requestManagedAccountUpgrade(@Nonnull String username, @Nonnull String oneTimePassword) throws ClaimExistsException {
        if (this.shell.getLoginState().getCustodianId() == null) {
            throw new NotAuthorizedException("Not a custodian key login context");
        } else {
            String domainParameters = "brainpoolP256r1";

            PrivateCredential credential;
            try {
                // Uses the same curve name as the other flows, so the derived credential matches
                // keys made elsewhere in this class.
                credential = CredentialUtil.deriveCredential(this.shell.getLoginState().getPrivateRC(), oneTimePassword, this.crypt.createECParameters("brainpoolP256r1"), "brainpoolP256r1");
            } catch (GeneralSecurityException e) {
                throw new BadStateException("Could not create credential for participant " + this.shell.getLoginState().getParticipantId() + ": " + e.getMessage());
            }

            credential.getPublicCredential().setClaim(username);
            credential.getPublicCredential().setClaimType("UN/PW");
            this.platformAccountService.requestManagedAccountUpgrade(credential.getPublicCredential(), this.shell.getLoginState().getParticipantId());
        }
    }

    /**
     * The authentication key is completed through the Security service first. The same completed
     * key is then used for the server call and for decrypting the returned data, so both steps
     * must see identical key material.
     */
    public PreparedPatientData createAccount(String registrationToken, AuthKey authKey) throws AuthenticationException {
        authKey = CredentialUtil.ensureCompleteAuthenticationKey(authKey, this.shell.getBackendProxyFactory().createProxy("Security", AuthenticationService.class));
        PreparedPatientDataEncrypted preparedPatientDataEncrypted = this.platformAccountService.createAccount(registrationToken, authKey.getToken());
        return this.mapPatientData(authKey, preparedPatientDataEncrypted);
    }

    /**
     * Works like requestAccountExtended, but the credential is tied to a second generated software
     * key labelled "CustodianKey" instead of a password. That credential's private key is placed
     * in a custodian mapping encrypted for the logged-in participant, so the custodian can later
     * act for the new client. The platform returns the client ID, which is the method's result.
     */
    public String registerCustodianClient(@Nonnull Person personalData, @Nonnull RegisterPatient registerPatient) {
        String custodianClientId;
        try {
            String domainParameters = "brainpoolP256r1";
            KeyPair rootKey = this.createECKeyPair(domainParameters);
            // The participant is built by hand from the root public key's encoding, its format and
            // the curve name, rather than through CredentialUtil.createParticipant.
            Participant participant = new Participant();
            participant.setPublicKey(rootKey.getPublic().getEncoded());
            participant.setPublicKeyFormat(rootKey.getPublic().getFormat());
            participant.setPublicKeyParameters(domainParameters);
            KeyPair softwareKey = this.createECKeyPair(domainParameters);
            PrivateCredential credential = CredentialUtil.createCredentialForSoftwareKey((ECPrivateKey) rootKey.getPrivate(), softwareKey, domainParameters, "CustodianKey");
            byte[] classificationKey = this.crypt.random(32);
            byte[] classificationRight = this.crypt.eciesEncrypt((ECPublicKey) rootKey.getPublic(), new byte[][]{classificationKey });
            byte[] classificationRightSignature = this.crypt.ecdsaSign(credential.getPrivateKey(), new byte[][]{classificationKey});
            // The mapping carries only its type and key here. The client ID does not exist yet,
            // because the registration call below is what returns it.
            CustodianMapping mapping = new CustodianMapping();
            mapping.setType("CustodianKey");
            mapping.setCustodianKey(credential.getPrivateKey().getEncoded());
            CustodianMappingEncrypted encrypted = new CustodianMappingEncrypted();
            // The custodian is the participant currently logged in, fetched so the mapping can be
            // encrypted to it.
            Participant custodian = this.shell.getParticipantService().getParticipant(this.shell.getLoginState().getParticipantId());
            this.payloadDecryptor.encryptPayload(custodian, mapping, encrypted, this.keyHandler);
            custodianClientId = this.platformAccountService.registerCustodianClient(personalData, participant, credential.getPublicCredential(), classificationRight, classificationRightSignature, registerPatient, encrypted);
        } catch (GeneralSecurityException e) {
            throw new BadStateException("This should never happen because we created all keys ourselves");
        }

        return custodianClientId;
    }

    public void requestAccountReset(@Nonnull String username, @Nullable String institutionUid) {
        // The task type ACCOUNT_RESET separates this request from the pro variant below, which
        // also passes the person data.
        this.platformAccountService.requestAccountReset(username, institutionUid, PatientTask.ACCOUNT_RESET);
    }

    public void requestAccountResetPro(@Nonnull String username, @Nullable String institutionUid, Person person) {
        this.platformAccountService.requestAccountResetPro(username, institutionUid, PatientTask.ACCOUNT_RESET_PRO, person);
    }

    /**
     * The answer is hashed against the participant of the token's credential. If the platform
     * rejects the variant with the flag true, the variant with false is tried, so a failure costs
     * two server calls and a match on the first try costs one. The method returns true if either
     * variant matches.
     */
    public boolean verifySecurityAnswer(TokenTask token, String securityAnswer) {
        byte[] securityHash = CredentialUtil.createSecurityHash(token.getCredential().getParticipant(), securityAnswer, true);
        boolean result = this.platformAccountService.verifySecurityAnswer(token.getId(), securityHash);
        // Retry with the other security hash variant
        if (!result) {
            securityHash = CredentialUtil.createSecurityHash(token.getCredential().getParticipant(), securityAnswer, false);
            result = this.platformAccountService.verifySecurityAnswer(token.getId(), securityHash);
        }

        return result;
    }

    public void requestPasswordUnlockCode(@Nonnull String username) {
        // Delegates with a null workflow ID; only the username is checked for null.
        this.requestPasswordUnlockCode(username, null);
    }

    public void requestPasswordUnlockCode(@Nonnull String username, @Nullable String workflowId) {
        LifePreconditions.checkNotNull(username, "Username may not be null!");
        this.platformAccountService.requestPasswordUnlockCode(username, workflowId);
    }

    public ClientLoginResult resetAccount(@Nonnull TokenTask token, @Nullable String securityAnswer, @Nonnull String newPassword) throws AuthenticationException {
        // Defaults to also resetting every custodian client of the account.
        return this.resetAccount(token, securityAnswer, newPassword, true);
    }

    public ClientLoginResult resetAccount(@Nonnull TokenTask token, @Nullable String securityAnswer, @Nonnull String newPassword, boolean resetCustodianClients) throws AuthenticationException {
        try {
            String domainParameters = "brainpoolP256r1";
            KeyPair rootKey = this.createECKeyPair(domainParameters);
            Participant participant = new Participant();
            participant.setPublicKey(rootKey.getPublic().getEncoded());
            participant.setPublicKeyFormat(rootKey.getPublic().getFormat());
            participant.setPublicKeyParameters(domainParameters);
            PrivateCredential credential = CredentialUtil.deriveCredential((ECPrivateKey) rootKey.getPrivate(), newPassword, this.crypt.createECParameters(domainParameters), domainParameters);
            byte[] classificationKey = this.crypt.random(32);
            byte[] classificationRight = this.crypt.eciesEncrypt((ECPublicKey) rootKey.getPublic(), new byte[][]{classificationKey});
            byte[] classificationRightSignature = this.crypt.ecdsaSign(credential.getPrivateKey(), new byte[][]{classificationKey});
            byte[] securityHash = null;
            AccountResetResult accountResetResult;
            // A null or empty answer sends a null security hash; otherwise the flag-true hash
            // variant goes first.
            if (securityAnswer != null && !securityAnswer.isEmpty()) {
                securityHash = CredentialUtil.createSecurityHash(token.getCredential().getParticipant(), securityAnswer, true);
            }

            try {
                accountResetResult = this.platformAccountService.resetAccount(token.getId(), securityHash, participant, credential.getPublicCredential(), classificationRight, classificationRightSignature);
            } catch (AuthenticationException e) {
                // Without an answer there is no other hash variant to try, so the failure is
                // rethrown. With an answer, one retry uses the flag-false variant, and a second
                // failure propagates.
                if (securityAnswer == null || securityAnswer.isEmpty()) {
                    throw e;
                }

                // Retry with the other security hash variant
                securityHash = CredentialUtil.createSecurityHash(token.getCredential().getParticipant(), securityAnswer, false);
                accountResetResult = this.platformAccountService.resetAccount(token.getId(), securityHash, participant, credential.getPublicCredential(), classificationRight, classificationRightSignature);
            }

            // Builds a login result from the server's reset response, the new credential keys, the
            // crypto engine and the shell.
            ClientLoginResultFactory.create(accountResetResult.getLoginResult(), new CredentialKeys(credential.getPrivateKey(), credential.getAuthenticationKey(), credential.getDerivationKey()), this.crypt, this.shell);
            // A null list means no recipient needs a right. Otherwise one right per listed
            // recipient is prepared from the same new classification key, and all are sent in one
            // batch.
            if (accountResetResult.getNeedsClassificationRight() != null) {
                Collection<ClassificationRight> classificationRights = new ArrayList();
                for (String recipient : accountResetResult.getNeedsClassificationRight()) {
                    classificationRights.add((new RightsUtil(this.shell)).prepareClassificationRight(recipient, classificationKey));
                }

                this.rightsService.addClassificationRights(classificationRights);
            }

            // Pseudonym access is granted in one call to every reported recipient; a null value
            // skips the grant.
            if (accountResetResult.getNeedsPseudonym() != null) {
                this.shell.getPatientService().grantAccess(accountResetResult.getNeedsPseudonym(), EnumSet.of(PatientService.AccessRights.PSEUDONYMS), null, null, true, true);
            }

            if (resetCustodianClients) {
                Collection<String> custodianClientIds = this.custodianMappingService.getCustodianClients();
                for (String custodianClientId : custodianClientIds) {
                    this.resetCustodianClientAccount(custodianClientId);
                }
            }

            try {
                // Asks the Invoice service for all insurance relationship statuses, passing null
                // as the filter argument.
                Map<String, InsuranceRelationshipStatus> statuses = this.shell.getBackendProxyFactory().createProxy("Invoice", InsuredPersonService.class).getInsuranceRelationshipStatus(null);
                List<String> eVPs = new ArrayList();

                // Keeps only the keys whose status is INSURED_PERSON. For example, a map of "a" to
                // INSURED_PERSON and "b" to any other status yields ["a"].
                for (Map.Entry<String, InsuranceRelationshipStatus> entry : statuses.entrySet()) {
                    if (entry.getValue().equals(InsuranceRelationshipStatus.INSURED_PERSON)) {
                        eVPs.add(entry.getKey());
                    }
                }

                if (!eVPs.isEmpty()) {
                    this.shell.getPatientService().createRestoreRightsTodos(eVPs, accountResetResult.getLoginResult().getCgmId(), accountResetResult.getResetAt());
                }
            } catch (NotAuthorizedException e) {
                LOGGER.warn(e.getMessage());
            }

            // The old session is closed before logging in with the username returned by the server
            // and the new password; that login's result is what the method returns.
            this.shell.getLoginService().logout();
            return this.shell.getRawLoginService().login(accountResetResult.getUsername(), newPassword);
        } catch (GeneralSecurityException e) {
            throw new BadStateException("This should never happen because we created all keys ourselves");
        }
    }

    /**
     * Gives one custodian client a new root key and a new custodian software key credential. The
     * mapping for it now includes both the client ID and the custodian ID. The mapping is
     * encrypted for the logged-in custodian, and the platform reset is sent with it. Follow-up
     * work then runs in a separate shell opened as the client. Both checked exceptions are wrapped
     * in BadStateException with their cause.
     */
    public void resetCustodianClientAccount(String custodianClientId) {
        try {
            String domainParameters = "brainpoolP256r1";
            KeyPair rootKey = this.createECKeyPair(domainParameters);
            Participant participant = new Participant();
            participant.setPublicKey(rootKey.getPublic().getEncoded());
            participant.setPublicKeyFormat(rootKey.getPublic().getFormat());
            participant.setPublicKeyParameters(domainParameters);
            KeyPair custodianKey = this.createECKeyPair(domainParameters);
            PrivateCredential credential = CredentialUtil.createCredentialForSoftwareKey((ECPrivateKey) rootKey.getPrivate(), custodianKey, domainParameters, "CustodianKey");
            byte[] classificationKey = this.crypt.random(32);
            byte[] classificationRight = this.crypt.eciesEncrypt((ECPublicKey) rootKey.getPublic(), new byte[][]{classificationKey});
            byte[] classificationRightSignature = this.crypt.ecdsaSign(credential.getPrivateKey(), new byte[][]{classificationKey});
            // The custodian is again the logged-in participant; its ID goes into the mapping and
            // its participant record is the target of the mapping encryption.
            Participant custodian = this.shell.getParticipantService().getParticipant(this.shell.getLoginState().getParticipantId());
            CustodianMapping mapping = new CustodianMapping();
            mapping.setType("CustodianKey");
            mapping.setCustodianKey(credential.getPrivateKey().getEncoded());
            mapping.setCustodianClientId(custodianClientId);
            mapping.setCustodianId(custodian.getId());
            CustodianMappingEncrypted encryptedMapping = new CustodianMappingEncrypted();
            this.payloadDecryptor.encryptPayload(custodian, mapping, encryptedMapping, this.keyHandler);
            AccountResetResult accountResetResult = this.platformAccountService.resetCustodianClient(custodianClientId, participant, credential.getPublicCredential(), classificationRight, classificationRightSignature, encryptedMapping);
            // The client shell is opened only after the reset call, using the newly generated key
            // bytes stored in the mapping, so later steps act as the client with its new
            // credential.
            Shell custodianClientShell = this.shell.instantiateCustodianClientShell(custodianClientId, mapping.getCustodianKey());
            // The rights go through the client shell's own MedicalData proxy rather than this
            // service's rightsService, so they are added in the client's context, not the
            // custodian's.
            if (accountResetResult.getNeedsClassificationRight() != null) {
                Collection<ClassificationRight> classificationRights = new ArrayList();
                for (String recipient : accountResetResult.getNeedsClassificationRight()) {
                    classificationRights.add((new RightsUtil(custodianClientShell)).prepareClassificationRight(recipient, classificationKey));
                }

                custodianClientShell.getBackendProxyFactory().createProxy("MedicalData", RightsService.class).addClassificationRights(classificationRights);
            }

            if (accountResetResult.getNeedsPseudonym() != null) {
                // The pseudonym grant here passes false where the account reset passes true for
                // the same argument position.
                custodianClientShell.getPatientService().grantAccess(accountResetResult.getNeedsPseudonym(), EnumSet.of(PatientService.AccessRights.PSEUDONYMS), null, null, false, true);
            }

            // Access control for invoices is set up for the custodian in the client shell, and
            // that shell is then logged out so no client session stays open.
            custodianClientShell.getInvoiceService().initializeAccessControlForCustodian();
            custodianClientShell.getLoginService().logout();
        } catch (GeneralSecurityException e) {
            throw new BadStateException("This should never happen because we created all keys ourselves", e);
        } catch (AuthenticationException e) {
            throw new BadStateException("This should never happen because we created all keys ourselves", e);
        }
    }

    public void confirmPatientEnrollment(PatientEnrollmentConfirmation confirmation) {
        this.platformAccountService.confirmPatientEnrollment(confirmation);
    }

    public void confirmPatientEnrollmentConfirmation(@Nonnull String patientUid, @Nonnull List<EnrollmentConfirmation> enrollmentConfirmationList) {
        // patientUid must be neither null nor empty; the list must be non-null but may be empty.
        LifePreconditions.checkNotNullOrEmpty(patientUid, "patientUid should not be null or empty.");
        LifePreconditions.checkNotNull(enrollmentConfirmationList, "enrollmentConfirmationList should not be null.");
        this.platformAccountService.confirmPatientEnrollmentConfirmation(patientUid, enrollmentConfirmationList);
    }

    public void enrollPatient(EnrollPatient enrollPatient) {
        // The platform call takes a second argument that is always null from here.
        this.platformAccountService.enrollPatient(enrollPatient, null);
    }

    public void finishExternalIdentification(@Nonnull String tempExternalIdentId) {
        // Only a null ID is rejected; an empty string is passed on.
        LifePreconditions.checkNotNull(tempExternalIdentId, "The ID of the TempExternalIdentification must not be null");
        this.platformAccountService.finishExternalIdentification(tempExternalIdentId);
    }

    public void resendRequestAccountEmail(@Nonnull String context) {
        this.platformAccountService.resendRequestAccountEmail(context);
    }

    public Collection<PatientTask> findRegistrationPatientTasksByUsername(@Nonnull String username) {
        return this.platformAccountService.findRegistrationPatientTasksByUsername(username);
    }

    /**
     * The organization must be looked up before the temporary data for the token is deleted. It is
     * granted pseudonym, medical data insert and classification rights on its CGM UID. If the
     * grant throws, the temporary data is not deleted.
     */
    public void grantAccessForOrganizationByToken(String token) {
        Organization organizationByToken = this.platformAccountService.findOrganizationByToken(token);
        this.shell.getPatientService().grantAccess(Collections.singleton(organizationByToken.getCgmUid()), EnumSet.of(PatientService.AccessRights.PSEUDONYMS, PatientService.AccessRights.MDO_INSERT, PatientService.AccessRights.MDO_CLASSIFICATION), null, null, false, true);
        this.platformAccountService.deleteTempDataByToken(token);
    }

    public Organization findOrganizationByToken(String token) {
        return this.platformAccountService.findOrganizationByToken(token);
    }

    public void prepareEnrollment(@Nonnull String patientId, @Nonnull String lifeKey, @Nonnull EnrollPatient enrollPatient) {
        this.platformAccountService.prepareEnrollment(patientId, lifeKey, enrollPatient);
    }

    public void executeEnrollment(@Nonnull String lifeKey) {
        this.platformAccountService.executeEnrollment(lifeKey);
    }

    /**
     * May return null, as the annotation states; callers must check before iterating.
     */
    @Nullable
    public Collection<EnrollPatient> findPreparedEnrollments(@Nonnull String cgUid) {
        return this.platformAccountService.findPreparedEnrollments(cgUid);
    }

    public void requestWriteAccess(String patientUid) {
        this.platformAccountService.requestWriteAccess(patientUid);
    }

    public void enrollInstitution(@Nonnull String institutionId, @Nonnull EnrollInstitution enrollInstitution) {
        this.platformAccountService.enrollInstitution(institutionId, enrollInstitution);
    }

    /**
     * Forwards all seven arguments unchanged; the nullable participant, owner and base identifiers
     * are not checked here.
     */
    public List<ContractTypeSuite> findContractTypeSuitesForEnrollment(@Nullable String participantUid, @Nonnull ParticipantType participantType, @Nonnull String serviceIdentifier, @Nonnull String countryIdentifier, @Nonnull String clientIdentifier, @Nullable String ownerIdentifier, @Nullable String identifierOfBaseCMT) {
        return this.platformAccountService.findContractTypeSuitesForEnrollment(participantUid, participantType, serviceIdentifier, countryIdentifier, clientIdentifier, ownerIdentifier, identifierOfBaseCMT);
    }

    public void requestPasswordChangeProUser(@Nonnull String username) {
        this.platformAccountService.requestPasswordChangeProUser(username);
    }

    /**
     * Only an empty ProUser is sent. The registration service fills in its public key data from
     * the new password, and the token identifies whose password is reset.
     */
    public ProUser resetPasswordProUser(String token, String newPassword) {
        ProUser dto = new ProUser();
        this.registrationService.updateProUserPublicKeyData(dto, newPassword);
        return this.platformAccountService.resetPasswordProUser(dto, token);
    }

    /**
     * Recovers the institution's private RC with the superpin and ties a new remote software key
     * to it. The new private key is then encrypted to each active pro user and to the given user,
     * and all of that data is sent to activate the user. A fresh superpin-signed token is obtained
     * before each of the three server calls. The first failure is reported as a wrong superpin;
     * later ones as a state error, since the superpin was already accepted.
     */
    public ProUser activateProUserWithSuperpin(ProUser proUser, String institutionId, String superpin) {
        String domainParameters = "brainpoolP256r1";

        KeyPair rskKeyPair;
        PrivateCredential credential;
        try {
            // The old credential for "RemoteSoftwareKey" is fetched with this token. Its key
            // derivation and the token's private key give the key that ECIES-decrypts the
            // intermediate private key into the private RC.
            AuthKey authKey = this.shell.getLoginService().getAndSignAuthToken(institutionId, "SuperPin", superpin);
            Credential oldCredential = this.shell.getBackendProxyFactory().createProxy("Security", AuthenticationService.class).requestCredentialReset(authKey.getToken(), institutionId, "RemoteSoftwareKey");
            CredentialKeys credentialKey = CredentialUtil.resolveCredentialKeys(authKey.getPrivateKey(), oldCredential.getKeyDerivation());
            byte[] privateRcData = this.crypt.eciesDecrypt(credentialKey.getPrivateKey(), new byte[][]{oldCredential.getIntermediatePrivateKey()});
            ECPrivateKey privateRC = (ECPrivateKey)this.crypt.createPrivateKey("EC", CryptoEngine.createKeySpec(privateRcData, oldCredential.getIntermediatePrivateKeyFormat()));
            rskKeyPair = this.crypt.generateECKeyPair(this.crypt.createECParameters("brainpoolP256r1"));
            credential = CredentialUtil.createCredentialForSoftwareKey(privateRC, rskKeyPair, "brainpoolP256r1", "RemoteSoftwareKey");
        } catch (InvalidKeySpecException e) {
            throw new BadStateException("Invalid Key spec: " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new BadStateException("Algorithm EC not found.");
        } catch (GeneralSecurityException e) {
            throw new BadStateException("Could not create privateRC from superpin credential.");
        } catch (AuthenticationException e) {
            throw new BadArgumentException("The provided superpin was wrong.");
        }

        Collection<ProUser> activeProUsers;
        try {
            AuthKey authKey = this.shell.getLoginService().getAndSignAuthToken(institutionId, "SuperPin", superpin);
            activeProUsers = this.shell.getBackendProxyFactory().createProxy("Security", ProUserService.class).findActiveProUsers(authKey.getToken());
        } catch (AuthenticationException e) {
            throw new BadStateException("The superpin changed during subsequent server calls from this method.");
        }

        // A null result from the server is treated as no active users.
        if (activeProUsers == null) {
            activeProUsers = Collections.emptySet();
        }

        // Room for every active user plus one entry for the user being activated.
        Collection<ProUserInstitutionData> institutionDatas = new ArrayList(activeProUsers.size() + 1);

        // Each active user gets the new remote software key encrypted to its own public key. Only
        // its first institution data is changed and collected, so each active user must have at
        // least one, or iterator().next() throws.
        for (ProUser activeUser : activeProUsers) {
            this.updateInstitutionData(credential.getPrivateKey(), activeUser);
            ProUserInstitutionData institutionData = activeUser.getProUserInstitutionData().iterator().next();
            institutionDatas.add(institutionData);
        }

        ProUserInstitutionData proUserInstitutionData = null;
        // Takes the first entry whose institution matches and whose ID is non-empty, then narrows
        // the user's set to that one entry. The narrowing must come before updateInstitutionData,
        // which always changes the first entry of the set.
        for (ProUserInstitutionData current : proUser.getProUserInstitutionData()) {
            if (current.getInstitutionId().equals(institutionId) && current.getId() != null && !current.getId().isEmpty()) {
                proUserInstitutionData = current;
                proUser.setProUserInstitutionData(Collections.singleton(current));
                break;
            }
        }

        // Without a matching, persisted institution entry nothing is sent, and
        // BadArgumentException is thrown.
        if (proUserInstitutionData == null) {
            throw new BadArgumentException("Please provide your institutionData for this institution with the proUser dto!");
        } else {
            this.updateInstitutionData(credential.getPrivateKey(), proUser);
            institutionDatas.add(proUserInstitutionData);

            try {
                AuthKey authKey = this.shell.getLoginService().getAndSignAuthToken(institutionId, "SuperPin", superpin);
                // The public credential and every collected entry go to the server: one per active
                // user plus the caller's own.
                ProUser result = this.platformAccountService.activateProUserWithAuthToken(credential.getPublicCredential(), institutionDatas, authKey.getToken());
                // These checks run only when assertions are enabled; otherwise an empty or missing
                // set fails at iterator().next() below.
                assert result.getProUserInstitutionData() != null;

                assert result.getProUserInstitutionData().size() == 1;

                ProUserInstitutionData institutionData = result.getProUserInstitutionData().iterator().next();
                // The returned entry receives the unencrypted encoded private key locally, while
                // the server was sent only ECIES-encrypted copies.
                institutionData.setRemoteSoftwareKey(rskKeyPair.getPrivate().getEncoded());
                return result;
            } catch (AuthenticationException e) {
                throw new BadStateException("The superpin changed during subsequent server calls from this method.");
            }
        }
    }

    /**
     * Every key pair in this class comes from here or from the same engine call, using the curve
     * named by the caller.
     */
    private KeyPair createECKeyPair(String domainParameters) throws GeneralSecurityException {
        return this.crypt.generateECKeyPair(this.crypt.createECParameters(domainParameters));
    }

    /**
     * Sets the key format on the user's first institution entry and fills that entry's key with
     * the remote software private key, ECIES-encrypted to the pro user's public key. That public
     * key is rebuilt as an EC key from the user's stored bytes and format. Any crypto failure
     * becomes a BadStateException.
     */
    private void updateInstitutionData(ECPrivateKey privateRSK, ProUser proUser) {
        ProUserInstitutionData institutionData = proUser.getProUserInstitutionData().iterator().next();
        proUser.getProUserInstitutionData().iterator().next().setRemoteSoftwareKeyFormat(privateRSK.getFormat());

        try {
            ECPublicKey proUserPublicKey = (ECPublicKey)this.crypt.createPublicKey("EC", CryptoEngine.createKeySpec(proUser.getPublicKey(), proUser.getPublicKeyFormat()));
            institutionData.setRemoteSoftwareKey(this.crypt.eciesEncrypt(proUserPublicKey, new byte[][]{privateRSK.getEncoded()}));
        } catch (NoSuchAlgorithmException e) {
            throw new BadStateException("Could not find algorithm \"EC\"");
        } catch (GeneralSecurityException e) {
            throw new BadStateException("Could not encrypt institutionKeyForProUser.");
        }
    }

    @Nonnull
    public DocCheckTokenResult requestDocCheckToken() {
        return this.platformAccountService.requestDocCheckToken();
    }

    public ManagedAccountWorkflowStatus getManagedAccountWorkflowStatus(@Nonnull String managedAccountId) {
        return this.platformAccountService.getManagedAccountWorkflowStatus(managedAccountId);
    }

    /**
     * Upgrades a managed account without generating a new root key. The temporary credential's
     * intermediate private key is ECIES-decrypted with the completed authentication key to recover
     * the private RC. A new password credential is derived from that RC and bound to the temporary
     * credential's claim with type "UN/PW". The returned data is decrypted with the same
     * authentication key. Each crypto stage reports failure as a BadStateException.
     */
    public PreparedPatientData upgradeManagedAccount(@Nonnull TokenTask tokenTask, @Nonnull EnrollPatient enrollmentData, @Nonnull String oneTimePassword, @Nonnull String newPassword, @Nonnull AuthKey authKey) throws AuthenticationException {
        Credential temporaryCredential = tokenTask.getCredential();
        // Completion must happen first, because the private key used for decryption below comes
        // from the completed key.
        authKey = CredentialUtil.ensureCompleteAuthenticationKey(authKey, this.shell.getBackendProxyFactory().createProxy("Security", AuthenticationService.class));

        byte[] privateRcData;
        try {
            privateRcData = this.crypt.eciesDecrypt(authKey.getPrivateKey().getPrivateKey(), new byte[][]{temporaryCredential.getIntermediatePrivateKey()});
        } catch (GeneralSecurityException e) {
            throw new BadStateException("Invalid credential");
        }

        ECPrivateKey privateRc;
        try {
            privateRc = (ECPrivateKey)this.crypt.createPrivateKey("EC", CryptoEngine.createKeySpec(privateRcData, temporaryCredential.getIntermediatePrivateKeyFormat()));
            String domainParameters = "brainpoolP256r1";
        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            throw new BadStateException("Could not create new credential");
        }

        PrivateCredential newCredential;
        try {
            newCredential = CredentialUtil.deriveCredential(privateRc, newPassword, this.crypt.createECParameters("brainpoolP256r1"), "brainpoolP256r1");
        } catch (GeneralSecurityException e) {
            throw new BadStateException("Could not create new credential");
        }

        newCredential.getPublicCredential().setClaim(temporaryCredential.getClaim());
        newCredential.getPublicCredential().setClaimType("UN/PW");
        PreparedPatientDataEncrypted preparedPatientDataEncrypted = this.platformAccountService.upgradeManagedAccount(tokenTask.getId(), authKey.getToken(), newCredential.getPublicCredential(), enrollmentData);
        return this.mapPatientData(authKey, preparedPatientDataEncrypted);
    }

    @Nonnull
    private PreparedPatientData mapPatientData(@Nonnull AuthKey authorizationToken, @Nonnull PreparedPatientDataEncrypted preparedPatientDataEncrypted) {
        PreparedPatientData preparedPatientData = new PreparedPatientData();
        this.payloadDecryptor.mapDtoToDco(preparedPatientDataEncrypted, preparedPatientData);
        if (preparedPatientDataEncrypted.getContextStateEncrypted() != null) {
            ContextState contextStateDecrypted = this.payloadDecryptor.decryptPayloadAsym(preparedPatientDataEncrypted.getContextStateEncrypted(), authorizationToken.getPrivateKey().getPrivateKey(), ContextState.class);
            preparedPatientData.setContextState(contextStateDecrypted);
        }

        return preparedPatientData;
    }

    /**
     * Forwarded as is; the nullable practice ID, physician and note are not checked here.
     */
    public void invitePhysician(@Nonnull String email, @Nullable String sgPracticeId, @Nullable Physician physicianToInvite, @Nullable String note) {
        this.platformAccountService.invitePhysician(email, sgPracticeId, physicianToInvite, note);
    }

    @Override
    public void sendDirectPaymentRejectedEmails(@Nonnull Collection<String> recipientIds) {
        this.platformAccountService.sendDirectPaymentRejectedMails(recipientIds);
    }

    @Nonnull
    public Patient getPatient(String vxPatientUid) {
        return this.platformAccountService.getPatient(vxPatientUid);
    }

    /**
     * Forwarded without checks despite the non-null annotations.
     */
    public ActivationState getActivationStateOfParticipant(@Nonnull String participantUid, @Nonnull ParticipantType type) {
        return this.platformAccountService.getActivationStateOfParticipant(participantUid, type);
    }

    /**
     * The four required arguments are checked in order, and the first null one stops the call. The
     * external token and metadata may be null and are passed through.
     */
    public void sendInvitationToFinishStartedRegistration(@Nonnull NotificationChannel channel, @Nonnull String destination, @Nonnull String contextId, @Nullable String externalToken, @Nonnull String cgmId, @Nullable Map<String, String> metadata) {
        LifePreconditions.checkNotNull(channel, "NotificationChannel cannot be null.");
        LifePreconditions.checkNotNull(destination, "Destination cannot be null.");
        LifePreconditions.checkNotNull(contextId, "The ContextId cannot be null.");
        LifePreconditions.checkNotNull(cgmId, "CgmId cannot be null.");
        this.platformAccountService.sendInvitationToFinishStartedRegistration(channel, destination, contextId, externalToken, cgmId, metadata);
    }

    /**
     * Only the context ID and CGM ID are checked; the token and metadata may be null.
     */
    public void sendInvitationWithCgmIdByEmail(@Nonnull String contextId, @Nonnull String cgmId, @Nullable String externalToken, @Nullable Map<String, String> metadata) {
        LifePreconditions.checkNotNull(contextId, "The ContextId cannot be null.");
        LifePreconditions.checkNotNull(cgmId, "CgmId cannot be null.");
        this.platformAccountService.sendInvitationWithCgmIdByEmail(contextId, cgmId, externalToken, metadata);
    }

    @Override
    public void sendInvitationWithCgmIdBySms(@Nonnull String destination, @Nonnull String contextId, @Nonnull String cgmId, @Nullable String externalToken, @Nullable Map<String, String> metadata) {
        LifePreconditions.checkNotNull(destination, "Destination cannot be null.");
        LifePreconditions.checkNotNull(contextId, "The ContextId cannot be null.");
        LifePreconditions.checkNotNull(cgmId, "CgmId cannot be null.");
        this.platformAccountService.sendInvitationWithCgmIdBySms(destination, contextId, cgmId, externalToken, metadata);
    }

    /**
     * Checks channel, destination, context ID and person; the external token and metadata may be
     * null.
     */
    public void sendInvitationWithRegistrationData(@Nonnull NotificationChannel channel, @Nonnull String destination, @Nonnull String contextId, @Nonnull Person person, @Nullable String externalToken, @Nullable Map<String, String> metadata) {
        LifePreconditions.checkNotNull(channel, "NotificationChannel cannot be null.");
        LifePreconditions.checkNotNull(destination, "Destination cannot be null.");
        LifePreconditions.checkNotNull(contextId, "The ContextId cannot be null.");
        LifePreconditions.checkNotNull(person, "Person cannot be null.");
        this.platformAccountService.sendInvitationWithRegistrationData(channel, destination, contextId, person, externalToken, metadata);
    }

    /**
     * Unlike the send methods, this one also requires the external token.
     */
    public Invitation createInvitation(@Nonnull String contextId, @Nonnull Patient patientData, @Nonnull String externalToken) {
        LifePreconditions.checkNotNull(contextId, "The ContextId cannot be null.");
        LifePreconditions.checkNotNull(patientData, "Patient cannot be null.");
        LifePreconditions.checkNotNull(externalToken, "External token cannot be null.");
        return this.platformAccountService.createInvitation(contextId, patientData, externalToken);
    }

    public void sendDataExportToolLink() {
        this.platformAccountService.sendDataExportToolLink();
    }

    /**
     * A fixed name identifying this implementation.
     */
    @Override
    public String getServiceName() {
        return "LegacyAccountService";
    }

    /**
     * Only a null number is rejected; the lookup itself may throw AuthenticationException to the
     * caller.
     */
    @Nonnull
    public String getCgmIdByCgmNumber(@Nonnull String cgmNumber) throws AuthenticationException {
        LifePreconditions.checkNotNull(cgmNumber, "Submit a cgmNumber to find the corresponding cgmId");
        return this.platformAccountService.getCgmIdByCgmNumber(cgmNumber);
    }
}
