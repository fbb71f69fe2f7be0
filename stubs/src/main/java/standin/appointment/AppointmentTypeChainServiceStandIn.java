// Stand-in for the platform's backend: Appointment AppointmentTypeChainService (appointment-type chains of a practice).
package standin.appointment;

import com.jalmenex.life.appointment.api.AppointmentTypeChainService;
import com.jalmenex.life.appointment.dto.appointmenttypechain.AppointmentChainFilter;
import com.jalmenex.life.appointment.dto.appointmenttypechain.AppointmentProposalPath;
import com.jalmenex.life.appointment.dto.appointmenttypechain.AppointmentProposalPathsRequest;
import com.jalmenex.life.appointment.dto.appointmenttypechain.AppointmentTypeChain;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.common.exceptions.NotAuthorizedException;
import standin.StandIn;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AppointmentTypeChainServiceStandIn extends StandIn<AppointmentTypeChainService> {

    /** Chain id -> the chain and the practice that keeps it. */
    private final Map<String, AppointmentTypeChain> chains = new ConcurrentHashMap<>();
    private final Map<String, String> owners = new ConcurrentHashMap<>();

    private String self() {
        return server.standIn(AppointmentServiceStandIn.class).self();
    }

    public Collection<AppointmentTypeChain> getAppointmentTypeChainsByFilter(AppointmentChainFilter filter,
            ListPage page) {
        String me = self();
        return AppointmentServiceStandIn.page(chains.values().stream().filter(c -> me.equals(owners.get(c.getId()))), page);
    }

    public Collection<AppointmentTypeChain> createAppointmentTypeChains(Collection<AppointmentTypeChain> created) {
        String me = self();
        for (AppointmentTypeChain c : created) {
            c.setId(UUID.randomUUID().toString());
            chains.put(c.getId(), c);
            owners.put(c.getId(), me);
        }
        return created;
    }

    public Collection<AppointmentTypeChain> updateAppointmentTypeChains(Collection<AppointmentTypeChain> updated) {
        return updated.stream().map(c -> {
            AppointmentTypeChain stored = own(c.getId());
            AppointmentServiceStandIn.merge(stored, c);
            return stored;
        }).toList();
    }

    public void deleteAppointmentTypeChains(Collection<String> chainIds) {
        chainIds.forEach(id -> {
            own(id);
            chains.remove(id);
        });
    }

    private AppointmentTypeChain own(String id) {
        AppointmentTypeChain c = id == null ? null : chains.get(id);
        if (c == null || !self().equals(owners.get(id))) {
            throw new NotAuthorizedException("no appointment type chain " + id + " of yours");
        }
        return c;
    }

    /** Paths are computed from a practice's calendar, which the stand-in doesn't have: none. */
    public Collection<AppointmentProposalPath> findAppointmentProposalPaths(AppointmentProposalPathsRequest request) {
        self();
        return List.of();
    }
}
