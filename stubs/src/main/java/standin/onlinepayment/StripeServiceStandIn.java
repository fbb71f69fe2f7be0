// Stand-in for the platform's backend: OnlinePayment StripeService (patients' payment methods; no payment provider: nothing is ever paid).
package standin.onlinepayment;

import com.jalmenex.life.appointment.dto.AppointmentPaymentDetails;
import com.jalmenex.life.common.exceptions.ElementNotFoundException;
import com.jalmenex.life.onlinepayment.api.StripeService;
import com.jalmenex.life.onlinepayment.dto.PaymentMethod;
import com.jalmenex.life.onlinepayment.dto.PaymentMethodSetup;
import com.jalmenex.life.onlinepayment.dto.response.AccountAuthorizationResponse;
import com.jalmenex.life.onlinepayment.dto.response.PaymentIntentResponse;
import standin.StandIn;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StripeServiceStandIn extends StandIn<StripeService> {

    /** Patient id + "/" + payment method id -> method. */
    private final Map<String, PaymentMethod> methods = new ConcurrentHashMap<>();

    public PaymentMethod setupPaymentMethod(PaymentMethodSetup setup) {
        PaymentMethod m = new PaymentMethod();
        m.setId(setup.getPaymentMethodId());
        m.setRegion(setup.getRegion());
        m.setEnabled(true);
        methods.put(me() + "/" + m.getId(), m);
        return m;
    }

    public PaymentMethod disablePaymentMethod(PaymentMethodSetup setup) {
        PaymentMethod m = methods.get(me() + "/" + setup.getPaymentMethodId());
        if (m == null) {
            throw new ElementNotFoundException("no payment method " + setup.getPaymentMethodId());
        }
        m.setEnabled(false);
        return m;
    }

    /** The caller's enabled methods (of that region, if given). */
    public List<PaymentMethod> getPaymentMethods(String region) {
        String prefix = me() + "/";
        return methods.entrySet().stream().filter(e -> e.getKey().startsWith(prefix)).map(Map.Entry::getValue)
                .filter(m -> m.isEnabled() && (region == null || region.equals(m.getRegion()))).toList();
    }

    /** Connecting a physician's account is never completed here. */
    public AccountAuthorizationResponse authorize(String physicianId) {
        me();
        AccountAuthorizationResponse r = new AccountAuthorizationResponse();
        r.setPhysicianId(physicianId);
        r.setConnected(false);
        return r;
    }

    /** A requested payment stays unpaid; a cancelled one is cancelled. */
    public PaymentIntentResponse intent(AppointmentPaymentDetails details, boolean cancel) {
        me();
        PaymentIntentResponse r = new PaymentIntentResponse();
        r.setAppointmentId(details.getAppointmentId());
        r.setStatus(cancel ? "cancelled" : "unpaid");
        return r;
    }
}
