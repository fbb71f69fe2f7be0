// Stand-in for the platform's backend: Prescription PrescriptionService (requests and orderable drugs, encrypted).
package standin.prescription;

import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.common.exceptions.NotAuthorizedException;
import com.jalmenex.life.communication.dto.MessagingTemplateUseCase;
import com.jalmenex.life.communication.dto.Template;
import com.jalmenex.life.participant.dto.InstitutionConfig;
import com.jalmenex.life.prescription.api.PrescriptionService;
import com.jalmenex.life.prescription.dto.OrderableDrugEncrypted;
import com.jalmenex.life.prescription.dto.OrderableDrugResponse;
import com.jalmenex.life.prescription.dto.PrescriptionEncrypted;
import com.jalmenex.life.prescription.dto.PrescriptionStatus;
import com.jalmenex.life.prescription.dto.RequestPrescriptionsRequest;
import com.jalmenex.life.prescription.dto.RequestPrescriptionsResponse;
import org.joda.time.DateTime;
import standin.EncryptedStore;
import standin.StandIn;
import standin.messaging.TemplateServiceStandIn;
import standin.participant.InstitutionAdminServiceStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public class PrescriptionServiceStandIn extends StandIn<PrescriptionService> {

    private final EncryptedStore<PrescriptionEncrypted> prescriptions = new EncryptedStore<>();
    /** The orderable drugs an institution keeps for a patient, by institution id and patient pseudonym. */
    private final Map<String, List<OrderableDrugEncrypted>> drugs = new ConcurrentHashMap<>();

    public RequestPrescriptionsResponse requestPrescriptions(RequestPrescriptionsRequest request,
            String senderInstitutionId) {
        String me = caller();
        RequestPrescriptionsResponse response = new RequestPrescriptionsResponse();
        List<String> ids = new ArrayList<>();
        for (PrescriptionEncrypted p : request.getPrescriptionEncryptedList()) {
            p.setObjVersion(1);
            p.setCreatedOn(DateTime.now());
            p.setModifiedOn(p.getCreatedOn());
            ids.add(prescriptions.add(p, me).getId());
        }
        response.setPrescriptionEncryptedIdList(ids);
        response.setOriginLanguage(request.getLocale());
        response.setMessageTemplate(server.standIn(TemplateServiceStandIn.class).template("PRESCRIPTION_REQUESTED"));
        return response;
    }

    public List<PrescriptionEncrypted> getPrescriptionRequests(Collection<String> institutionIds, byte[] pseudo,
            ListPage listPage) {
        caller();
        Stream<PrescriptionEncrypted> found = prescriptions.byPseudo(pseudo)
                .filter(p -> institutionIds == null || institutionIds.contains(p.getInstitutionId()));
        if (listPage != null) {
            ListPage page = ListPage.checkListPage(listPage, Integer.MAX_VALUE);
            found = found.skip(page.getStart()).limit(page.getRows());
        }
        return found.toList();
    }

    /** For the institution asked, or the patient who asked. */
    public PrescriptionEncrypted getPrescriptionById(String prescriptionId) {
        EncryptedStore.Entry<PrescriptionEncrypted> e = prescriptions.entry(prescriptionId);
        String me = caller();
        if (!me.equals(e.value().getInstitutionId()) && !me.equals(e.storedBy())) {
            throw new NotAuthorizedException("not a party of prescription " + prescriptionId);
        }
        return StandIn.copy(e.value());
    }

    public List<PrescriptionEncrypted> getPendingPrescriptions(String institutionId) {
        return pending(institutionId).map(StandIn::copy).toList();
    }

    public int countPendingPrescriptions(String institutionId) {
        return (int) pending(institutionId).count();
    }

    /** Status and what else is sent, by the institution asked or the patient (matching pseudonym). */
    public Template updatePrescriptions(Collection<PrescriptionEncrypted> updates, MessagingTemplateUseCase useCase,
            String institutionId) {
        String me = caller();
        for (PrescriptionEncrypted u : updates) {
            EncryptedStore.Entry<PrescriptionEncrypted> e = prescriptions.entry(u.getId());
            if (!me.equals(e.value().getInstitutionId())
                    && !(me.equals(e.storedBy()) && Arrays.equals(u.getPseudo(), e.value().getPseudo()))) {
                throw new NotAuthorizedException("not a party of prescription " + u.getId());
            }
            u.setObjVersion(e.value().getObjVersion() + 1);
            u.setModifiedOn(DateTime.now());
            u.setCreatedOn(null);
            prescriptions.update(u);
        }
        return useCase == null ? null : server.standIn(TemplateServiceStandIn.class).template(useCase.name());
    }

    public void deletePrescriptions(Collection<String> prescriptionIds, byte[] pseudo) {
        caller();
        for (String id : prescriptionIds) {
            if (Arrays.equals(pseudo, prescriptions.entry(id).value().getPseudo())) {
                prescriptions.remove(id);
            }
        }
    }

    public OrderableDrugResponse findOrderableDrugs(List<String> institutionIds, byte[] pseudo,
            boolean fromMedications) {
        caller();
        OrderableDrugResponse response = new OrderableDrugResponse();
        List<OrderableDrugEncrypted> found = new ArrayList<>();
        List<InstitutionConfig> configs = new ArrayList<>();
        drugs.forEach((key, list) -> {
            String institution = key.substring(0, key.indexOf('/'));
            if (key.equals(key(institution, pseudo)) && (institutionIds == null || institutionIds.contains(institution))) {
                found.addAll(list);
                if (fromMedications) {
                    configs.add(server.standIn(InstitutionAdminServiceStandIn.class).getInstitutionConfig(institution));
                }
            }
        });
        response.setOrderableDrugEncrypteds(found);
        response.setInstitutionConfigs(configs);
        return response;
    }

    public List<OrderableDrugEncrypted> findOrderableDrugsFromPatient(String institutionId, byte[] patientPseudo) {
        own(institutionId);
        return drugs.getOrDefault(key(institutionId, patientPseudo), List.of());
    }

    public void replaceOrderableDrugs(String institutionId, byte[] patientPseudo,
            List<OrderableDrugEncrypted> orderableDrugs) {
        own(institutionId);
        orderableDrugs.forEach(d -> d.setId(d.getId() != null ? d.getId() : java.util.UUID.randomUUID().toString()));
        drugs.put(key(institutionId, patientPseudo), List.copyOf(orderableDrugs));
    }

    /** The requests kept, oldest first. */
    Stream<PrescriptionEncrypted> requests() {
        return prescriptions.entries().map(EncryptedStore.Entry::value);
    }

    private Stream<PrescriptionEncrypted> pending(String institutionId) {
        own(institutionId);
        return requests().filter(p -> institutionId.equals(p.getInstitutionId()) && p.getStatus() == PrescriptionStatus.REQUESTED);
    }

    private void own(String institutionId) {
        if (!caller().equals(institutionId)) {
            throw new NotAuthorizedException("not institution " + institutionId);
        }
    }

    private static String key(String institutionId, byte[] pseudo) {
        return institutionId + "/" + java.util.Base64.getEncoder().encodeToString(pseudo == null ? new byte[0] : pseudo);
    }

    private String caller() {
        return server.standIn(standin.security.AccountServiceStandIn.class).current().participant.getId();
    }
}
