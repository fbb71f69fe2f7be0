/*
 * Declares pharmacy order operations: creating and deleting an order, finding orders for a
 * participant, and updating the status by external order id.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.data.pharmacy.PharmacyOrder;
import com.jalmenex.life.core.LifeService;
import com.jalmenex.life.pharmacy.dto.PharmacyOrderStatus;
import java.util.Collection;

public interface PharmacyOrderService extends LifeService {
    PharmacyOrder createPharmacyOrder(PharmacyOrder prescriptionOrder);
    void deletePharmacyOrder(String pharmacyOrderId);
    Collection<PharmacyOrder> findPharmacyOrders(String participantId);
    Boolean updateOrderStatus(String externalOrderId, PharmacyOrderStatus orderStatus, String orderStatusMessage);
}
