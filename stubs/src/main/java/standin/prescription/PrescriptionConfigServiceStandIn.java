// Stand-in for the platform's backend: Prescription PrescriptionConfigService (request counts for the usage statistics).
package standin.prescription;

import com.jalmenex.life.prescription.api.PrescriptionConfigService;
import org.joda.time.DateTime;
import standin.StandIn;

public class PrescriptionConfigServiceStandIn extends StandIn<PrescriptionConfigService> {

    /** The prescription requests made to the institution in the time span. */
    public Long getCountAllPrescriptions(String institutionId, DateTime from, DateTime until) {
        return server.standIn(PrescriptionServiceStandIn.class).requests()
                .filter(p -> institutionId.equals(p.getInstitutionId()) && within(p.getCreatedOn(), from, until))
                .count();
    }
}
