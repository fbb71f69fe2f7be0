// Stand-in for the platform's API: pharmacy order backend service.
package com.jalmenex.life.pharmacy.api;

import com.jalmenex.life.pharmacy.dto.PharmacyOrderEncrpyted;
import com.jalmenex.life.pharmacy.dto.PharmacyOrderStatus;
import java.util.List;

public interface PharmacyOrderService {
    PharmacyOrderEncrpyted createPharmacyOrder(PharmacyOrderEncrpyted order);
    void deletePharmacyOrder(String pharmacyOrderId);
    List<PharmacyOrderEncrpyted> findPharmacyOrders(String participantId);
    Boolean updateOrderStatus(String externalOrderId, PharmacyOrderStatus status, String statusMessage);
}
