// Stand-in for the platform's API: security service interface ProUserService.
package com.jalmenex.life.security.api;

import com.jalmenex.life.pki.dto.Credential;
import com.jalmenex.life.security.dto.AuthToken;
import com.jalmenex.life.security.dto.ProUser;
import com.jalmenex.life.security.dto.ProUserInstitutionData;
import com.jalmenex.life.security.dto.ProUserInstitutionStatus;
import com.jalmenex.life.security.exceptions.AuthenticationException;
import java.util.Collection;

public interface ProUserService {
    void changePassword(AuthToken authToken, ProUser proUser);
    ProUser createProUser(ProUser proUser, Credential credential);
    Collection<ProUser> findActiveProUsers(AuthToken authToken) throws AuthenticationException;
    ProUser findAisProUserOfInstitution();
    ProUserInstitutionData findInstitutionDataByProUserInstitution(String proUserId, String institutionId, ProUserInstitutionStatus status);
    ProUser getProUserById(String proUserId, Boolean includeInstitutionData);
    void resetProUserPassword(ProUser proUser, ProUserInstitutionData institutionData);
}
