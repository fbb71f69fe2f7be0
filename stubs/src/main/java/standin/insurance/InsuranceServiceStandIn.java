// Stand-in for the platform's backend: Insurance InsuranceService (registered insurances).
package standin.insurance;

import com.jalmenex.life.common.exceptions.ElementNotFoundException;
import com.jalmenex.life.insurance.api.InsuranceService;
import com.jalmenex.life.insurance.dto.Insurance;
import com.jalmenex.life.shared.cdm.GenericOrganization;
import standin.StandIn;
import standin.security.AccountServiceStandIn;

public class InsuranceServiceStandIn extends StandIn<InsuranceService> {

    public Insurance findByCgmUid(String cgmUid) {
        AccountServiceStandIn.Account a = server.standIn(AccountServiceStandIn.class).account(cgmUid);
        GenericOrganization o = a == null ? null : a.organization;
        if (o == null || !"Insurance".equals(o.getType())) {
            throw new ElementNotFoundException("no insurance " + cgmUid);
        }
        Insurance i = new Insurance();
        i.setId(o.getId());
        i.setCgmUid(o.getCgmUid());
        i.setName(o.getName());
        return i;
    }
}
