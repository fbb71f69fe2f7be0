// Stand-in for the platform's API: backend service for rights on medical data (module "MedicalData").
package com.jalmenex.life.medicaldata.api;

import com.jalmenex.life.common.dto.GrantedRight;
import com.jalmenex.life.medicaldata.dto.AccessRight;
import com.jalmenex.life.medicaldata.dto.ClassificationRight;
import com.jalmenex.life.medicaldata.dto.InsertRight;
import com.jalmenex.life.medicaldata.dto.Privacy;
import org.joda.time.DateTime;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface RightsService {
    void addAccessRights(InsertRight insertRight, ClassificationRight classificationRight);

    void addClassificationRights(Collection<ClassificationRight> rights);

    void addLegacyRights(Collection<AccessRight> rights);

    Collection<AccessRight> getAccessRightsForRecipient(String recipientId, DateTime at);

    Set<String> getAllRecipientsOfSharedMedicalData();

    List<ClassificationRight> getClassificationRights(List<String> owners, boolean forCurrentUser);

    Collection<GrantedRight> getGrantedRightsByOwner(String ownerId);

    Collection<GrantedRight> getGrantedRightsByRecipient(String recipientId);

    boolean hasInsertRight(String ownerId, String recipientId);

    Collection<String> revokeLegacyRights(String recipientId, Collection<String> mdoIds);

    void revokeRights(String recipientId, boolean revokeRead, boolean revokeWrite);

    void setMdoPrivacy(Collection<String> mdoIds, Privacy privacy, String recipientId, boolean updateExistingRights);

    Map<String, Privacy> getMdoPrivacy(Collection<String> mdoIds, String recipientId);
}
