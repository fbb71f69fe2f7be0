// Stand-in for the platform's backend: base of the analysis ("blind store") server's stand-ins.
package standin.analysis;

import com.jalmenex.life.common.exceptions.AuthorizationExpiredException;
import standin.StandIn;
import standin.security.TokenServiceStandIn;

/** The analysis server knows its callers only by the bearer token the Security module issued them. */
abstract class BlindStoreStandIn<API> extends StandIn<API> {

    /** Checks the caller's bearer token; an unknown or expired one fails with AuthorizationExpiredException. */
    protected void authorized() {
        String header = session().authorization;
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
        if (token == null || server.standIn(TokenServiceStandIn.class).holder(token) == null) {
            throw new AuthorizationExpiredException("authorization expired");
        }
    }
}
