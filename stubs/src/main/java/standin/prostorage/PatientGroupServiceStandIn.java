// Stand-in for the platform's backend: ProStorage PatientGroupService (an institution's plain patient groups).
package standin.prostorage;

import com.jalmenex.life.common.exceptions.ElementNotFoundException;
import com.jalmenex.life.prostorage.api.PatientGroupService;
import com.jalmenex.life.prostorage.dto.PatientGroup;
import standin.StandIn;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PatientGroupServiceStandIn extends StandIn<PatientGroupService> {

    /** Institution id -> group id -> group. */
    private final Map<String, Map<String, PatientGroup>> groups = new ConcurrentHashMap<>();

    private Map<String, PatientGroup> mine() {
        return groups.computeIfAbsent(me(), k -> new ConcurrentHashMap<>());
    }

    public Collection<PatientGroup> createPatientGroups(Collection<PatientGroup> list) {
        list.forEach(g -> {
            g.setId(UUID.randomUUID().toString());
            mine().put(g.getId(), g);
        });
        return list;
    }

    public Collection<PatientGroup> updatePatientGroups(Collection<PatientGroup> list) {
        list.forEach(g -> {
            getPatientGroupById(g.getId());
            mine().put(g.getId(), g);
        });
        return list;
    }

    /** Deletes the groups of those exIds and answers them. */
    public Collection<PatientGroup> deletePatientGroups(Collection<String> exIds) {
        Collection<PatientGroup> deleted = findPatientGroupsByExIds(exIds);
        deleted.forEach(g -> mine().remove(g.getId()));
        return deleted;
    }

    public PatientGroup getPatientGroupById(String id) {
        PatientGroup g = id == null ? null : mine().get(id);
        if (g == null) {
            throw new ElementNotFoundException("no patient group " + id);
        }
        return g;
    }

    public Collection<PatientGroup> findPatientGroupsByExIds(Collection<String> exIds) {
        return mine().values().stream().filter(g -> exIds.contains(g.getExId())).toList();
    }

    public Collection<PatientGroup> getAllPatientGroups() {
        return mine().values();
    }
}
