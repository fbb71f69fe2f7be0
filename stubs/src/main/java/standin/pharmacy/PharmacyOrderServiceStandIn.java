// Stand-in for the platform's backend: Pharmacy PharmacyOrderService (a patient's encrypted orders and their status).
package standin.pharmacy;

import com.jalmenex.life.common.exceptions.NotAuthorizedException;
import com.jalmenex.life.pharmacy.api.PharmacyOrderService;
import com.jalmenex.life.pharmacy.dto.PharmacyOrderEncrpyted;
import com.jalmenex.life.pharmacy.dto.PharmacyOrderStatus;
import standin.EncryptedStore;
import standin.StandIn;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PharmacyOrderServiceStandIn extends StandIn<PharmacyOrderService> {

    private final EncryptedStore<PharmacyOrderEncrpyted> orders = new EncryptedStore<>();
    /** The last status reported per order, with its message. */
    public final Map<String, Map.Entry<PharmacyOrderStatus, String>> statuses = new ConcurrentHashMap<>();

    public PharmacyOrderEncrpyted createPharmacyOrder(PharmacyOrderEncrpyted order) {
        return orders.add(order, caller());
    }

    public void deletePharmacyOrder(String pharmacyOrderId) {
        if (!caller().equals(orders.entry(pharmacyOrderId).storedBy())) {
            throw new NotAuthorizedException("not the owner of order " + pharmacyOrderId);
        }
        orders.remove(pharmacyOrderId);
        statuses.remove(pharmacyOrderId);
    }

    public List<PharmacyOrderEncrpyted> findPharmacyOrders(String participantId) {
        if (!caller().equals(participantId)) {
            throw new NotAuthorizedException("orders of another participant");
        }
        return orders.entries().filter(e -> participantId.equals(e.storedBy()))
                .map(e -> StandIn.copy(e.value())).toList();
    }

    /** False for an order the platform doesn't know. */
    public Boolean updateOrderStatus(String externalOrderId, PharmacyOrderStatus status, String statusMessage) {
        caller();
        if (orders.entries().noneMatch(e -> e.value().getId().equals(externalOrderId))) {
            return false;
        }
        statuses.put(externalOrderId, Map.entry(status, statusMessage == null ? "" : statusMessage));
        return true;
    }

    private String caller() {
        return server.standIn(standin.security.AccountServiceStandIn.class).current().participant.getId();
    }
}
