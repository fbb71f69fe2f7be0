// Stand-in for the platform's API: security service interface ProUserRoleService.
package com.jalmenex.life.security.api;

import com.jalmenex.life.security.dto.ProUserRole;

public interface ProUserRoleService {
    ProUserRole getDefaultAdminRole();
}
