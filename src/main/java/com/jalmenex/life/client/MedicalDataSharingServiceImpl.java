/*
 * Lets the current participant share selected MDOs with a recipient, list what is shared and with
 * whom, and revoke that access. Sharing goes through MedicalAccessControlService.grantRead, which
 * signs the per-MDO rights. Listing and revocation call the platform RightsService directly. Null
 * arguments are rejected by LifePreconditions, and empty collections return early without a remote
 * call.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.data.MDO;
import com.jalmenex.life.core.validation.LifePreconditions;
import com.jalmenex.life.medicaldata.api.RightsService;
import com.jalmenex.life.medicaldata.dto.AccessRight;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.DateTime;

public class MedicalDataSharingServiceImpl implements MedicalDataSharingService {

    private final RightsService platformRightsService;
    private final MedicalAccessControlService medicalAccessControlService;

    /**
     * Package-private: both collaborators are supplied by the creating code.
     */
    MedicalDataSharingServiceImpl(RightsService platformRightsService, MedicalAccessControlService medicalAccessControlService) {
        this.platformRightsService = platformRightsService;
        this.medicalAccessControlService = medicalAccessControlService;
    }

    public void shareMedicalData(@Nonnull String recipientId, @Nonnull Collection<MDO> medicalData, @Nullable DateTime from, @Nullable DateTime until) {
        LifePreconditions.checkNotNull(recipientId, "The recipient must be specified.");
        LifePreconditions.checkNotNull(medicalData, "medicalData must be specified.");
        if (medicalData.isEmpty()) return; // nothing to share
        try {
            // Null from or until is defaulted inside grantRead.
            medicalAccessControlService.grantRead(recipientId, medicalData, from, until);
        } catch (GeneralSecurityException e) {
            // The checked security exception is rethrown unchecked, with the recipient id in the
            // message.
            throw new IllegalStateException(String.format("Could not grant access rights for recipient %s", recipientId), e);
        }
    }

    public Collection<String> getMedicalDataIdsSharedWithRecipient(@Nonnull String recipientId) {
        // Unlike the other methods, an empty recipient id is rejected here as well as null.
        LifePreconditions.checkNotNullOrEmpty(recipientId, "The id of the share recipient must be specified.");
        // Passing the current time limits the result to rights the service considers valid now;
        // each right contributes its target MDO id in order.
        final Collection<AccessRight> accessRights = platformRightsService.getAccessRightsForRecipient(recipientId, DateTime.now());
        final Collection<String> mdoIds = new ArrayList<>(accessRights.size());
        for (AccessRight accessRight : accessRights) {
            mdoIds.add(accessRight.getTargetMdo());
        }
        return mdoIds;
    }

    public Collection<String> revokeMedicalDataAccess(@Nonnull String recipientId, @Nonnull Collection<String> medicalDataIds) {
        LifePreconditions.checkNotNull(recipientId, "The recipient must be specified.");
        LifePreconditions.checkNotNull(medicalDataIds, "The medicalData must be specified.");
        if (medicalDataIds.isEmpty()) return Collections.emptyList();

       // Returns whatever the rights service reports for the revocation.
       return platformRightsService.revokeLegacyRights(recipientId, medicalDataIds);
    }

    public Set<String> getListOfRecipients() {
        return platformRightsService.getAllRecipientsOfSharedMedicalData();
    }

    /**
     * Revokes per recipient one call at a time and discards each returned collection; an empty id
     * list makes every call return at once.
     */
    public void revokeMedicalDataAccessForAllRecipients(Collection<String> medicalDataIds) {
        LifePreconditions.checkNotNull(medicalDataIds, "The medicalData must be specified.");

        Set<String> recipients = getListOfRecipients();
        for (String recipientId : recipients)
            revokeMedicalDataAccess(recipientId, medicalDataIds);
    }

    @Override
    public String getServiceName() {
        return "LegacyMedicalDataSharingService";
    }
}
