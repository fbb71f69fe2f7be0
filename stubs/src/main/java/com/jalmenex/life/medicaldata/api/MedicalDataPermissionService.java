// Stand-in for the platform's API: backend service for apps' permissions on medical data (module "MedicalData").
package com.jalmenex.life.medicaldata.api;

import com.jalmenex.life.appstore.dto.App;

import java.util.Collection;

public interface MedicalDataPermissionService {
    byte[] retrieveMedicalDataPermissionsToken(byte[] pseudonym, String appId, String platform, String version);

    void saveMedicalDataPermissions(byte[] encryptedToken, byte[] hashedToken, byte[] pseudonym, Collection<byte[]> classifications);

    void clearMedicalDataPermissions(byte[] hashedToken, byte[] pseudonym, String appId, String platform, String version);

    Collection<App> findAuthorizedApps(byte[] pseudonym);
}
