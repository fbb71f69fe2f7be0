// Stand-in for the platform's backend: oauth2 AuthCodeService (scopes granted to OAuth clients, OpenID codes).
package standin.oauth2;

import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.oauth2.api.AuthCodeService;
import com.jalmenex.life.oauth2.dto.AuthCodeResult;
import com.jalmenex.life.oauth2.dto.OpenIdUserInfo;
import com.jalmenex.life.oauth2.dto.Scope;
import standin.StandIn;
import standin.security.AccountServiceStandIn;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class AuthCodeServiceStandIn extends StandIn<AuthCodeService> {

    /** By participant and client id. */
    private final Map<String, Set<Scope>> granted = new ConcurrentHashMap<>();
    /** The codes issued, with the participant and scopes they stand for. */
    public final Map<String, Object[]> codes = new ConcurrentHashMap<>();

    public Set<Scope> getGrantedScopes(String clientId) {
        return granted.getOrDefault(caller() + "/" + clientId, Set.of());
    }

    /** Keeps the granted scopes, which must be among the requested ones. */
    public void setGrantedScopes(String clientId, Set<Scope> requestedScopes, Set<Scope> grantedScopes) {
        if (!names(requestedScopes).containsAll(names(grantedScopes))) {
            throw new BadArgumentException("granted scopes not requested");
        }
        granted.put(caller() + "/" + clientId, grantedScopes);
    }

    /** A new code for the caller and these scopes, which the caller must have granted the client. */
    public AuthCodeResult getOpenIdAuthorizationCode(String clientId, Set<Scope> grantedScopes,
            OpenIdUserInfo userInfo, String redirectUri, String nonce) {
        if (!names(getGrantedScopes(clientId)).containsAll(names(grantedScopes))) {
            throw new BadArgumentException("scopes not granted to " + clientId);
        }
        AuthCodeResult result = new AuthCodeResult();
        result.setCode(UUID.randomUUID().toString());
        result.setRedirectUri(redirectUri);
        codes.put(result.getCode(), new Object[] {caller(), clientId, grantedScopes, userInfo, nonce});
        return result;
    }

    private static Set<String> names(Set<Scope> scopes) {
        return scopes.stream().map(Scope::getName).collect(Collectors.toSet());
    }

    private String caller() {
        return server.standIn(AccountServiceStandIn.class).current().participant.getId();
    }
}
