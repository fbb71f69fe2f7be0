/*
 * Declares client operations on appointment type chains: a filtered lookup, batch create and
 * update, batch delete by id, and a search for proposal paths driven by one request object.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.appointment.dto.appointmenttypechain.AppointmentChainFilter;
import com.jalmenex.life.appointment.dto.appointmenttypechain.AppointmentProposalPath;
import com.jalmenex.life.appointment.dto.appointmenttypechain.AppointmentProposalPathsRequest;
import com.jalmenex.life.appointment.dto.appointmenttypechain.AppointmentTypeChain;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.core.LifeService;
import java.util.Collection;

public interface AppointmentTypeChainService extends LifeService {
    /**
     * Pairs the filter with a ListPage, so results are read page by page.
     */
    Collection<AppointmentTypeChain> getAppointmentTypeChainsByFilter(AppointmentChainFilter appointmentChainFilter, ListPage page);
    /**
     * Create and update both work on whole collections and return a collection of chains.
     */
    Collection<AppointmentTypeChain> createAppointmentTypeChains(Collection<AppointmentTypeChain> appointmentTypeChains);
    Collection<AppointmentTypeChain> updateAppointmentTypeChains(Collection<AppointmentTypeChain> appointmentTypeChains);
    Collection<AppointmentProposalPath> findAppointmentProposalPaths(AppointmentProposalPathsRequest proposalRequest);
    /**
     * Deletes by id only and returns nothing, so no per-id outcome reaches the caller.
     */
    void deleteAppointmentTypeChains(Collection<String> appointmentTypeChainIds);
}
