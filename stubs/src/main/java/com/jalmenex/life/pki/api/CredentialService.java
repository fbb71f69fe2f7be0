// Stand-in for the platform's API: pki service interface CredentialService.
package com.jalmenex.life.pki.api;

import com.jalmenex.life.pki.dto.Credential;
import org.joda.time.DateTime;

public interface CredentialService {
    void disableCredential(String credentialId);
    void enableCredential(String credentialId);
    Credential findById(String credentialId);
    DateTime getExpirationDate(String claimType);
}
