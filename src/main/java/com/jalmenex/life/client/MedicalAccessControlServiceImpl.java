/*
 * Builds, signs and submits access rights that let another participant insert, classify or read
 * the logged-in participant's medical data objects (MDOs), and mirrors privacy changes into a
 * medical view. The full grantAccess defaults the validity window, then runs up to three
 * independent steps: classification, write through an insert right, and read. For read, it builds
 * one signed right per MDO the user owns, plus a "root" take right, and sends them all in one
 * addLegacyRights call. Per-MDO rights carry the MDO key encrypted for the recipient, a signature
 * over the plain key and a signature over the right's raw data. All signing uses the credential
 * key held in the shell's login state.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.data.MDO;
import com.jalmenex.life.client.data.MedicalView;
import com.jalmenex.life.client.data.MedicalViewRecord;
import com.jalmenex.life.client.util.CollectionUtils;
import com.jalmenex.life.client.util.KeyHandler;
import com.jalmenex.life.client.util.LoginState;
import com.jalmenex.life.client.util.MdoKeyHandler;
import com.jalmenex.life.client.util.RightsUtil;
import com.jalmenex.life.common.dto.DataFilter;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.medicaldata.api.MedicalDataService;
import com.jalmenex.life.medicaldata.api.RightsService;
import com.jalmenex.life.medicaldata.dto.AccessRight;
import com.jalmenex.life.medicaldata.dto.ClassificationRight;
import com.jalmenex.life.medicaldata.dto.InsertRight;
import com.jalmenex.life.medicaldata.dto.MedicalDataFilter;
import com.jalmenex.life.medicaldata.dto.MedicalDataObject;
import com.jalmenex.life.medicaldata.dto.MedicalViewFilter;
import com.jalmenex.life.medicaldata.dto.MedicalViewRecordEncrypted;
import com.jalmenex.life.medicaldata.dto.Privacy;
import com.jalmenex.life.pki.dto.Participant;
import com.jalmenex.life.pki.dto.ParticipantType;
import com.jalmenex.life.pki.exceptions.ParticipantNotFoundException;
import com.compugroup.vitax.crypto.CryptoEngine;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MedicalAccessControlServiceImpl implements MedicalAccessControlService {
    private static final Logger LOG = LoggerFactory.getLogger(MedicalAccessControlServiceImpl.class);
    /**
     * Validity end applied whenever a caller passes no until time, so such rights stay valid up to
     * this fixed point.
     */
    private static final DateTime defaultEndTime = new DateTime(2099,12,1,12,0);

    private final Shell shell;
    private final RightsService rightsService;
    private final com.jalmenex.life.medicaldata.api.MedicalDataService medicalDataService;
    private final MedicalViewService medicalViewService;
    private final MedicalService medicalService;
    private final CryptoEngine crypt;

    /**
     * Recovers the plain MDO key from an MDO fetched from the server; used when granting read on
     * all owned MDOs and when restoring rights.
     */
    private final MdoKeyHandler keyHandler;

    /**
     * Both remote proxies point at the "MedicalData" backend, while the view and medical services
     * come from the shell.
     */
    public MedicalAccessControlServiceImpl(Shell shell) {
        this.shell = shell;
        this.rightsService = shell.getBackendProxyFactory().createProxy("MedicalData", RightsService.class);
        this.medicalDataService = shell.getBackendProxyFactory().createProxy("MedicalData",
                com.jalmenex.life.medicaldata.api.MedicalDataService.class);
        this.medicalViewService = shell.getMedicalViewService();
        this.medicalService = shell.getMedicalService();
        this.crypt = CryptoEngine.getSoftwareCrypt();
        this.keyHandler = new MdoKeyHandler(shell);
    }

    @Override
    public void grantInsert(@Nonnull String recipient) {
        LOG.debug("Granting insert rights for {}", recipient);
        grantInsert(recipient, null, null);
    }

    /**
     * Insert variant: write and classification are granted, read is not.
     */
    public void grantInsert(@Nonnull String recipient, @Nullable DateTime from, @Nullable DateTime until) {
        LOG.debug("Granting insert rights for {} from {} until {}", recipient, from, until);
        grantAccess(recipient, from, until, false, true, true);
    }

    @Override
    public void grantAccess(@Nonnull String recipientId) {
        LOG.debug("Granting access rights for {}", recipientId);
        grantAccess(recipientId, null, null);
    }

    /**
     * Read variant: read and classification are granted, write is not.
     */
    public void grantAccess(@Nonnull String recipientId, @Nullable DateTime from, @Nullable DateTime until) {
        LOG.debug("Granting access rights for {} from {} until {}", recipientId, from, until);
        grantAccess(recipientId, from, until, true, false, true);
    }

    /**
     * Example: grantInsert("x") arrives with from=null, so a call at 10:41:37.512 yields a window
     * from 10:41:00.000 to the default end. The recipient is looked up before any right is built,
     * so an unknown id fails as BadArgumentException first. The classification right is prepared
     * before write because the insert right is submitted together with it; without write it is
     * submitted alone. Security failures surface as BadStateException.
     */
    @Override
    public void grantAccess(@Nonnull String recipientId, @Nullable DateTime from, @Nullable DateTime until, boolean grantReadAccess, boolean grantWriteAccess, boolean grantClassification) {
        if (from == null) from = DateTime.now().withSecondOfMinute(0).withMillisOfSecond(0); // truncated to the full minute
        if (until == null) until = defaultEndTime;
        LOG.debug("Granting access to {} from {} to {}, readAccess:{}, writeAccess:{}, classification:{}",
                recipientId, from, until, grantReadAccess, grantWriteAccess, grantClassification);
        String currentUserId = shell.getLoginState().getParticipantId();
        try {
            Participant recipient = shell.getParticipantService().getParticipant(recipientId);
            RightsUtil rightsUtil = new RightsUtil(shell);
            ClassificationRight classificationRight = null;
            // Stays null when classification is off; with write on, that null is passed on to
            // addAccessRights.
            if (grantClassification) classificationRight = rightsUtil.prepareClassificationRight(recipientId, shell.getClassificationKey(currentUserId));
            if (grantWriteAccess) grantWriteAccess(recipientId, from, until, rightsUtil, classificationRight);
            if (!grantWriteAccess && grantClassification) rightsService.addClassificationRights(Collections.singleton(classificationRight));
            if (grantReadAccess) grantReadAccess(from, until, currentUserId, recipient);
        } catch (ParticipantNotFoundException e) {
            throw new BadArgumentException(e.getMessage(), e);
        } catch (GeneralSecurityException e) {
            throw new BadStateException(e);
        }
    }

    /**
     * The insert right is prepared by RightsUtil with the user's credential key and is stored in
     * the same call as the classification right.
     */
    private void grantWriteAccess(@Nonnull String recipientId, DateTime from, DateTime until, RightsUtil rightsUtil, ClassificationRight classificationRight) throws GeneralSecurityException {
        InsertRight insertRight = rightsUtil.prepareInsertRight(recipientId, from, until, shell.getLoginState().getCredentialKey());
        rightsService.addAccessRights(insertRight, classificationRight);
    }

    /**
     * The take right is appended after the per-MDO rights so that all of them reach the server in
     * one call; with no owned MDOs, only the take right is sent.
     */
    private void grantReadAccess(DateTime from, DateTime until, String currentUserId, Participant recipient) throws GeneralSecurityException {
        Collection<AccessRight> accessRights = createRightsForAllMdos(from, until, currentUserId, recipient);
        AccessRight right = createTakeRight(from, until, currentUserId, recipient);
        accessRights.add(right);
        rightsService.addLegacyRights(accessRights);
    }

    /**
     * Unlike per-MDO rights, this right has no target MDO and no key; it links the recipient's
     * "root" to the current user. The signature is computed over toRawData only after every
     * validity field is set.
     */
    private AccessRight createTakeRight(@Nullable DateTime from, @Nullable DateTime until, String currentUserId, Participant recipient) throws InvalidKeyException, SignatureException {
        AccessRight right = new AccessRight();
        right.setCreatedOn(DateTime.now());
        right.setIssuer(currentUserId);
        right.setSourceOwner(recipient.getId());
        right.setSourceName("root");
        right.setTargetOwner(currentUserId);
        right.setValidFrom(from);
        right.setValidUntil(until);
        right.setSignature(crypt.ecdsaSign(shell.getLoginState().getCredentialKey(), right.toRawData()));
        right.setSignatureCredentials(shell.getLoginState().getCredentialId());
        return right;
    }

    /**
     * Each MDO key is decrypted before any right is sent, so one undecryptable MDO aborts the
     * whole read grant with BadArgumentException and nothing is stored.
     */
    private Collection<AccessRight> createRightsForAllMdos(DateTime from, DateTime until, String currentUserId, Participant recipient) throws GeneralSecurityException {
        byte[] permissionsToken = shell.getLoginState().getPermissionsToken();
        MedicalDataFilter medicalDataFilter = createMedicalDataFilter(currentUserId, recipient, permissionsToken);
        DataFilter dataFilter = new DataFilter();
        // Projects the entries down to their id, owner and key-owner fields, which is what key
        // decryption and the right need.
        dataFilter.setFilter(Arrays.asList(new String[]{"id", "owner", "creator", "symmetricKeyOwner", "asymmetricKeyOwner"}));
        Collection<MedicalDataObject> entries = medicalDataService.getEntries(medicalDataFilter, dataFilter);
        Collection<AccessRight> accessRights = new ArrayList<>(entries.size());
        for (MedicalDataObject entry : entries) {
            AccessRight right = createAccessRight(from, until, currentUserId, recipient, entry);
            accessRights.add(right);
        }
        return accessRights;
    }

    /**
     * Lists only MDOs owned by the current user, as visible under the user's permissions token.
     */
    private static MedicalDataFilter createMedicalDataFilter(String currentUserId, Participant recipient, byte[] permissionsToken) {
        MedicalDataFilter medicalDataFilter = new MedicalDataFilter();
        medicalDataFilter.setPermissionsToken(permissionsToken);
        medicalDataFilter.setOwner(currentUserId);
        medicalDataFilter.setApplyPrivacyFilter(recipient.getType()!=ParticipantType.P); // the privacy filter applies to all recipients except P participants
        return medicalDataFilter;
    }

    /**
     * Unlike the read part of grantAccess, this uses the keys already held in the client-side
     * MDOs, so nothing is fetched or decrypted. A null or empty collection returns before the
     * recipient is looked up. Null times are defaulted as in grantAccess.
     */
    @Override
    public void grantRead(@Nonnull String recipientId, @Nonnull Collection<MDO> entries, @Nullable DateTime from, @Nullable DateTime until) throws GeneralSecurityException {
        if (CollectionUtils.isEmpty(entries)) return;
        if (from == null) from = DateTime.now().withSecondOfMinute(0).withMillisOfSecond(0); // truncated to the full minute
        if (until == null) until = defaultEndTime;
        String currentUserId = shell.getLoginState().getParticipantId();
        Participant recipient = shell.getParticipantService().getParticipant(recipientId);
        Collection<AccessRight> rights = createAccessRightsForMdo(entries, from, until, currentUserId, recipient);
        rightsService.addLegacyRights(rights);
    }

    private Collection<AccessRight> createAccessRightsForMdo(@Nonnull Collection<MDO> entries, DateTime from, DateTime until, String currentUserId, Participant recipient) throws GeneralSecurityException {
        Collection<AccessRight> rights = new ArrayList<>(entries.size());
        for (MDO entry : entries){
            rights.add(createAccessRightWithKey(from, until, currentUserId, recipient, entry.getKey(), entry.getId()));
        }
        return rights;
    }

    /**
     * A null key from the key handler becomes BadArgumentException naming the MDO id.
     */
    private AccessRight createAccessRight(@Nonnull DateTime from, @Nonnull DateTime until, @Nonnull String currentUserId, @Nonnull Participant recipient, @Nonnull MedicalDataObject entry) throws GeneralSecurityException {
        byte[] mdoKey = keyHandler.decryptKey(entry);
        if (mdoKey == null){
            throw new BadArgumentException("Could not decrypt MDO key of "+entry.getId());
        } else {
            return createAccessRightWithKey(from, until, currentUserId, recipient, mdoKey, entry.getId());
        }
    }

    private AccessRight createAccessRightWithKey(@Nonnull DateTime from, @Nonnull DateTime until, @Nonnull String currentUserId, @Nonnull Participant recipient, @Nonnull byte[] mdoKey, @Nonnull String mdoId) throws GeneralSecurityException {
        AccessRight right = new AccessRight();

        right.setIssuer(currentUserId);
        right.setSourceOwner(recipient.getId());
        right.setSourceName("root");
        right.setTargetOwner(currentUserId);
        right.setTargetMdo(mdoId);
        right.setValidFrom(from);
        right.setValidUntil(until);
        signRightForRecipient(recipient, mdoKey, right);
        return right;
    }

    /**
     * The asymmetric key and the key signature are filled in before toRawData is taken, so the
     * outer signature is computed over the right with its key data in place. The key signature
     * covers the plain MDO key, not the copy encrypted for the recipient.
     */
    private void signRightForRecipient(@Nonnull Participant recipient, @Nonnull byte[] mdoKey, @Nonnull AccessRight right) throws GeneralSecurityException {
        byte[] encryptedForRecipientKey = KeyHandler.encryptForParticipant(recipient, mdoKey);
        right.setAsymmetricKey(encryptedForRecipientKey);
        LoginState loginState = shell.getLoginState();
        right.setKeySignature(crypt.ecdsaSign(loginState.getCredentialKey(), mdoKey));
        right.setKeySignatureCredentials(loginState.getCredentialId());

        byte[] rightBytes = right.toRawData();
        right.setSignature(crypt.ecdsaSign(loginState.getCredentialKey(), rightBytes));
        right.setSignatureCredentials(loginState.getCredentialId());
    }


    /**
     * Passes the recipient and the two flags straight to the rights service; no local state
     * changes.
     */
    public void revokeAccess(@Nonnull String recipientId, boolean revokeRead, boolean revokeWrite) {
        rightsService.revokeRights(recipientId, revokeRead, revokeWrite);
    }

    /**
     * The server update always runs first. Only the DEFAULT and GRANT privacy values add records
     * to a view. If the current participant has no medical view, nothing else happens. Each MDO is
     * fetched on its own, and its symmetric key is stored in a record encrypted under the view's
     * root key.
     */
    public void setMdoPrivacy(@Nonnull Collection<String> mdoIds, @Nonnull Privacy privacy, @Nullable String recipient, boolean updateExistingRights) {
        rightsService.setMdoPrivacy(mdoIds, privacy, recipient, updateExistingRights);
        if (privacy.equals(Privacy.DEFAULT) || privacy.equals(Privacy.GRANT)) {
            /* The newly updated privacy may make the MDOs visible to other participants.
             * Therefore, the MDOs are added to the first medical view of the current participant.
             */
            MedicalViewFilter medicalViewFilter = new MedicalViewFilter();
            medicalViewFilter.setCgmId(shell.getLoginState().getParticipantId());
            Collection<MedicalView> medicalViews = medicalViewService.findMedicalViewsByFilter(medicalViewFilter, null);
            if (!medicalViews.isEmpty()) {
                Collection<MDO> allUserMdos = new ArrayList<>(mdoIds.size());
                for (String id : mdoIds) {
                    allUserMdos.add(medicalService.getEntry(id, MDO.class));
                }
                // "First" means first in the iteration order of the collection the view service
                // returns.
                MedicalView medicalView = medicalViews.iterator().next();
                Collection<MedicalViewRecordEncrypted> toBeAddedBack = new LinkedList<>();
                for (MDO mdo : allUserMdos) {
                    MedicalViewRecord newRecord = new MedicalViewRecord();

                    newRecord.setSymmetricMdoKey(mdo.getKey());
                    newRecord.setMdoId(mdo.getId());
                    newRecord.setMedicalViewId(medicalView.getId());
                    toBeAddedBack.add(medicalViewService.encryptMedicalViewRecord(medicalView.getSymmetricRootKey(), newRecord));
                }
                // The list holds one MDO per id, so it is empty only when mdoIds was empty.
                if (!allUserMdos.isEmpty()) {
                    // only sync if we actually have something to sync
                com.jalmenex.life.medicaldata.api.MedicalViewService medicalViewService =
                        shell.getBackendProxyFactory().createProxy("MedicalData",
                                                                   com.jalmenex.life.medicaldata.api.MedicalViewService.class);
                    // medicalViewService here is the remote proxy declared just above, which
                    // shadows the client-side field used for encrypting the records.
                    medicalViewService.syncMedicalViewRecords(medicalView.getId(), toBeAddedBack, null);
                }
            }
         }
    }

    /**
     * Delegates directly; the result map comes from the rights service unchanged.
     */
    public Map<String, Privacy> getMdoPrivacy(@Nonnull Collection<String> mdoIds, @Nullable String recipient) {
        return rightsService.getMdoPrivacy(mdoIds, recipient);
    }

    @Override
    public void restoreAccessRights(Collection<AccessRight> accessRights) {
        Set<String> mdoIds = new HashSet<>();
        for (AccessRight r : accessRights) {
            mdoIds.add(r.getTargetMdo());
        }
        Collection<MedicalDataObject> encryptedMdos = medicalDataService.getMdoKeys(mdoIds, null, null, null);
        Map<String, MedicalDataObject> mdoById = new HashMap<>();
        for (MedicalDataObject mdo : encryptedMdos) {
            mdoById.put(mdo.getId(), mdo);
        }

        try {
            for (AccessRight r : accessRights) {
                MedicalDataObject mdo = mdoById.get(r.getTargetMdo());
                if (mdo != null) {
                    byte[] mdoKey = keyHandler.decryptKey(mdo);
                    // The recipient is looked up once per right, even when several rights share a
                    // source owner.
                    Participant recipient = shell.getParticipantService().getParticipant(r.getSourceOwner());
                    signRightForRecipient(recipient, mdoKey, r);
                }
            }
            rightsService.addLegacyRights(accessRights);
        } catch (GeneralSecurityException exn) {
            throw new BadStateException("Failed to reconstruct MDO rights", exn);
        }
    }

    @Override
    public String getServiceName() {
        // Fixed name identifying this implementation.
        return "LegacyMedicalAccessControlService";
    }
}
