/*
 * Manages which medical data types an app may read for the logged-in patient, using remote proxies
 * to the AppStore and MedicalData backends. Granting asks AppStore for the app's required types
 * and makes a random token. It stores the token ECIES-encrypted, its SHA-256 hash and the
 * encrypted type classifications under the patient's pseudonym, and keeps the plain token on the
 * shell. Fetching retrieves and decrypts that token: an empty token yields every metamodel type,
 * otherwise the token resolves encrypted classification ids back to type names. Clearing sends
 * only the token's hash. All paths rely on the shell's login state keys and the pseudonym for one
 * fixed project id.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.appstore.api.AppPermissionsService;
import com.jalmenex.life.appstore.dto.App;
import com.jalmenex.life.appstore.dto.AppPermission;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.medicaldata.api.MedicalDataPermissionService;
import com.jalmenex.life.medicaldata.api.MedicalDataService;
import com.jalmenex.life.medicaldata.api.MetaModelService;
import com.jalmenex.life.medicaldata.exceptions.PermissionsNotGrantedException;
import com.compugroup.vitax.crypto.CryptoEngine;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PermissionsServiceImpl implements PermissionsService {  
    /**
     * Every MedicalData permission call (retrieve, save, clear, find apps) identifies the patient
     * by the shell pseudonym for this project id rather than by participant id.
     */
    private static final String dssProjectId = "System.MdoPermissions";
    private final Shell shell;
    private final MedicalService medicalService;
    private final MedicalDataService medicalDataService;
    private final CryptoEngine crypt;

    public PermissionsServiceImpl(Shell shell, MedicalService medicalService, MedicalDataService medicalDataService) {
        this.shell = shell;
        this.medicalService = medicalService;
        this.medicalDataService = medicalDataService;
        // One software engine serves all crypto here: ECIES for the token, single-block AES for
        // classification ids, SHA-256 for the stored hash and the random token bytes.
        this.crypt  = CryptoEngine.getSoftwareCrypt();
    }

    // ###########################################
    // # public - Fetch all app permissions      #
    // ###########################################
    @Nonnull
    @Override
    public Collection<AppPermission> findAllAppPermissions() {
        // A new backend proxy is created on every call in this class; none is cached in a field.
        return shell.getBackendProxyFactory()
                .createProxy("AppStore", AppPermissionsService.class)
                .findAllPermissions();
    }

    // ###########################################
    // # public - Fetch medical data permissions #
    // ###########################################
    @Nonnull
    public Collection<String> getMedicalDataPermissions(@Nullable String appId, @Nullable String platform, @Nullable String version) {
        // A null token means no permission record exists for this pseudonym and app, platform and
        // version combination.
        byte[] encryptedToken = shell.getBackendProxyFactory()
                .createProxy("MedicalData", MedicalDataPermissionService.class)
                .retrieveMedicalDataPermissionsToken(shell.getPseudonym(dssProjectId), appId, platform, version);

        if (encryptedToken == null) {
            throw new PermissionsNotGrantedException("App not authorized to access medical data of patient");
        }

        byte[] permissionsToken;
        try {
            // Decrypts with the login state's private key, pairing with the public-key encryption
            // done when permissions are granted.
            permissionsToken = crypt.eciesDecrypt(shell.getLoginState().getPrivateRC(), encryptedToken);
        } catch (GeneralSecurityException e) {
            throw new BadStateException("the medical data permissions token could not be decrypted");
        }

        // A zero-length token grants the whole metamodel: each type key such as "/core/Vitals"
        // becomes "core.Vitals" after dropping the first character and turning the remaining
        // slashes into dots.
        if (permissionsToken.length == 0) {
            // metamodel allowed for all apps
            Map<String, String> schemaTypes =
                    shell.getBackendProxyFactory()
                            .createProxy("MedicalData", MetaModelService.class)
                            .getTypes("");

            Set<String> result = new HashSet<>();
            for (String id : schemaTypes.keySet()) {
                //remove leading "/" and replace remaining ones with '.'
                result.add(id.substring(1).replace("/", "."));
            }
            return result;
            
        } else {
            // A non-empty token is looked up on the medical data service and resolved to
            // normalized type names by the private overload.
            return getMedicalDataPermissions(permissionsToken);
        }
    }

    // ###########################################
    // # public - Grant medical data permissions #
    // ###########################################
    @Override
    public void grantMedicalDataPermissions(@Nullable String appId, @Nullable String platform, @Nullable String version) {
        Collection<String> types = shell.getBackendProxyFactory()
                .createProxy("AppStore", AppPermissionsService.class)
                .getRequiredMedicalTypes(appId, platform, version);

        // Granting stores the new token on the shell before the login state profile is set on the
        // next line.
        grantMedicalDataPermissionsForTypes(types);
        ProfileUtil.setLoginStateProfile(shell);
    }  

    // ###########################################
    // # public - Clear medical data permissions #
    // ###########################################
    @Override
    public void clearMedicalDataPermissions(@Nullable String appId, @Nullable String platform, @Nullable String version) {
        byte[] token;
        // Without an app id the token comes from the medical service rather than from the backend,
        // so no decryption is needed.
        if (appId == null) {
            token = medicalService.getPermissionsToken();
        } else {
            byte[] encryptedToken = shell.getBackendProxyFactory()
                    .createProxy("MedicalData", MedicalDataPermissionService.class)
                    .retrieveMedicalDataPermissionsToken(shell.getPseudonym(dssProjectId), appId, platform, version);

            if (encryptedToken == null) {
                throw new PermissionsNotGrantedException("App not authorized for medical data of patient: " + getAppVersionTag(appId, platform, version));
            }

            try {
                token = crypt.eciesDecrypt(shell.getLoginState().getPrivateRC(), encryptedToken);
            } catch (GeneralSecurityException e) {
                throw new BadStateException("The medical data permissions token could not be decrypted");
            }
        }

        // A null or empty token clears nothing and returns silently; otherwise only the SHA-256
        // hash is sent, matching the hash saved at grant time.
        if (token != null && token.length > 0) {
            shell.getBackendProxyFactory()
                    .createProxy("MedicalData", MedicalDataPermissionService.class)
                    .clearMedicalDataPermissions(crypt.sha256(token), shell.getPseudonym(dssProjectId), appId, platform, version);
        }
    }

    /**
     * The same AppStore query that grantMedicalDataPermissions uses to decide which types to
     * grant.
     */
    @Nonnull
    @Override
    public Collection<String> getRequiredMedicalTypes(@Nullable String appId, @Nullable String platform, @Nullable String version) {
        return shell.getBackendProxyFactory()
                .createProxy("AppStore", AppPermissionsService.class)
                .getRequiredMedicalTypes(appId, platform, version);
    }

    // ###########################################
    // # public - Fetch authorized apps          #
    // ###########################################
    @Nonnull
    @Override
    public Collection<App> findMyAuthorizedApps() {
        // Lists apps holding permission records for the patient's pseudonym.
        return shell.getBackendProxyFactory()
                .createProxy("MedicalData", MedicalDataPermissionService.class)
                .findAuthorizedApps(shell.getPseudonym(dssProjectId));
    }

    @Override
    public String getServiceName() {
        return "LegacyPermissionsService";
    }

    // ##############################
    // # private - Token utilities  #
    // ##############################
    @Nonnull
    private Collection<String> getMedicalDataPermissions(@Nonnull byte[] permissionsToken) {
        // The plaintext token is the lookup key for the classification ids encrypted at grant
        // time.
        Collection<byte[]> encryptedClassificationIds = medicalDataService.getMedicalDataPermissions(permissionsToken);
        
        byte[] classificationKey;
        try {
            // Classification key of the logged-in participant; failure to obtain it aborts with
            // the same message as a failed id decryption.
            classificationKey = shell.getClassificationKey(shell.getLoginState().getParticipantId());
        } catch (GeneralSecurityException e) {
            throw new BadStateException("Failed to decrypt classifications");
        }
        
        Collection<byte[]> typeIds = new ArrayList<>();
        for (byte[] encryptedId : encryptedClassificationIds) {
            byte[] decryptedId; 
            try {
                // Each id is one AES block; a null result is skipped, but any exception aborts the
                // whole lookup.
                decryptedId = crypt.aesDecryptSingleBlock(classificationKey, encryptedId);
            } catch (GeneralSecurityException e) {
                throw new BadStateException("Failed to decrypt classifications");
            }
            if (decryptedId != null) {
                typeIds.add(decryptedId);
            }
        }
        
        Collection<String> types = medicalDataService.getClassificationTypes(typeIds);
        
        Collection<String> result = new HashSet<>();
        for (String typeName : types) {
            String type = typeName;
            // A name starting with the medical service's type prefix loses it, and a name with no
            // dot is put in the core domain, so "Vitals" becomes "core.Vitals" while "lab.Result"
            // is kept.
            if (type.startsWith(MedicalServiceImpl.TYPE_PREFIX)) {
                //strip prefix
                type = type.substring(MedicalServiceImpl.TYPE_PREFIX.length());
            }
            
            if (type.indexOf('.') < 0) {
                //add "core" domain, if undefined
                type = "core." + type; 
            }
            
            result.add(type);
        }
        return result;
    }

    private void grantMedicalDataPermissionsForTypes(Collection<String> types) {
        //generate token
        byte[] token = crypt.random(16);
        byte[] encryptedToken;
        try {
            encryptedToken = crypt.eciesEncrypt(shell.getLoginState().getPublicRC(), token);
        } catch (GeneralSecurityException e) {
            throw new BadStateException("Failed to derive medical data permissions token");
        }
        byte[] hashedToken = crypt.sha256(token);


        //normalize type names, e.g. "/core/Vitals" -> "core.vitals"
        Set<String> classifications = new HashSet<>();
        for (String type : types) {
            // Example: "/core/Vitals" becomes ".core.vitals" and then "core.vitals"; only one
            // leading dot is removed, and the set merges names that differ only in case.
            String classification = type.replaceAll("/", ".").toLowerCase(Locale.ROOT);
            if (classification.indexOf('.') == 0) {
                classification = classification.substring(1);
            }
            classifications.add(classification);
        }

        Collection<byte[]> encryptedClassifications;
        try {
            //encrypt classifications with participant's key
            encryptedClassifications = medicalService.getEncryptedClassifications(shell.getLoginState().getParticipantId(),
                    null,
                    classifications.toArray(new String[classifications.size()]));
        } catch (Exception e) {
            // Any exception from classification encryption is reported as a bad state, without
            // keeping the cause.
            throw new BadStateException("Failed to compute classifications");
        }
        //store in MDO
        shell.getBackendProxyFactory()
                .createProxy("MedicalData", MedicalDataPermissionService.class)
                .saveMedicalDataPermissions(encryptedToken, hashedToken,
                        shell.getPseudonym(dssProjectId), encryptedClassifications);

        // Reached only after the save call returns, so a failed save leaves the shell's previous
        // token in place.
        shell.setPermissionsToken(token);
    }

    private String getAppVersionTag(@Nullable String appId, @Nullable String platform, @Nullable String version) {
        // Example: ("app", null, "1.0") gives "app, (undefined platform), 1.0".
        return (appId == null ? "(undefined appId)" : appId) + ", " +
                (platform == null ? "(undefined platform)" : platform) + ", " +
                (version == null ? "(undefined version)" : version);
    }
}
