// Stand-in for the platform's backend: Pki CredentialService (the caller's credentials).
package standin.pki;

import com.jalmenex.life.common.exceptions.ElementNotFoundException;
import com.jalmenex.life.pki.api.CredentialService;
import com.jalmenex.life.pki.dto.Credential;
import org.joda.time.DateTime;
import standin.StandIn;
import standin.security.AuthenticationServiceStandIn;

public class CredentialServiceStandIn extends StandIn<CredentialService> {

    public Credential findById(String credentialId) {
        Credential c = server.standIn(AuthenticationServiceStandIn.class).credentialById(credentialId);
        if (c == null) {
            throw new ElementNotFoundException("no credential " + credentialId);
        }
        return c;
    }

    /** Marks the caller's credential of that id valid or not (an emergency PIN that is switched off). */
    public void disableCredential(String credentialId) {
        own(credentialId).setValid(false);
    }

    public void enableCredential(String credentialId) {
        own(credentialId).setValid(true);
    }

    private Credential own(String credentialId) {
        Credential c = findById(credentialId);
        if (!c.getParticipant().equals(me())) {
            throw new ElementNotFoundException("no credential " + credentialId);
        }
        return c;
    }

    /** Until when the caller's credential of that type is valid (null: no limit or no such credential). */
    public DateTime getExpirationDate(String claimType) {
        AuthenticationServiceStandIn authentication = server.standIn(AuthenticationServiceStandIn.class);
        return authentication.credentials(me()).stream().filter(c -> c.getClaimType().equals(claimType))
                .map(c -> c.getValidUntil()).findFirst().orElse(null);
    }
}
