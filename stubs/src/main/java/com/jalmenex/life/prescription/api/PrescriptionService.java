// Stand-in for the platform's API: prescription backend service.
package com.jalmenex.life.prescription.api;

import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.communication.dto.MessagingTemplateUseCase;
import com.jalmenex.life.communication.dto.Template;
import com.jalmenex.life.prescription.dto.OrderableDrugEncrypted;
import com.jalmenex.life.prescription.dto.OrderableDrugResponse;
import com.jalmenex.life.prescription.dto.PrescriptionEncrypted;
import com.jalmenex.life.prescription.dto.RequestPrescriptionsRequest;
import com.jalmenex.life.prescription.dto.RequestPrescriptionsResponse;
import java.util.Collection;
import java.util.List;

public interface PrescriptionService {
    RequestPrescriptionsResponse requestPrescriptions(RequestPrescriptionsRequest request, String senderInstitutionId);
    List<PrescriptionEncrypted> getPrescriptionRequests(Collection<String> institutionIds, byte[] pseudo, ListPage listPage);
    PrescriptionEncrypted getPrescriptionById(String prescriptionId);
    List<PrescriptionEncrypted> getPendingPrescriptions(String institutionId);
    int countPendingPrescriptions(String institutionId);
    Template updatePrescriptions(Collection<PrescriptionEncrypted> prescriptions, MessagingTemplateUseCase useCase, String institutionId);
    void deletePrescriptions(Collection<String> prescriptionIds, byte[] pseudo);
    OrderableDrugResponse findOrderableDrugs(List<String> institutionIds, byte[] pseudo, boolean fromMedications);
    List<OrderableDrugEncrypted> findOrderableDrugsFromPatient(String institutionId, byte[] patientPseudo);
    void replaceOrderableDrugs(String institutionId, byte[] patientPseudo, List<OrderableDrugEncrypted> orderableDrugs);
}
