// Stand-in for the platform's backend: Security TokenService (bearer tokens for other servers).
package standin.security;

import com.jalmenex.life.security.api.TokenService;
import com.jalmenex.life.security.dto.SsoTokenType;
import standin.StandIn;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TokenServiceStandIn extends StandIn<TokenService> {

    /** Issued tokens and the participant they were issued to ("" for an anonymous caller). */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    public String createAuthToken(long validity, SsoTokenType type, String audience, String scope) {
        String token = UUID.randomUUID().toString();
        String participant = session().participantId;
        tokens.put(token, participant == null ? "" : participant);
        return token;
    }

    /** The participant a token was issued to ("" for anonymous), or null for a token never issued. */
    public String holder(String token) {
        return tokens.get(token);
    }

    /** Lets every issued token expire (as time would). */
    public void expireTokens() {
        tokens.clear();
    }
}
