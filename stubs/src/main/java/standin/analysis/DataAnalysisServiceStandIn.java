// Stand-in for the platform's backend: Analysis DataAnalysisService (pseudonymous participants and their analysable data).
package standin.analysis;

import com.jalmenex.life.analysis.api.DataAnalysisService;
import com.jalmenex.life.analysis.dto.MedicalData;
import com.jalmenex.life.analysis.dto.Participant;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataAnalysisServiceStandIn extends BlindStoreStandIn<DataAnalysisService> {

    private final Map<String, Participant> participants = new ConcurrentHashMap<>();
    private final Map<String, MedicalData> data = new ConcurrentHashMap<>();

    /** Keeps new participants; answers per pseudonym whether it was known already. */
    public Map<String, Boolean> createParticipants(Collection<Participant> list) {
        authorized();
        Map<String, Boolean> known = new HashMap<>();
        for (Participant p : list) {
            known.put(p.getPseudonym(), participants.putIfAbsent(p.getPseudonym(), p) != null);
        }
        return known;
    }

    public void createMedicalDatas(Collection<MedicalData> list) {
        authorized();
        list.forEach(d -> data.put(d.getId(), d));
    }

    public void deleteMedicalDatas(Collection<MedicalData> list) {
        authorized();
        list.forEach(d -> data.remove(d.getId()));
    }

    public boolean hasEntryOfType(String ownerPseudonym, String type) {
        authorized();
        return !entries(ownerPseudonym, type).isEmpty();
    }

    public Boolean hasTenantsDefined(String ownerPseudonym) {
        return hasEntryOfType(ownerPseudonym, "profile_tenant");
    }

    /** The data kept for that owner pseudonym (Base64) of that type (any: null). */
    public List<MedicalData> entries(String ownerPseudonym, String type) {
        return data.values().stream().filter(d -> ownerPseudonym.equals(d.getOwner())
                && (type == null || type.equals(d.getType()))).toList();
    }
}
