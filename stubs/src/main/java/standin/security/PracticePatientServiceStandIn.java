// Stand-in for the platform's backend: Security PracticePatientService (a practice's CGM patients).
package standin.security;

import com.jalmenex.life.security.api.PracticePatientService;
import com.jalmenex.life.shared.cdm.Patient;
import standin.StandIn;
import standin.participant.InstitutionAdminServiceStandIn;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class PracticePatientServiceStandIn extends StandIn<PracticePatientService> {

    /** Those of the patients that gave the calling institution their pseudonym. */
    public Collection<Patient> getPatientsByIdList(List<String> patientIds) {
        String me = me();
        InstitutionAdminServiceStandIn admin = server.standIn(InstitutionAdminServiceStandIn.class);
        AccountServiceStandIn accounts = server.standIn(AccountServiceStandIn.class);
        return patientIds.stream().filter(id -> admin.knows(me, id)).map(accounts::account).filter(Objects::nonNull)
                .map(a -> {
                    Patient p = new Patient();
                    p.setCgmId(a.participant.getId());
                    p.setCgmNumber(a.number);
                    p.setPersonalData(a.personalData);
                    return p;
                }).toList();
    }
}
