/*
 * Thin client-side wrapper that checks its arguments and then forwards each call unchanged to the
 * platform appointment type chain service, returning the platform's result as is.
 */
package com.jalmenex.life.client;

import static com.jalmenex.life.core.validation.LifePreconditions.checkNotNull;
import static com.jalmenex.life.core.validation.LifePreconditions.checkNotNullOrEmpty;

import com.jalmenex.life.appointment.dto.appointmenttypechain.AppointmentChainFilter;
import com.jalmenex.life.appointment.dto.appointmenttypechain.AppointmentProposalPath;
import com.jalmenex.life.appointment.dto.appointmenttypechain.AppointmentProposalPathsRequest;
import com.jalmenex.life.appointment.dto.appointmenttypechain.AppointmentTypeChain;
import com.jalmenex.life.common.dto.ListPage;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The implementation of {@link AppointmentTypeChainService}.
 */
public class AppointmentTypeChainServiceImpl implements AppointmentTypeChainService {

    @Override
    public String getServiceName() {
        return "AppointmentTypeChainService";
    }

    /**
     * The platform service that every method here delegates to; no state beyond this reference is
     * kept.
     */
    private final com.jalmenex.life.appointment.api.AppointmentTypeChainService platformAppointmentTypeChainService;

    public AppointmentTypeChainServiceImpl(final com.jalmenex.life.appointment.api.AppointmentTypeChainService platformAppointmentTypeChainService) {
        this.platformAppointmentTypeChainService = platformAppointmentTypeChainService;
    }

    @Nonnull
    public Collection<AppointmentTypeChain> getAppointmentTypeChainsByFilter(@Nonnull final AppointmentChainFilter appointmentChainFilter, @Nullable final ListPage page) {
        // The filter must pass checkNotNullOrEmpty before delegation, while a null page is passed
        // through to the platform untouched.
        checkNotNullOrEmpty(appointmentChainFilter, "appointmentChainFilter must be provided for for getAppointmentTypeChainsByFilter.");
        return platformAppointmentTypeChainService.getAppointmentTypeChainsByFilter(appointmentChainFilter, page);
    }

    public Collection<AppointmentTypeChain> createAppointmentTypeChains(@Nonnull final Collection<AppointmentTypeChain> appointmentTypeChains) {
        // A null or empty collection is rejected before anything reaches the platform.
        checkNotNullOrEmpty(appointmentTypeChains, "appointmentTypeChains must be provided for createAppointmentTypeChains.");
        return platformAppointmentTypeChainService.createAppointmentTypeChains(appointmentTypeChains);
    }

    @Nonnull
    public Collection<AppointmentTypeChain> updateAppointmentTypeChains(@Nonnull final Collection<AppointmentTypeChain> appointmentTypeChains) {
        // Same non-empty rule as create; the updated chains come back from the platform unchanged.
        checkNotNullOrEmpty(appointmentTypeChains, "appointmentTypeChains must be provided for updateAppointmentTypeChains.");
        return platformAppointmentTypeChainService.updateAppointmentTypeChains(appointmentTypeChains);
    }

    @Nonnull
    public Collection<AppointmentProposalPath> findAppointmentProposalPaths(@Nonnull final AppointmentProposalPathsRequest proposalRequest) {
        // Checks the request plus the two fields the path search depends on: a non-empty set of
        // starting proposals and a chain id.
        checkNotNull(proposalRequest, "proposalRequest must be provided for findAppointmentProposalPaths");
        checkNotNullOrEmpty(proposalRequest.getStartingProposals(), "startingProposals must be set in the appointmentProposalPathsRequest");
        checkNotNull(proposalRequest.getChainId(), "chainId must be set in the appointmentProposalPathsRequest");
        return platformAppointmentTypeChainService.findAppointmentProposalPaths(proposalRequest);
    }

    public void deleteAppointmentTypeChains(@Nonnull final Collection<String> appointmentTypeChainIds) {
        // Null or empty id collections are rejected; the deletion result from the platform is not
        // returned.
        checkNotNullOrEmpty(appointmentTypeChainIds, "appointmentTypeChainIds must be provided for deleteAppointmentTypeChains.");
        platformAppointmentTypeChainService.deleteAppointmentTypeChains(appointmentTypeChainIds);
    }
}
