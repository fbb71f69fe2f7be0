// Stand-in for the platform's backend: MedicalData EmergencyDataService (a patient's emergency data set).
package standin.medicaldata;

import com.jalmenex.life.common.exceptions.ElementNotFoundException;
import com.jalmenex.life.common.exceptions.NotAuthorizedException;
import com.jalmenex.life.medicaldata.api.EmergencyDataService;
import com.jalmenex.life.medicaldata.dto.EmergencyEntry;
import com.jalmenex.life.medicaldata.dto.MedicalDataObject;
import standin.StandIn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EmergencyDataServiceStandIn extends StandIn<EmergencyDataService> {

    /** Per owner: object id -> its key encrypted with the emergency key. */
    private final Map<String, Map<String, byte[]>> entries = new ConcurrentHashMap<>();

    /** The owner adds own objects to the emergency data set. */
    public void createEntries(Collection<EmergencyEntry> entries) {
        String me = MedicalDataServiceStandIn.caller();
        MedicalDataServiceStandIn mds = server.standIn(MedicalDataServiceStandIn.class);
        for (EmergencyEntry e : entries) {
            if (!me.equals(mds.entry(e.getMdoId()).mdo.getOwner())) {
                throw new NotAuthorizedException("not the owner of " + e.getMdoId());
            }
        }
        Map<String, byte[]> own = mine();
        entries.forEach(e -> own.put(e.getMdoId(), e.getEmergencyKey()));
    }

    public void deleteEntries(Collection<String> mdoIds) {
        mine().keySet().removeAll(mdoIds);
    }

    /**
     * The emergency data set of the caller: in an emergency PIN session each object with its key copy encrypted with
     * the emergency key, for the owner with the owner's own key copies.
     */
    public Collection<MedicalDataObject> getEntries() {
        List<MedicalDataObject> result = new ArrayList<>();
        for (String id : mine().keySet()) {
            try {
                result.add(getEntry(id));
            } catch (ElementNotFoundException deleted) {
                // a deleted object leaves the emergency data set
            }
        }
        return result;
    }

    public MedicalDataObject getEntry(String mdoId) {
        byte[] key = mine().get(mdoId);
        if (key == null) {
            throw new ElementNotFoundException("no emergency entry " + mdoId);
        }
        MedicalDataServiceStandIn mds = server.standIn(MedicalDataServiceStandIn.class);
        return "EmergencyPin".equals(session().values.get("claimType")) ? mds.copyWithSymmetricKey(mdoId, key)
                : mds.getEntry(mdoId);
    }

    public Collection<String> getEntryIds() {
        return new ArrayList<>(mine().keySet());
    }

    private Map<String, byte[]> mine() {
        return entries.computeIfAbsent(MedicalDataServiceStandIn.caller(), k -> new ConcurrentHashMap<>());
    }
}
