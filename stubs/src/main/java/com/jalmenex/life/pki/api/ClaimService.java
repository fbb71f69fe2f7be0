// Stand-in for the platform's API: pki service interface ClaimService.
package com.jalmenex.life.pki.api;

import com.jalmenex.life.pki.dto.Claim;

public interface ClaimService {
    Claim findNormalizedClaim(String claim, String claimType);
    boolean usernameExists(String username);
}
