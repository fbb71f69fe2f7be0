// Stand-in for the platform's backend: Invoice PaymentReminderConfigurationService (an owner's reminder settings).
package standin.invoice;

import com.jalmenex.life.invoice.api.PaymentReminderConfigurationService;
import com.jalmenex.life.invoice.dto.PaymentReminderConfiguration;
import standin.StandIn;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PaymentReminderConfigurationServiceStandIn extends StandIn<PaymentReminderConfigurationService> {

    /** Owner -> its configurations; a fresh platform holds none. */
    private final Map<String, List<PaymentReminderConfiguration>> configurations = new ConcurrentHashMap<>();

    /** Sets an owner's configurations (the platform's settings pages do; the SDK only reads them). */
    public void configure(String ownerId, List<PaymentReminderConfiguration> list) {
        configurations.put(ownerId, list);
    }

    public List<PaymentReminderConfiguration> findPaymentReminderConfiguration(String ownerId) {
        return configurations.getOrDefault(ownerId, List.of());
    }
}
