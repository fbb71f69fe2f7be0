// Stand-in for the platform's backend: MedicalData ActionService (action contexts of medical data objects).
package standin.medicaldata;

import com.jalmenex.life.medicaldata.api.ActionService;
import standin.StandIn;

import java.util.Collection;

public class ActionServiceStandIn extends StandIn<ActionService> {

    public void removeAction(Collection<String> mdoIds, Collection<byte[]> actionContexts) {
        server.standIn(MedicalDataServiceStandIn.class).removeActionContexts(mdoIds, actionContexts);
    }
}
