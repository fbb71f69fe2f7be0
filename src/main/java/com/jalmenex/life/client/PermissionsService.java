/*
 * Declares app permission operations: listing all permissions and the caller's authorized apps,
 * and getting, granting or clearing medical data permissions and required medical types for an app
 * id, platform and version.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.appstore.dto.App;
import com.jalmenex.life.appstore.dto.AppPermission;
import com.jalmenex.life.core.LifeService;
import java.util.Collection;

public interface PermissionsService extends LifeService {
    Collection<AppPermission> findAllAppPermissions();
    Collection<String> getMedicalDataPermissions(String appId, String platform, String version);
    void grantMedicalDataPermissions(String appId, String platform, String version);
    void clearMedicalDataPermissions(String appId, String platform, String version);
    Collection<String> getRequiredMedicalTypes(String appId, String platform, String version);
    Collection<App> findMyAuthorizedApps();
}
