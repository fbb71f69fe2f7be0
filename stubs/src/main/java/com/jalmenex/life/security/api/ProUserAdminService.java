// Stand-in for the platform's API: security service interface ProUserAdminService.
package com.jalmenex.life.security.api;

public interface ProUserAdminService {
}
