// Stand-in for the platform's backend: Participant IdentificationService (a participant's service PIN for the support).
package standin.participant;

import com.jalmenex.life.participant.api.IdentificationService;
import com.jalmenex.life.participant.dto.ServicePin;
import standin.StandIn;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One active PIN per participant; a new one replaces it. */
public class IdentificationServiceStandIn extends StandIn<IdentificationService> {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, String> pins = new ConcurrentHashMap<>();

    public ServicePin createServicePin() {
        String pin = String.format("%06d", RANDOM.nextInt(1_000_000));
        pins.put(me(), pin);
        return getServicePin(pin);
    }

    /** The caller's active PIN (if pin is given: only if it is that one), or null. */
    public ServicePin getServicePin(String pin) {
        String active = pins.get(me());
        if (active == null || pin != null && !pin.equals(active)) {
            return null;
        }
        ServicePin result = new ServicePin();
        result.setPin(active);
        return result;
    }
}
