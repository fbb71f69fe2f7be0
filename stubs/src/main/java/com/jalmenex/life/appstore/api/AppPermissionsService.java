// Stand-in for the platform's API: app permissions backend service.
package com.jalmenex.life.appstore.api;

import com.jalmenex.life.appstore.dto.AppPermission;
import java.util.List;

public interface AppPermissionsService {
    List<AppPermission> findAllPermissions();
    List<String> getRequiredMedicalTypes(String appId, String platform, String version);
}
