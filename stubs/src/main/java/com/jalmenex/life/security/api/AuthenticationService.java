// Stand-in for the platform's API: security service interface AuthenticationService.
package com.jalmenex.life.security.api;

import com.jalmenex.life.catalogs.dto.SecurityQuestion;
import com.jalmenex.life.common.dto.OneTimeLoginData;
import com.jalmenex.life.pki.dto.Credential;
import com.jalmenex.life.pki.dto.Participant;
import com.jalmenex.life.security.dto.AuthToken;
import com.jalmenex.life.security.dto.LoginResult;
import com.jalmenex.life.security.dto.PreLoginResult;
import com.jalmenex.life.security.dto.TokenTask;
import com.jalmenex.life.security.exceptions.AuthenticationException;
import org.joda.time.DateTime;

public interface AuthenticationService {
    void confirmTokenTask(String tokenTaskId, AuthToken authToken, Credential credential) throws AuthenticationException;
    String createCredential(AuthToken authToken, Credential credential);
    void createOneTimeLogin(byte[] keyHash, byte[] encryptedData, String encryptionAlgorithm);
    boolean credentialExists(String claimType);
    void deleteCredential(AuthToken authToken, String claim, String claimType);
    void deleteUsername(AuthToken authToken, String username);
    DateTime getLastLogin(String participantId, String credentialId, String claimType, String appId);
    OneTimeLoginData getOneTimeLogin(byte[] keyHash);
    SecurityQuestion getSecurityQuestion();
    TokenTask getTokenTask(String token);
    boolean hasSecurityQuestion();
    LoginResult login(String claim, String claimType, AuthToken authToken) throws AuthenticationException;
    void logout();
    PreLoginResult proUserLogin(String claim, String claimType, AuthToken authToken) throws AuthenticationException;
    AuthToken requestChallenge(String claim, String claimType) throws AuthenticationException;
    AuthToken requestChallengeExtended(String claim, String claimType, int version);
    Credential requestCredentialReset(AuthToken authToken, String claim, String claimType) throws AuthenticationException;
    AuthToken requestFullChallenge(AuthToken authToken) throws AuthenticationException;
    AuthToken requestTaskChallenge(String tokenTaskId) throws AuthenticationException;
    void requestUsername(AuthToken authToken, String username, Credential credential, String institutionId) throws AuthenticationException;
    void requestUsernameReset(String value, String institutionId);
    void resetCredential(AuthToken authToken, Credential credential) throws AuthenticationException;
    Participant setCustodian(AuthToken authToken) throws AuthenticationException;
    void setLocale(String locale);
    void setSecurityQuestion(String questionIdentifier, byte[] hash, AuthToken authToken) throws AuthenticationException;
    LoginResult twoFactorLogin(String twoFactorAuthSettingId, String code) throws AuthenticationException;
    LoginResult twoFactorTokenLogin(String provider, String token) throws AuthenticationException;
    String updateCredential(AuthToken authToken, Credential credential) throws AuthenticationException;
    void updateInstitutionPassword(AuthToken authToken, byte[] password) throws AuthenticationException;
    void upgradeCredential(AuthToken authToken, Credential credential);
    boolean verifyAuthorization(AuthToken authToken, String claimType) throws AuthenticationException;
}
