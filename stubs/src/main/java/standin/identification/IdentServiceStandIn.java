// Stand-in for the platform's backend: Identification IdentService (identification cases of patients).
package standin.identification;

import com.jalmenex.is.identification.api.IdentService;
import com.jalmenex.is.identification.dto.GetProviderCaseInfoRequest;
import com.jalmenex.is.identification.dto.IdentificationStartedResult;
import com.jalmenex.is.identification.dto.ProviderCaseInfoResult;
import com.jalmenex.is.identification.dto.StartIdentificationServiceRequest;
import com.jalmenex.is.identification.dto.UpdateCaseStatusRequest;
import com.jalmenex.life.common.exceptions.ElementNotFoundException;
import standin.StandIn;
import standin.security.AccountServiceStandIn;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class IdentServiceStandIn extends StandIn<IdentService> {

    private static class Case {
        String id;
        String status;
        StartIdentificationServiceRequest request;
    }

    private final List<Case> cases = new CopyOnWriteArrayList<>();

    public IdentificationStartedResult startIdentification(StartIdentificationServiceRequest request) {
        caller();
        Case c = new Case();
        c.id = UUID.randomUUID().toString();
        c.status = "STARTED";
        c.request = request;
        cases.add(c);
        IdentificationStartedResult result = new IdentificationStartedResult();
        result.setCaseId(c.id);
        return result;
    }

    /** The latest case of the patient at the institution. */
    public ProviderCaseInfoResult getProviderCaseInfo(GetProviderCaseInfoRequest request) {
        caller();
        Case c = cases.stream().filter(k -> k.request.getPatientCgmUid().equals(request.getPatientCgmUid())
                && k.request.getInstitutionCgmUid().equals(request.getInstitutionCgmUid()))
                .reduce((a, b) -> b).orElseThrow(() -> new ElementNotFoundException("no identification case"));
        ProviderCaseInfoResult result = new ProviderCaseInfoResult();
        result.setCaseId(c.id);
        result.setIdentificationProvider(c.request.getIdentificationProvider());
        result.setStatus(c.status);
        return result;
    }

    public void updateCaseStatus(UpdateCaseStatusRequest request) {
        caller();
        Case c = cases.stream().filter(k -> k.id.equals(request.getCaseId())
                && k.request.getPatientCgmUid().equals(request.getPatientCgmUid())
                && k.request.getIdentificationProvider().equals(request.getIdentificationProvider()))
                .findFirst().orElseThrow(() -> new ElementNotFoundException("no case " + request.getCaseId()));
        c.status = request.getStatus();
    }

    private String caller() {
        return server.standIn(AccountServiceStandIn.class).current().participant.getId();
    }
}
