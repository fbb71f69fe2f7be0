// Stand-in for the platform's API: appointment type chain backend service.
package com.jalmenex.life.appointment.api;

import com.jalmenex.life.appointment.dto.appointmenttypechain.AppointmentChainFilter;
import com.jalmenex.life.appointment.dto.appointmenttypechain.AppointmentProposalPath;
import com.jalmenex.life.appointment.dto.appointmenttypechain.AppointmentProposalPathsRequest;
import com.jalmenex.life.appointment.dto.appointmenttypechain.AppointmentTypeChain;
import com.jalmenex.life.common.dto.ListPage;
import java.util.Collection;

public interface AppointmentTypeChainService {
    Collection<AppointmentTypeChain> getAppointmentTypeChainsByFilter(AppointmentChainFilter filter, ListPage page);

    Collection<AppointmentTypeChain> createAppointmentTypeChains(Collection<AppointmentTypeChain> chains);

    Collection<AppointmentTypeChain> updateAppointmentTypeChains(Collection<AppointmentTypeChain> chains);

    void deleteAppointmentTypeChains(Collection<String> chainIds);

    Collection<AppointmentProposalPath> findAppointmentProposalPaths(AppointmentProposalPathsRequest request);
}
