// Stand-in for the platform's backend: Pki ClaimService (whether a user name is taken).
package standin.pki;

import com.jalmenex.life.pki.api.ClaimService;
import standin.StandIn;
import standin.security.AuthenticationServiceStandIn;

public class ClaimServiceStandIn extends StandIn<ClaimService> {

    public boolean usernameExists(String username) {
        return server.standIn(AuthenticationServiceStandIn.class).credential(username, "UN/PW") != null;
    }

    /** The claim (an emergency PIN's hash) with its credential, if the credential is the caller's. */
    public com.jalmenex.life.pki.dto.Claim findNormalizedClaim(String claim, String claimType) {
        com.jalmenex.life.pki.dto.Credential c = server.standIn(AuthenticationServiceStandIn.class)
                .credential(claim, claimType);
        if (c == null || !c.getParticipant().equals(session().participantId)) {
            throw new com.jalmenex.life.common.exceptions.ElementNotFoundException("no claim " + claim);
        }
        com.jalmenex.life.pki.dto.Claim result = new com.jalmenex.life.pki.dto.Claim();
        result.setClaim(claim);
        result.setClaimType(claimType);
        result.setCredential(c);
        return result;
    }
}
