// Stand-in for the platform's backend: MedicalData RightsService (classification rights).
package standin.medicaldata;

import com.jalmenex.life.medicaldata.api.RightsService;
import com.jalmenex.life.medicaldata.dto.ClassificationRight;
import standin.StandIn;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RightsServiceStandIn extends StandIn<RightsService> {

    private final List<ClassificationRight> classificationRights = new CopyOnWriteArrayList<>();

    public void addClassificationRights(Collection<ClassificationRight> rights) {
        classificationRights.addAll(rights);
    }

    /** The rights on the owners' classification keys; with forCurrentUser only those whose recipient is the caller. */
    public List<ClassificationRight> getClassificationRights(List<String> owners, boolean forCurrentUser) {
        String me = session().participantId;
        return classificationRights.stream()
                .filter(r -> owners.contains(r.getOwner()) && (!forCurrentUser || r.getRecipient().equals(me)))
                .toList();
    }
}
