/*
 * Looks up patients by id list for a practice: it rejects a null list and delegates the query to
 * the platform practice patient service, returning its result unchanged.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.core.validation.LifePreconditions;
import com.jalmenex.life.shared.cdm.Patient;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

public class PracticePatientServiceImpl implements PracticePatientService {

    private final com.jalmenex.life.security.api.PracticePatientService platformPracticePatientService;

    public PracticePatientServiceImpl(com.jalmenex.life.security.api.PracticePatientService platformPracticePatientService) {
        this.platformPracticePatientService = platformPracticePatientService;
    }

    @Nonnull
    @Override
    public Collection<Patient> getPatientsByIdList(@Nonnull List<String> vxPatientUIds) {
        // Only null is rejected; an empty list is passed on to the platform.
        LifePreconditions.checkNotNull(vxPatientUIds, "vxPatientUIds may not be null!");

        return platformPracticePatientService.getPatientsByIdList(vxPatientUIds);
    }

    @Override
    public String getServiceName() {
        return "LegacyPracticePatientService";
    }
}
