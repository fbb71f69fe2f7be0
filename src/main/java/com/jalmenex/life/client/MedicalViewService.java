/*
 * Declares client operations on medical views: creating a view of a type; creating, granting,
 * finding and deleting accesses to views; logging in or requesting access by token; encrypting
 * view records with a symmetric root key; syncing and adding MDOs; and reading MDO content whole
 * or by byte range through an access id.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.data.MDO;
import com.jalmenex.life.client.data.MedicalView;
import com.jalmenex.life.client.data.MedicalViewAccess;
import com.jalmenex.life.client.data.MedicalViewRecord;
import com.jalmenex.life.core.LifeService;
import com.jalmenex.life.medicaldata.dto.MedicalViewAccessFilter;
import com.jalmenex.life.medicaldata.dto.MedicalViewFilter;
import com.jalmenex.life.medicaldata.dto.MedicalViewRecordEncrypted;
import com.jalmenex.life.medicaldata.dto.MedicalViewType;
import com.jalmenex.life.security.exceptions.AuthenticationException;
import org.joda.time.DateTime;
import java.security.GeneralSecurityException;
import java.security.interfaces.ECPrivateKey;
import java.util.Collection;

public interface MedicalViewService extends LifeService {
    MedicalView createMedicalView(MedicalViewType type);
    /**
     * Creating and deleting a fixed access both take the account password and may throw
     * AuthenticationException, and creation may also throw GeneralSecurityException.
     */
    MedicalViewAccess createFixedMedicalViewAccess(String password, MedicalView medicalView, String recipientName) throws AuthenticationException, GeneralSecurityException;
    void deleteFixedMedicalViewAccess(String password, MedicalViewAccess medicalViewAccess) throws AuthenticationException;
    MedicalView loginFixedMedicalViewAccess(String token) throws AuthenticationException;
    MedicalViewRecordEncrypted encryptMedicalViewRecord(byte[] medicalViewSymmetricRootKey, MedicalViewRecord medicalViewRecord);
    Collection<MedicalView> findMedicalViewsByFilter(MedicalViewFilter filter, Collection<MedicalViewAccess> accesses);
    MedicalViewAccess createMedicalViewAccess(DateTime expiresOn);
    /**
     * Requesting access by token returns an EC private key, and the token lookup below takes an
     * ECPrivateKey as its second argument.
     */
    ECPrivateKey requestMedicalViewAccess(String medicalViewToken, String receiverName);
    Collection<MedicalViewAccess> findMedicalViewAccessByFilter(MedicalViewAccessFilter filter);
    MedicalViewAccess getMedicalViewAccessByToken(String token, ECPrivateKey privateKey);
    void deleteMedicalView(String id);
    MedicalViewAccess grantMedicalViewAccess(MedicalViewAccess medicalViewAccess, MedicalView medicalView);
    void syncMedicalViewMDOs(MedicalView medicalView);
    void addMedicalDataToMedicalDataView(MedicalView medicalView, Collection<MDO> mdos);
    MedicalView findMedicalViewByAccess(MedicalViewAccess medicalViewAccess);
    byte[] getMdoContent(MDO mdo, String thumbnailId, String medicalViewAccessId);
    /**
     * The partial read adds from and to offsets to the parameters of the whole-content read.
     */
    byte[] getPartialMdoContent(MDO mdo, String thumbnailId, String medicalViewAccessId, int from, int to);
}
