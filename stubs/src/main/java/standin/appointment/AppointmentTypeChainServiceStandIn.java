// Stand-in for the platform's backend: Appointment AppointmentTypeChainService (appointment-type chains of a practice).
package standin.appointment;

import com.jalmenex.life.appointment.api.AppointmentTypeChainService;
import com.jalmenex.life.appointment.dto.AppointmentProposal;
import com.jalmenex.life.appointment.dto.appointmenttypechain.AppointmentChainFilter;
import com.jalmenex.life.appointment.dto.appointmenttypechain.AppointmentProposalPath;
import com.jalmenex.life.appointment.dto.appointmenttypechain.AppointmentProposalPathsRequest;
import com.jalmenex.life.appointment.dto.appointmenttypechain.AppointmentTypeChain;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.common.exceptions.NotAuthorizedException;
import standin.StandIn;

import java.util.ArrayList;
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

    /**
     * From each starting proposal, the earliest free offered slot of the chain's next link (link orders count from 1)
     * that comes after the previous one, up to the chain's last link; starts that can't be completed give no path.
     */
    public Collection<AppointmentProposalPath> findAppointmentProposalPaths(AppointmentProposalPathsRequest request) {
        self();
        List<AppointmentProposal> links = server.standIn(AppointmentServiceStandIn.class).freeOfChain(request.getChainId());
        int last = links.stream().map(AppointmentServiceStandIn::linkOrder).max(Integer::compare).orElse(0);
        List<AppointmentProposalPath> paths = new ArrayList<>();
        for (AppointmentProposal start : request.getStartingProposals()) {
            List<AppointmentProposal> path = new ArrayList<>(List.of(start));
            for (int order = AppointmentServiceStandIn.linkOrder(start) + 1; order <= last; order++) {
                AppointmentProposal previous = path.get(path.size() - 1);
                int link = order;
                AppointmentProposal next = links.stream().filter(p -> AppointmentServiceStandIn.linkOrder(p) == link
                        && p.getDate().toLocalDateTime(p.getTime()).isAfter(previous.getDate().toLocalDateTime(previous.getTime())))
                        .findFirst().orElse(null);
                if (next == null) {
                    break;
                }
                path.add(next);
            }
            if (AppointmentServiceStandIn.linkOrder(path.get(path.size() - 1)) >= last) {
                AppointmentProposalPath result = new AppointmentProposalPath();
                result.setProposals(path);
                paths.add(result);
            }
        }
        return paths;
    }
}
