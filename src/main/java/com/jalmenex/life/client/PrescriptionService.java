/*
 * Declares the prescription request contract: requesting prescriptions for an institution,
 * listing, cancelling and processing requests, deleting answered ones, and reading or counting
 * pending ones. It also finds and synchronizes the orderable drugs of institutions or of a
 * patient.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.data.prescription.OrderableDrug;
import com.jalmenex.life.client.data.prescription.PrescriptionRequest;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.core.LifeService;
import com.jalmenex.life.prescription.dto.CustomDeliveryOption;
import java.util.Collection;
import java.util.List;

public interface PrescriptionService extends LifeService {
    /**
     * Takes an institution uid, the requests, a CustomDeliveryOption and a country string, and
     * returns a List of PrescriptionRequest.
     */
    List<PrescriptionRequest> requestPrescriptions (String institutionUid, List<PrescriptionRequest> prescriptions, CustomDeliveryOption customDeliveryOption, String country);
    Collection<PrescriptionRequest> getMyPrescriptionRequests(Collection<String> institutionIds, ListPage listPage);
    void cancelPrescriptionRequests (Collection<String> prescriptionIds);
    List<OrderableDrug> findOrderableDrugs(List<String> institutionIds, boolean getOrderableDrugsFromMedications);
    void deleteAnsweredPrescriptionRequests (Collection<String> prescriptionIds);
    Collection<PrescriptionRequest> getPendingPrescriptions ();
    /**
     * Returns a primitive int, so there is always a count and never null, unlike the collection
     * from getPendingPrescriptions.
     */
    int countPendingPrescriptions();
    void synchronizeOrderableDrugs (String patientCgmUid, Collection<OrderableDrug> drugs);
    Collection<OrderableDrug> findOrdableDrugsFromPatient (String patientCgmUid);
    /**
     * The boolean skipNotification is the only switch this contract offers over notification.
     */
    void processPrescriptionRequests (Collection<PrescriptionRequest> prescriptions, boolean skipNotification);
}
