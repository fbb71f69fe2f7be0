// Stand-in for the platform's backend: ClearingHouse ClearingHouseService (registered clearing houses by identification).
package standin.clearinghouse;

import com.jalmenex.life.clearinghouse.api.ClearingHouseService;
import com.jalmenex.life.clearinghouse.dto.ClearingHouse;
import com.jalmenex.life.shared.cdm.GenericOrganization;
import standin.StandIn;
import standin.security.AccountServiceStandIn;

public class ClearingHouseServiceStandIn extends StandIn<ClearingHouseService> {

    /** The registered clearing house with that identification, or null. */
    public ClearingHouse findByOrganizationIdentification(String identificationType, String identification) {
        for (AccountServiceStandIn.Account a : server.standIn(AccountServiceStandIn.class).accounts()) {
            GenericOrganization o = a.organization;
            if (o != null && "ClearingHouse".equals(o.getType()) && o.getOrganizationIdentifications() != null
                    && o.getOrganizationIdentifications().stream().anyMatch(i ->
                    identificationType.equals(i.getType()) && identification.equals(i.getValue()))) {
                ClearingHouse c = new ClearingHouse();
                c.setId(o.getId());
                c.setCgmUid(o.getCgmUid());
                c.setName(o.getName());
                c.setOrganizationIdentifications(o.getOrganizationIdentifications());
                return c;
            }
        }
        return null;
    }
}
