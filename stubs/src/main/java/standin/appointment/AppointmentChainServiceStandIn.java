// Stand-in for the platform's backend: Appointment AppointmentChainService (chained appointments, kept with the others).
package standin.appointment;

import com.jalmenex.life.appointment.api.AppointmentChainService;
import com.jalmenex.life.appointment.dto.AppointmentChangeType;
import com.jalmenex.life.appointment.dto.AppointmentEncrypted;
import com.jalmenex.life.appointment.dto.AppointmentRequest;
import com.jalmenex.life.appointment.dto.AppointmentStatus;
import com.jalmenex.life.appointment.dto.appointmenttypechain.AppointmentChainResponseResult;
import com.jalmenex.life.appointment.dto.appointmenttypechain.RequestAppointmentChainResponse;
import com.jalmenex.life.common.exceptions.NotAuthorizedException;
import standin.StandIn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public class AppointmentChainServiceStandIn extends StandIn<AppointmentChainService> {

    private AppointmentServiceStandIn appointments() {
        return server.standIn(AppointmentServiceStandIn.class);
    }

    /** Keeps every requested appointment under one new chain group. */
    public RequestAppointmentChainResponse requestAppointmentsChain(List<AppointmentRequest> requests) {
        String group = UUID.randomUUID().toString();
        requests.forEach(r -> r.getAppointment().setChainGroupId(group));
        return chainResponse(requests, null);
    }

    /** Each request replaces its old appointment, which is marked ADJUSTED_CANCELLED; the chain group stays. */
    public RequestAppointmentChainResponse adjustChainedAppointments(List<AppointmentRequest> requests) {
        AppointmentServiceStandIn appointments = appointments();
        synchronized (appointments) {
            List<AppointmentEncrypted> originals = new ArrayList<>();
            for (AppointmentRequest r : requests) {
                AppointmentEncrypted old = appointments.stored(r.getOldAppointmentId());
                if (!appointments.writable(old, r.getAppointment())) {
                    throw new NotAuthorizedException("not allowed to change appointment " + old.getId());
                }
                originals.add(AppointmentServiceStandIn.copy(old));
                old.setStatus(AppointmentStatus.ADJUSTED_CANCELLED);
                r.getAppointment().setChainGroupId(old.getChainGroupId());
            }
            return chainResponse(requests, originals);
        }
    }

    private RequestAppointmentChainResponse chainResponse(List<AppointmentRequest> requests,
            List<AppointmentEncrypted> originals) {
        RequestAppointmentChainResponse response = new RequestAppointmentChainResponse();
        response.setRequestedAppointments(new ArrayList<>());
        for (int i = 0; i < requests.size(); i++) {
            response.getRequestedAppointments().add(appointments().book(requests.get(i),
                    originals == null ? null : originals.get(i)));
        }
        return response;
    }

    public Collection<AppointmentChainResponseResult> processChainedAppointments(
            Collection<AppointmentEncrypted> appointments, boolean skipNotification) {
        return byChain(appointments().updateAppointment(appointments));
    }

    public Collection<AppointmentChainResponseResult> createChainedAppointments(
            Collection<AppointmentEncrypted> appointments) {
        appointments().requireLogin();
        return byChain(appointments.stream().map(a -> appointments().create(a, AppointmentStatus.ACCEPTED)).toList());
    }

    public Collection<AppointmentChainResponseResult> adjustChainedAppointmentsPractice(
            Collection<AppointmentEncrypted> appointments, Map<String, AppointmentChangeType> changeTypes,
            boolean skipNotification) {
        return processChainedAppointments(appointments, skipNotification);
    }

    /** One result per chain group. */
    private static Collection<AppointmentChainResponseResult> byChain(Collection<AppointmentEncrypted> stored) {
        Map<String, List<AppointmentEncrypted>> groups = stored.stream().collect(Collectors.groupingBy(
                a -> String.valueOf(a.getChainGroupId()), LinkedHashMap::new, Collectors.toList()));
        return groups.values().stream().map(g -> {
            AppointmentChainResponseResult r = new AppointmentChainResponseResult();
            r.setAppointmentsEncrypted(g);
            return r;
        }).toList();
    }
}
