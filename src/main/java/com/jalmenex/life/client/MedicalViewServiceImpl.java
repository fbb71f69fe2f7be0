/*
 * Converts medical data views and their access grants between the plain objects the client uses
 * and the encrypted forms the backend service stores. Each view has a symmetric root key. Records
 * wrap each MDO key with that root key. Access objects carry the root key in one of three
 * encrypted forms: AES under the owner's private symmetric root credential, AES under the
 * requester's, or ECIES under the requester's public key. decryptMedicalViewAccess and
 * encryptMedicalViewAccess choose among these forms from the shell's login state. Fixed accesses
 * work differently: they create a login credential from a generated token, and
 * loginFixedMedicalViewAccess later signs in with that token and opens the view. Background tasks
 * keep MASTER views filled with MDO records and cache symmetric copies of keys.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.authentication.AuthKey;
import com.jalmenex.life.authentication.CredentialKeys;
import com.jalmenex.life.authentication.CredentialUtil;
import com.jalmenex.life.client.data.MDO;
import com.jalmenex.life.client.data.MdoDelta;
import com.jalmenex.life.client.data.MedicalView;
import com.jalmenex.life.client.data.MedicalViewAccess;
import com.jalmenex.life.client.data.MedicalViewRecord;
import com.jalmenex.life.client.decorators.PracticeServiceAnalyzer;
import com.jalmenex.life.client.util.DownloadService;
import com.jalmenex.life.client.util.DownloadServiceImpl;
import com.jalmenex.life.client.util.Hex;
import com.jalmenex.life.client.util.LoginStateBuilder;
import com.jalmenex.life.client.util.PayloadDecryptor;
import com.jalmenex.life.client.util.StringUtils;
import com.jalmenex.life.client.util.TokenGenerator;
import com.jalmenex.life.common.exceptions.AccessDeniedException;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.common.exceptions.NotLoggedInException;
import com.jalmenex.life.core.validation.LifePreconditions;
import com.jalmenex.life.mdm.core.Document;
import com.jalmenex.life.mdm.core.Thumbnail;
import com.jalmenex.life.medicaldata.dto.MedicalViewAccessEncrypted;
import com.jalmenex.life.medicaldata.dto.MedicalViewAccessFilter;
import com.jalmenex.life.medicaldata.dto.MedicalViewAccessStatus;
import com.jalmenex.life.medicaldata.dto.MedicalViewEncrypted;
import com.jalmenex.life.medicaldata.dto.MedicalViewFilter;
import com.jalmenex.life.medicaldata.dto.MedicalViewRecordEncrypted;
import com.jalmenex.life.medicaldata.dto.MedicalViewType;
import com.jalmenex.life.phr.MedicalViewFactory;
import com.jalmenex.life.pki.api.CredentialService;
import com.jalmenex.life.pki.dto.Credential;
import com.jalmenex.life.practice.api.PracticeService;
import com.jalmenex.life.restclient.RestClient;
import com.jalmenex.life.security.api.AuthenticationService;
import com.jalmenex.life.security.dto.LoginResult;
import com.jalmenex.life.security.exceptions.AuthenticationException;
import com.compugroup.vitax.crypto.CryptoEngine;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * Every field is final and set at construction. Session data such as the participant id, roles and
 * key material is read from shell.getLoginState() on each call, so results depend on who is logged
 * in at call time.
 */
public class MedicalViewServiceImpl implements MedicalViewService {

    private final Shell shell;
    /**
     * One software crypto engine instance is used for every hash, AES and ECIES call in this
     * class, except in the key-caching background task, which gets its own.
     */
    private final CryptoEngine crypt = CryptoEngine.getSoftwareCrypt();
    private final MedicalService medicalService;
    private final com.jalmenex.life.medicaldata.api.MedicalViewService medicalViewBackendService;
    /**
     * Copies plain fields between the encrypted DTOs and the client objects in both directions
     * (mapDcoToDto and mapDtoToDco). The key fields are then filled in separately by the encrypt
     * and decrypt helpers.
     */
    private final PayloadDecryptor payloadDecryptor;
    /**
     * Used by getMdoContent and getPartialMdoContent. Each download is handed the MDO's own key.
     */
    private final DownloadServiceImpl downloadService;
    private final PatientService patientService;
    private final MedicalViewFactory medicalViewFactory;

    /**
     * The medical service is taken from the shell here and is later used by syncMedicalViewMDOs to
     * read MDO deltas.
     */
    MedicalViewServiceImpl(Shell shell, com.jalmenex.life.medicaldata.api.MedicalViewService medicalViewBackendService, RestClient http, PatientService patientService) {
        this.shell = shell;
        this.medicalService = shell.getMedicalService();
        this.medicalViewBackendService = medicalViewBackendService;
        this.payloadDecryptor = new PayloadDecryptor();
        this.downloadService = new DownloadServiceImpl(shell, http, null);
        this.patientService = patientService;
        this.medicalViewFactory = new MedicalViewFactory(shell);
    }

    /**
     * Creates a medical data view of the given type. The instance is persisted;
     * a MASTER view is additionally synced in the background.
     */
    public MedicalView createMedicalView(@Nonnull MedicalViewType type) {
        MedicalView medicalView;
        // Only MASTER and AMTS are accepted; any other type fails with BadArgumentException before
        // anything is encrypted or sent.
        if (type == MedicalViewType.MASTER) {
            medicalView = medicalViewFactory.createMasterMedicalView();
        } else if (type == MedicalViewType.AMTS) {
            medicalView = medicalViewFactory.createAMTSMedicalView();
        } else {
            throw new BadArgumentException("Type " + type + " not supported");
        }

        // actual create
        MedicalViewEncrypted medicalViewEncrypted = medicalViewFactory.encryptMedicalView(medicalView);
        // The backend returns an encrypted view, so the plain object built by the factory is not
        // returned directly.
        medicalViewEncrypted = medicalViewBackendService.createMedicalView(medicalViewEncrypted);
        // The returned view is decrypted with the root key generated locally for the new view,
        // which is never read back from the backend.
        MedicalView result = medicalViewFactory.decryptMedicalView(medicalViewEncrypted, medicalView.getSymmetricRootKey());

        // Only MASTER views are filled with existing MDOs; an AMTS view starts without records.
        if (type == MedicalViewType.MASTER) {
            shell.submitAsyncTask(new SyncMedicalViewsBackgroundTask(result));
        }
        return result;
    }

    @Override
    public String getServiceName() {
        // A fixed identifier string; it does not depend on any state.
        return "LegacyMedicalViewService";
    }

    /**
     * Run a background sync of MDO -> MDO views
     */
    private static class SyncMedicalViewsBackgroundTask implements BackgroundTask<Void> {

        private final MedicalView view;

        /**
         * Holds the view to sync, which is passed in from createMedicalView or
         * grantMedicalViewAccess.
         */
        public SyncMedicalViewsBackgroundTask(MedicalView view) {
            this.view = view;
        }

        @Override
        public Void run(Shell shell) {
            // Calls the shell's registered medical view service rather than an outer instance; the
            // class is static and has no reference to one. syncMedicalViewMDOs throws for
            // non-MASTER views.
            shell.getMedicalViewService().syncMedicalViewMDOs(view);
            return null;
        }
    }


    /*
     * Derives the claim for shoulder view.
     */
    @Nonnull
    private String getClaimForPinCode(@Nonnull String token) {
        // The token's characters are turned into bytes, then hashed ten times.
        byte[] rawPin = CryptoEngine.password2bytes(token.toCharArray());

        // Ten chained SHA-256 rounds. Each round hashes the previous 32-byte digest.
        for (int i = 0; i < 10; i++) {
            rawPin = crypt.sha256(rawPin);
        }
        // 32 bytes encode to a 64-character hex claim. The same token always gives the same claim,
        // so creation and login agree on it.
        return Hex.encodeHexString(rawPin);
    }


    /**
     * Creates a one-day credential whose secret is a generated token, so a viewer can later sign
     * in with loginFixedMedicalViewAccess using only that token. The view's root key is
     * ECIES-encrypted to the credential's public key and stored as the credential's intermediate
     * private key. The owner's password signs the request that registers the credential. The
     * returned access holds the plain token.
     */
    public MedicalViewAccess createFixedMedicalViewAccess(@Nonnull String password, @Nonnull MedicalView medicalView, String recipientName) throws AuthenticationException, GeneralSecurityException {
        LoginServiceImpl loginService = shell.getRawLoginService();
        AuthenticationService authenticationService = shell.getBackendProxyFactory().createProxy("Security", AuthenticationService.class);

        // login and then create local credential
        String token = TokenGenerator.generate(2, 5);
        // The claim is derived from the token and is the login name that
        // loginFixedMedicalViewAccess recomputes.
        String claim = getClaimForPinCode(token);

        // A key pair is derived from the token on the brainpoolP256r1 curve. Only its public part
        // is sent to the backend.
        Credential credential = CredentialUtil.deriveCredential(null, token, crypt.createECParameters("brainpoolP256r1"), "brainpoolP256r1").getPublicCredential();
        credential.setClaim(claim);
        credential.setClaimType("MedicalView");
        // The credential lasts one day, matching the access expiry passed to
        // createMedicalViewAccess below.
        credential.setValidUntil(DateTime.now().plusDays(1));
        credential.setValid(true);
        // Encrypting the root key to the token-derived public key means only someone who can
        // rebuild the private key from the token can recover it.
        byte[] encryptedSymmetricRootKey = crypt.eciesEncrypt(CredentialUtil.createPublicKey(credential.getPublicKey(), credential.getPublicKeyFormat()), medicalView.getSymmetricRootKey());
        credential.setIntermediatePrivateKey(encryptedSymmetricRootKey);
        credential.setIntermediatePrivateKeyFormat("RAW");

        // The owner's current claim, claim type and password authorise creating a credential under
        // the owner's account.
        AuthKey authKey = loginService.getAndSignAuthToken(shell.getLoginState().getClaim(), shell.getLoginState().getClaimType(), password);
        String credentialId = authenticationService.createCredential(authKey.getToken(), credential);

        // persist medicalViewAccess
        MedicalViewAccessEncrypted access = medicalViewBackendService.createMedicalViewAccess(DateTime.now().plusDays(1), credentialId, medicalView.getId(), recipientName);
        MedicalViewAccess medicalViewAccess = decryptMedicalViewAccess(access, null);
        // The token is set after decryption because the backend DTO does not carry it. Callers
        // must take it from this object to hand it on.
        medicalViewAccess.setToken(token);
        return medicalViewAccess;
    }

    /**
     * The access is deleted before the credential. If signing with the password then fails, the
     * access is already gone while the credential remains.
     */
    public void deleteFixedMedicalViewAccess(@Nonnull String password, @Nonnull MedicalViewAccess medicalViewAccess) throws AuthenticationException {
        LoginServiceImpl loginService = shell.getRawLoginService();
        AuthenticationService authenticationService = shell.getBackendProxyFactory().createProxy("Security", AuthenticationService.class);
        CredentialService credentialService = shell.getBackendProxyFactory().createProxy("Pki", CredentialService.class);

        // Removes the backend access record first, independent of whether the credential still
        // exists.
        medicalViewBackendService.deleteMedicalViewAccess(medicalViewAccess.getId());

        // find credential -> is empty after revocation (and not found)
        Credential c = credentialService.findById(medicalViewAccess.getCredentialId());
        if (c == null) {
            // credential already deleted
            return;
        }

        // The owner's password signs the delete, which targets the credential by its claim under
        // the MedicalView claim type.
        AuthKey authKey = loginService.getAndSignAuthToken(shell.getLoginState().getClaim(), shell.getLoginState().getClaimType(), password);
        authenticationService.deleteCredential(authKey.getToken(), c.getClaim(), "MedicalView");
    }

    /**
     * Signs in with a fixed-access token and returns the shared view. This replaces the shell's
     * login context with one for the token's credential, so later calls run as that credential
     * rather than as any earlier user.
     */
    public MedicalView loginFixedMedicalViewAccess(@Nonnull String token) throws AuthenticationException {
        // login and then create local credential
        String claim = getClaimForPinCode(token);
        // The token acts as the password for the token-derived claim, mirroring how
        // createFixedMedicalViewAccess built the credential.
        AuthKey authKey = shell.getRawLoginService().getAndSignAuthToken(claim, "MedicalView", token);
        LoginResult loginResult = shell.getBackendProxyFactory().createProxy("Security", AuthenticationService.class).login(claim, "MedicalView", authKey.getToken());

        // Turns the authentication private key and the login result's key derivation data into the
        // credential's private, authentication and derivation keys.
        CredentialKeys credentialKey = CredentialUtil.resolveCredentialKeys(authKey.getPrivateKey(), loginResult.getKeyDerivation());

        byte[] privateSymRC;
        try {
            // The root credential returned by login is decrypted with the credential's private
            // key. The result serves both as the session's privateSymRC and as the key that opens
            // the view in decryptMedicalView below.
            privateSymRC = crypt.eciesDecrypt(credentialKey.getPrivateKey(), loginResult.getPrivateRootCredential());
        } catch (GeneralSecurityException e) {
            throw new BadStateException("Could not decrypt medical view key");
        }

        // The new context has no public root credential or private root credential (both null), so
        // code that needs those keys has nothing to use in this session.
        shell.setLoginContext(new LoginStateBuilder()
                .withLoginResult(loginResult)
                .withCredentials(
                        loginResult.getCredentialId(),
                        credentialKey.getPrivateKey(),
                        credentialKey.getAuthenticationKey(),
                        credentialKey.getDerivationKey(),
                        privateSymRC,
                        null,
                        null,
                        loginResult.getDomainParameters())
                .build());

        // The view is looked up by the credential id from login rather than by a view id, which
        // the token holder does not have.
        MedicalViewEncrypted medicalViewEncrypted = medicalViewBackendService.findByCredential(loginResult.getCredentialId());
        return medicalViewFactory.decryptMedicalView(medicalViewEncrypted, privateSymRC);
    }

    @Override
    public MedicalViewRecordEncrypted encryptMedicalViewRecord(byte[] medicalViewSymmetricRootKey, MedicalViewRecord medicalViewRecord) {
        MedicalViewRecordEncrypted medicalViewRecordEncrypted = new MedicalViewRecordEncrypted();
        payloadDecryptor.mapDcoToDto(medicalViewRecord, medicalViewRecordEncrypted);

        try {
            // The MDO key is AES-encrypted under the view's root key, so any holder of the root
            // key can unwrap every record's MDO key. Crypto failures become BadStateException.
            medicalViewRecordEncrypted.setSymmetricMdoKeyEncrypted(crypt.aesEncrypt(medicalViewSymmetricRootKey, medicalViewRecord.getSymmetricMdoKey()));
            return medicalViewRecordEncrypted;
        } catch (GeneralSecurityException e) {
            throw new BadStateException("Could not encrypt medicalViewRecord.");
        }
    }

    @Override
    public Collection<MedicalView> findMedicalViewsByFilter(@Nonnull MedicalViewFilter filter, @Nullable Collection<MedicalViewAccess> accesses) {
        // Starts as an empty map, so when accesses is null every view is decrypted with a null
        // key.
        Map<String, byte[]> medicalViewKeyMap = Collections.emptyMap();
        if (accesses != null) {
            if (filter.getIds() != null) {
                throw new BadArgumentException("Cannot use both ids in filter and accesses as argument.");
            }

            // Each access contributes its view id and the root key it carries. If two accesses
            // name the same view, the later one's key replaces the earlier.
            medicalViewKeyMap = new HashMap<>();
            for (MedicalViewAccess access : accesses) {
                if (access.getMedicalViewId() == null || access.getMedicalViewId().isEmpty()) {
                    throw new BadArgumentException("Some of the provided access objects miss a medicalViewId.");
                } else if (access.getRequestMedicalViewKey() == null) {
                    throw new BadArgumentException("Some of the provided access objects miss a requestMedicalViewKey.");
                } else {
                    medicalViewKeyMap.put(access.getMedicalViewId(), access.getRequestMedicalViewKey());
                }
            }

            // The ids are set on a clone rather than on the caller's filter object. Setting ids
            // from the accesses is why a filter that already has ids is rejected above.
            filter = filter.clone();
            filter.setIds(medicalViewKeyMap.keySet());
        }
        Collection<MedicalViewEncrypted> medicalViewsEncrypted = medicalViewBackendService.findMedicalViewsByFilter(filter);
        Collection<MedicalView> medicalViews = new ArrayList<>();

        for (MedicalViewEncrypted medicalViewEncrypted : medicalViewsEncrypted) {
            // Each returned view is matched to its key by id; a view whose id is not among the
            // accesses gets null.
            medicalViews.add(medicalViewFactory.decryptMedicalView(medicalViewEncrypted, medicalViewKeyMap.get(medicalViewEncrypted.getId())));
        }
        return medicalViews;
    }

    public MedicalViewAccess createMedicalViewAccess(@Nonnull DateTime expiresOn) {
        // Creates an access with only an expiry, with no credential, view id or recipient. It is
        // decrypted with no private key.
        return decryptMedicalViewAccess(medicalViewBackendService.createMedicalViewAccess(expiresOn, null, null, null), null);
    }

    /**
     * Sends a request for access to the view named by the token, together with a public key, and
     * returns the matching private key. A caller who is not logged in must keep that key and pass
     * it to getMedicalViewAccessByToken to read the granted view key.
     */
    public ECPrivateKey requestMedicalViewAccess(@Nonnull String medicalViewToken, @Nullable String receiverName) {
        ECPublicKey publicKey;
        ECPrivateKey privateKey;
        // Logged-in participants reuse their root credential key pair. If no receiver name is
        // given, they use their own practice name, looked up by participant id.
        if (shell.getLoginState().isParticipantLoggedIn()) {
            publicKey = shell.getLoginState().getPublicRC();
            privateKey = shell.getLoginState().getPrivateRC();

            // receiver name is not set, e.g. if the user grants itself access
            if (receiverName == null || receiverName.isEmpty()) {
                receiverName = shell.getBackendProxyFactory()
                        .createProxy("Practice", PracticeService.class, shell.getHttp(), false, new PracticeServiceAnalyzer(shell))
                        .getByCgmUid(shell.getLoginState().getParticipantId())
                        .getName();
            }
        } else {
            try {
                // Anonymous callers get a fresh brainpoolP256r1 key pair. It exists only in the
                // returned private key, so losing it means the granted key cannot be decrypted.
                KeyPair temporaryKey = crypt.generateECKeyPair(crypt.createECParameters("brainpoolP256r1"));
                publicKey = (ECPublicKey) temporaryKey.getPublic();
                privateKey = (ECPrivateKey) temporaryKey.getPrivate();
            } catch (GeneralSecurityException e) {
                throw new BadStateException("Couldn't create credential to request access for shoulder view.", e);
            }

            // Without a login there is no name to look up, so a non-empty receiver name is
            // required.
            if (receiverName == null || receiverName.isEmpty()) {
                throw new BadArgumentException("Please specify a human readable receiver name");
            }
        }

        // Only the encoded public key and its format leave the client.
        medicalViewBackendService.requestAccess(medicalViewToken, publicKey.getEncoded(), publicKey.getFormat(), receiverName);
        return privateKey;
    }

    public Collection<MedicalViewAccess> findMedicalViewAccessByFilter(@Nonnull MedicalViewAccessFilter filter) {
        // This branch runs only when neither token nor ids are set. It writes the owner or
        // requester id into the caller's filter object, so the filter is changed in place.
        if ((filter.getToken() == null || filter.getToken().isEmpty()) && (filter.getIds() == null || filter.getIds().isEmpty())) {
            if (shell.getLoginState().getRoles().contains("patient")) {
                // Patients see accesses to their own views. Other participants see the ones they
                // requested. Callers without a participant id and without ids or a token are
                // rejected.
                filter.setOwnerCgmId(shell.getLoginState().getParticipantId());
            } else if (shell.getLoginState().getParticipantId() != null) {
                // this is used to find tokens requested by a certain user
                filter.setRequestCgmId(shell.getLoginState().getParticipantId());
            } else {
                throw new BadArgumentException("Id or token must be set or must be logged in as a participant.");
            }
        }
        // Every result is decrypted with a null private key, so only the owner and requester paths
        // in decryptMedicalViewAccess can recover keys here.
        Collection<MedicalViewAccessEncrypted> medicalViewAccessEncrypted = medicalViewBackendService.findMedicalViewAccess(filter);

        Collection<MedicalViewAccess> result = new ArrayList<>(medicalViewAccessEncrypted.size());
        for (MedicalViewAccessEncrypted accessEncrypted : medicalViewAccessEncrypted) {
            MedicalViewAccess medicalViewAccess = decryptMedicalViewAccess(accessEncrypted, null);
            result.add(medicalViewAccess);
        }
        return result;
    }

    /**
     * Gets the MedicalViewAccess for the given token.
     *
     * @param token      A medical view access token which reference the returned object
     * @param privateKey optional - The privateKey which was used to create the request if not logged in or logged in with another user
     * @return return the MedicalViewAccess object corresponding to the provided token
     */
    public MedicalViewAccess getMedicalViewAccessByToken(@Nonnull String token, @Nullable ECPrivateKey privateKey) {
        LifePreconditions.checkNotNullOrEmpty(token, "Token must not be blank.");
        // Without a login there is no root credential to fall back on, so the key from
        // requestMedicalViewAccess must be supplied.
        if (privateKey == null && !shell.getLoginState().isParticipantLoggedIn()) {
            throw new BadArgumentException("Private key has to be provided when not logged in.");
        }
        // A logged-in participant without an explicit key uses its private root credential, the
        // same key requestMedicalViewAccess used for a logged-in request.
        if (privateKey == null) {
            privateKey = shell.getLoginState().getPrivateRC();
        }
        MedicalViewAccessFilter filter = new MedicalViewAccessFilter();
        filter.setToken(token);
        Collection<MedicalViewAccessEncrypted> found = medicalViewBackendService.findMedicalViewAccess(filter);
        // Exactly one match is required. No match, a null result or more than one match all end in
        // BadStateException.
        if (found != null && found.size() == 1) {
            return decryptMedicalViewAccess(found.iterator().next(), privateKey);
        }

        throw new BadStateException("MedicalViewAccess for the provided token not found.");
    }

    /**
     * Deletes the given medical view.
     */
    public void deleteMedicalView(String id) {
        medicalViewBackendService.deleteMedicalView(id);
    }

    public MedicalViewAccess grantMedicalViewAccess(MedicalViewAccess medicalViewAccess, MedicalView medicalView) {
        // The sync task is submitted before the access is encrypted, so it runs even if
        // encryptMedicalViewAccess later throws AccessDeniedException.
        shell.submitAsyncTask(new SyncMedicalViewsBackgroundTask(medicalView));

        MedicalViewAccess result = new MedicalViewAccess();
        payloadDecryptor.mapDtoToDco(medicalViewAccess, result);
        result.setMedicalViewId(medicalView.getId());
        // The access is bound to this view and carries its root key in plain form.
        // encryptMedicalViewAccess then wraps that key for the owner and requester.
        result.setRequestMedicalViewKey(medicalView.getSymmetricRootKey());

        MedicalViewAccessEncrypted encrypted = encryptMedicalViewAccess(result);
        encrypted = medicalViewBackendService.grantAccess(encrypted);
        // After granting, a requester with an id also gets pseudonym access through the patient
        // service.
        if (StringUtils.isNotEmpty(encrypted.getRequestCgmId())) {
            patientService.createPseudonymAccess(encrypted.getRequestCgmId());
        }

        return decryptMedicalViewAccess(encrypted, null);
    }

    @Override
    public void syncMedicalViewMDOs(MedicalView medicalView) {
        // Only MASTER views mirror all MDOs, so other types are rejected before any backend call.
        if (medicalView.getType() != MedicalViewType.MASTER) {
            throw new BadArgumentException("Only allowed for MASTER medical data views");
        }

        DateTime after = medicalView.getRecordsUpdatedOn();
        // A view never synced uses epoch zero, so the delta covers every MDO since 1970.
        if (after == null) {
            after = new DateTime(0);
        }

        MdoDelta delta = medicalService.getDeltaForTargetClass(after, null, null, null, null);
        Collection<MedicalViewRecordEncrypted> toCreate = new ArrayList<>();
        // Only new or updated MDOs are checked. Backend records are fetched only when there is at
        // least one.
        if (delta.getNewOrUpdated() != null && delta.getNewOrUpdated().size() > 0) {
            Set<String> currentMdoIds = getCurrentMdoIds(medicalView);
            for (MDO mdo : delta.getNewOrUpdated()) {
                // MDOs already in the view are skipped, so an updated MDO whose record exists is
                // not added again.
                if (!currentMdoIds.contains(mdo.getId())) {
                    MedicalViewRecord newRecord = mdoToMedicalViewRecord(medicalView, mdo);
                    toCreate.add(encryptMedicalViewRecord(medicalView.getSymmetricRootKey(), newRecord));
                }
            }
        }

        // The delta's own timestamp is sent with the records. The manual add path,
        // addMedicalDataToMedicalDataView, sends null instead.
        DateTime timestamp = delta.getCurrentTimestamp();
        // The call is made even when toCreate is empty, so the delta's timestamp is still sent
        // with the view id.
        medicalViewBackendService.syncMedicalViewRecords(medicalView.getId(), toCreate, timestamp);
    }

    private MedicalViewRecord mdoToMedicalViewRecord(MedicalView medicalView, MDO mdo) {
        MedicalViewRecord newRecord = new MedicalViewRecord();
        newRecord.setSymmetricMdoKey(mdo.getKey());
        newRecord.setMdoId(mdo.getId());
        newRecord.setMedicalViewId(medicalView.getId());
        return newRecord;
    }

    private Set<String> getCurrentMdoIds(MedicalView medicalView) {
        // Loads the view's current records once and collects their MDO ids into a set for fast
        // membership checks.
        Collection<MedicalViewRecordEncrypted> existingRecords = medicalViewBackendService.findMedicalViewRecords(medicalView.getId());
        Set<String> currentMdoIds = new HashSet<>();
        for (MedicalViewRecordEncrypted record : existingRecords) {
            currentMdoIds.add(record.getMdoId());
        }
        return currentMdoIds;
    }

    @Override
    public void addMedicalDataToMedicalDataView(@Nonnull MedicalView medicalView, @Nonnull Collection<MDO> mdos) {
        // Unlike syncMedicalViewMDOs there is no view type check, so records can be added to AMTS
        // views too.
        Set<String> currentMdoIds = getCurrentMdoIds(medicalView);
        Collection<MedicalViewRecordEncrypted> toCreate = new ArrayList<>();
        for (MDO mdo : mdos) {
            if (!currentMdoIds.contains(mdo.getId())) {
                MedicalViewRecord newRecord = mdoToMedicalViewRecord(medicalView, mdo);
                toCreate.add(encryptMedicalViewRecord(medicalView.getSymmetricRootKey(), newRecord));
            }
        }

        // An empty toCreate still reaches the backend.
        medicalViewBackendService.syncMedicalViewRecords(medicalView.getId(), toCreate, null);
    }

    public MedicalView findMedicalViewByAccess(MedicalViewAccess medicalViewAccess) {
        // A missing view id means the access was not granted yet and gives BadStateException. A
        // missing key gives BadArgumentException.
        if (medicalViewAccess.getMedicalViewId() == null || medicalViewAccess.getMedicalViewId().isEmpty()) {
            throw new BadStateException("No medicalViewId provided. Probably the MedicalViewAccess has not been granted yet.");
        } else if (medicalViewAccess.getRequestMedicalViewKey() == null) {
            throw new BadArgumentException("No requestMedicalViewKey provided.");
        } else {
            MedicalViewFilter filter = new MedicalViewFilter();
            filter.setIds(Collections.singleton(medicalViewAccess.getMedicalViewId()));
            Collection<MedicalViewEncrypted> medicalViewsByFilter = medicalViewBackendService.findMedicalViewsByFilter(filter);
            // Returns null instead of throwing when the id does not resolve to exactly one view.
            if (medicalViewsByFilter != null && medicalViewsByFilter.size() == 1) {
                return medicalViewFactory.decryptMedicalView(medicalViewsByFilter.iterator().next(), medicalViewAccess.getRequestMedicalViewKey());
            } else {
                return null;
            }
        }
    }

    /*
     * Gets the content of the mdo.
     */
    public byte[] getMdoContent(@Nonnull MDO mdo, @Nullable String thumbnailId, @Nullable String medicalViewAccessId) {
        // Without a login an access id must be given. With a login it may be null, and the URL is
        // then requested by MDO and thumbnail id alone.
        if (medicalViewAccessId == null && !shell.getLoginState().isParticipantLoggedIn()) {
            throw new NotLoggedInException("When not logged in, you must provide a medicalViewAccessId.");
        }

        // The backend builds the URL, and the MDO's key is passed along with it to the download
        // service.
        String downloadUrl = medicalViewBackendService.getDownloadUrl(mdo.getId(), thumbnailId, medicalViewAccessId);

        return downloadService.download(downloadUrl, mdo.getKey());
    }

    /*
     * Gets a part (specified via the range parameters) of the content of the mdo.
     */
    public byte[] getPartialMdoContent(@Nonnull MDO mdo, @Nullable String thumbnailId, @Nullable String medicalViewAccessId, int from, int to) {
        if (medicalViewAccessId == null && !shell.getLoginState().isParticipantLoggedIn()) {
            throw new NotLoggedInException("When not logged in, you must provide a medicalViewAccessId.");
        }

        // download
        String downloadUrl = medicalViewBackendService.getDownloadUrl(mdo.getId(), thumbnailId, medicalViewAccessId);
        // The MDO's value must be a Document; any other value type fails this cast with
        // ClassCastException before the thumbnail check.
        Document document = (Document) mdo.getValue();
        Collection<Thumbnail> thumbnails = document.getThumbnails();

        int size = mdo.getSize();
        // With a thumbnail id, the range is checked against that thumbnail's size instead of the
        // MDO's size. For example, with a thumbnail of content size 2048 and an MDO of 10000
        // bytes, 2048 is used.
        if (thumbnailId != null) {
            // set sizeOfMDOToDownload to the thumbnail size
            if (thumbnails == null) {
                throw new BadArgumentException("Thumbnails may not be null.");
            } else {
                Thumbnail thumbnail = null;
                for (Thumbnail current : thumbnails) {
                    if (thumbnailId.equals(current.getId())) {
                        thumbnail = current;
                        break;
                    }
                }

                if (thumbnail == null) {
                    throw new BadArgumentException("Thumbnail with given id not found in the given mdo.");
                }

                // The thumbnail is matched by id in a linear scan; the first match wins.
                size = thumbnail.getContentSize();
            }
        }
        // The from and to bounds are turned into download parameters using the chosen size, so
        // ranges are measured against the thumbnail or the full MDO as selected above.
        DownloadService.PartialDownloadParameters parameters = DownloadServiceImpl.getPartialDownloadParameters(from, to, size);
        return downloadService.downloadPartial(downloadUrl, parameters, mdo.getKey());
    }

    @Nonnull
    private MedicalViewAccess decryptMedicalViewAccess(MedicalViewAccessEncrypted medicalViewAccessEncrypted, @Nullable ECPrivateKey requestPrivateKey) {
        MedicalViewAccess medicalViewAccess = new MedicalViewAccess();
        payloadDecryptor.mapDtoToDco(medicalViewAccessEncrypted, medicalViewAccess);
        // A key is recovered only when the access names a view and its status is not CREDENTIAL;
        // otherwise the result has no request key.
        if (medicalViewAccessEncrypted.getMedicalViewId() != null && medicalViewAccessEncrypted.getStatus() != MedicalViewAccessStatus.CREDENTIAL) {
            byte[] key;
            // A logged-in patient is treated as the owner, and the key is AES-decrypted from the
            // owner copy with the patient's private symmetric root credential.
            if (shell.getLoginState().isParticipantLoggedIn() && shell.getLoginState().getRoles().contains("patient")) {
                //owner key symmetrically encrypted (since owner is already logged in)
                try {
                    key = crypt.aesDecrypt(shell.getLoginState().getPrivateSymRC(), medicalViewAccessEncrypted.getOwnerMedicalViewKeySymEncrypted());
                } catch (GeneralSecurityException e) {
                    throw new BadStateException("Could not decrypt medicalViewKey: " + e.getMessage());
                }

            } else if (shell.getLoginState().getParticipantId() != null && shell.getLoginState().getParticipantId().equals(medicalViewAccess.getRequestCgmId())) {
                //when logged in as a participant
                try {
                    // A logged-in requester uses the symmetric copy when present. Otherwise it
                    // ECIES-decrypts with its private root credential and queues a task that
                    // stores a symmetric copy, so later reads take the symmetric path.
                    if (medicalViewAccessEncrypted.getRequestMedicalViewKeySymEncrypted() != null) {
                        key = crypt.aesDecrypt(shell.getLoginState().getPrivateSymRC(), medicalViewAccessEncrypted.getRequestMedicalViewKeySymEncrypted());
                    } else {
                        // asymmetrically decrypt medicalViewKey
                        key = crypt.eciesDecrypt(shell.getLoginState().getPrivateRC(), medicalViewAccessEncrypted.getRequestMedicalViewKeyEncrypted());

                        // run in background -> symmetrically encrypt medical view key
                        shell.submitAsyncTask(new RequestMedicalViewKeySymEncryptedBackgroundTask(medicalViewAccessEncrypted, key));
                    }
                } catch (GeneralSecurityException e) {
                    throw new BadStateException("Could not decrypt medicalViewKey: " + e.getMessage());
                }

            } else {
                //asymmetrically encrypted with requestPublicKey
                try {
                    // Anyone else needs the private key matching the public key sent with the
                    // request, as returned by requestMedicalViewAccess.
                    key = crypt.eciesDecrypt(requestPrivateKey, medicalViewAccessEncrypted.getRequestMedicalViewKeyEncrypted());
                } catch (GeneralSecurityException e) {
                    throw new BadStateException("Could not decrypt medicalViewKey: " + e.getMessage());
                }
            }
            medicalViewAccess.setRequestMedicalViewKey(key);
        }

        return medicalViewAccess;
    }

    private class RequestMedicalViewKeySymEncryptedBackgroundTask implements BackgroundTask<Void> {

        /**
         * Encrypted access whose id receives the stored symmetric copy; key is the plain view key
         * recovered by ECIES.
         */
        private final MedicalViewAccessEncrypted medicalViewAccessEncrypted;
        private final byte[] key;

        public RequestMedicalViewKeySymEncryptedBackgroundTask(MedicalViewAccessEncrypted medicalViewAccessEncrypted, byte[] key) {
            this.medicalViewAccessEncrypted = medicalViewAccessEncrypted;
            this.key = key;
        }

        @Override
        public Void run(Shell shell) {
            CryptoEngine crypt = CryptoEngine.getSoftwareCrypt();
            try {
                // The copy is encrypted under the private symmetric root credential from the
                // shell's login state when the task runs, not when it was queued.
                medicalViewBackendService.setRequestMedicalViewKeySymEncrypted(medicalViewAccessEncrypted.getId(), crypt.aesEncrypt(shell.getLoginState().getPrivateSymRC(), key));
                return null;
            } catch (GeneralSecurityException e) {
                throw new BadStateException("Could not encrypt MedicalViewAccess symmetrically.", e);
            }
        }
    }

    private MedicalViewAccessEncrypted encryptMedicalViewAccess(MedicalViewAccess medicalViewAccess) {
        MedicalViewAccessEncrypted dto = new MedicalViewAccessEncrypted();
        payloadDecryptor.mapDcoToDto(medicalViewAccess, dto);
        // Without a view key only plain fields are mapped, and the role checks below are not run.
        if (medicalViewAccess.getRequestMedicalViewKey() != null) {
            // As owner, a patient writes an ECIES copy for the requester if a request public key
            // exists, plus an AES copy for itself. decryptMedicalViewAccess reads these copies
            // back.
            if (shell.getLoginState().getRoles().contains("patient")) {
                if (medicalViewAccess.getRequestPublicKey() != null) {
                    // encrypt medicalViewKey asymmetrically with requestPublicKey and send over to backend
                    byte[] requestMedicalViewKeyEncrypted;
                    try {
                        EncodedKeySpec keySpec = CryptoEngine.createKeySpec(medicalViewAccess.getRequestPublicKey(), medicalViewAccess.getRequestPublicKeyFormat());
                        ECPublicKey publicKey = (ECPublicKey) crypt.createPublicKey("EC", keySpec);
                        requestMedicalViewKeyEncrypted = crypt.eciesEncrypt(publicKey, medicalViewAccess.getRequestMedicalViewKey());
                    } catch (Exception e) {
                        throw new BadStateException("Could not encrypt medicalViewKey asymmetrically for requester: " + e.getMessage());
                    }
                    dto.setRequestMedicalViewKeyEncrypted(requestMedicalViewKeyEncrypted);
                }

                // encrypt med view key symmetrically for owner
                byte[] ownerKeySymEncrypted;
                try {
                    ownerKeySymEncrypted = crypt.aesEncrypt(shell.getLoginState().getPrivateSymRC(), medicalViewAccess.getRequestMedicalViewKey());
                } catch (GeneralSecurityException e) {
                    throw new BadStateException("Could not encrypt medicalViewKey for symmetrically for owner: " + e.getMessage());
                }
                // set owner symmetrically encrypted
                dto.setOwnerMedicalViewKeySymEncrypted(ownerKeySymEncrypted);
            } else if (shell.getLoginState().getParticipantId() != null && shell.getLoginState().getParticipantId().equals(medicalViewAccess.getRequestCgmId())) {
                // encrypt med view key symmetrically for the requester
                byte[] requestKeySymEncrypted;
                try {
                    // A participant who is the requester stores only its own AES copy of the key.
                    requestKeySymEncrypted = crypt.aesEncrypt(shell.getLoginState().getPrivateSymRC(), medicalViewAccess.getRequestMedicalViewKey());
                } catch (GeneralSecurityException e) {
                    throw new BadStateException("Could not encrypt medicalViewKey symetrically for requester: " + e.getMessage());
                }
                dto.setRequestMedicalViewKeySymEncrypted(requestKeySymEncrypted);
            } else {
                // Callers who are neither a patient nor the requester cannot wrap the key for
                // anyone and are refused.
                throw new AccessDeniedException();
            }
        }

        return dto;
    }

}
