// Stand-in for the platform's backend: Security ProUserRoleService (the roles a fresh platform has).
package standin.security;

import com.jalmenex.life.security.api.ProUserRoleService;
import com.jalmenex.life.security.dto.ProUserRole;
import standin.StandIn;

public class ProUserRoleServiceStandIn extends StandIn<ProUserRoleService> {

    public ProUserRole getDefaultAdminRole() {
        return new ProUserRole();
    }
}
