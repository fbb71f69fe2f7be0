// Stand-in for the platform's backend: Security TwoFactorAuthService (second-factor settings).
package standin.security;

import com.compugroup.vitax.crypto.CryptoEngine;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.common.exceptions.ElementNotFoundException;
import com.jalmenex.life.security.api.TwoFactorAuthService;
import com.jalmenex.life.security.dto.AuthToken;
import com.jalmenex.life.security.dto.TwoFactorAuthSetting;
import com.jalmenex.life.security.exceptions.AuthenticationException;
import standin.StandIn;

import java.math.BigInteger;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TwoFactorAuthServiceStandIn extends StandIn<TwoFactorAuthService> {

    private final Map<String, TwoFactorAuthSetting> settings = new ConcurrentHashMap<>();
    /** The code sent to each setting's destination and not used yet, by setting id. */
    public final Map<String, String> sentCodes = new ConcurrentHashMap<>();

    /** Keeps a new, unverified setting of the caller and sends a code to its destination. */
    public TwoFactorAuthSetting initializeSecondFactorSetting(TwoFactorAuthSetting setting) {
        setting.setId(UUID.randomUUID().toString());
        setting.setCgmId(caller());
        setting.setVerified(false);
        setting.setActive(false);
        settings.put(setting.getId(), setting);
        sentCodes.put(setting.getId(), String.format("%06d",
                Math.floorMod(new BigInteger(1, CryptoEngine.getSoftwareCrypt().random(4)).intValue(), 1000000)));
        return setting;
    }

    public Collection<TwoFactorAuthSetting> findSettings() {
        return findSettingsByCgmId(caller());
    }

    public Collection<TwoFactorAuthSetting> findSettingsByCgmId(String cgmId) {
        caller();
        return settings.values().stream().filter(s -> s.getCgmId().equals(cgmId)).toList();
    }

    public TwoFactorAuthSetting verifySecondFactorSetting(String id, String code, String userId) {
        TwoFactorAuthSetting setting = mine(id);
        if (!code.equals(sentCodes.get(id))) {
            throw new BadArgumentException("wrong code");
        }
        setting.setVerified(true);
        sentCodes.remove(id);
        return setting;
    }

    /** Activates a verified setting; a token given must be signed by one of the caller's credentials. */
    public void activateSecondFactorSetting(String id, AuthToken authToken, String code) throws AuthenticationException {
        TwoFactorAuthSetting setting = mine(id);
        if (authToken != null && !caller().equals(server.standIn(AuthenticationServiceStandIn.class)
                .signer(authToken).getParticipant())) {
            throw new AuthenticationException("Invalid credentials.");
        }
        if (!setting.isVerified()) {
            throw new BadArgumentException("setting not verified");
        }
        setting.setActive(true);
    }

    /** At a login: sends a code to each active setting of that participant that holds none unused; false if none. */
    public boolean sendLoginCodes(String cgmId) {
        List<TwoFactorAuthSetting> active = settings.values().stream()
                .filter(s -> s.getCgmId().equals(cgmId) && s.isActive()).toList();
        active.forEach(s -> sentCodes.putIfAbsent(s.getId(), String.format("%06d",
                Math.floorMod(new BigInteger(1, CryptoEngine.getSoftwareCrypt().random(4)).intValue(), 1000000))));
        return !active.isEmpty();
    }

    public void deleteSecondFactorSetting(String id) {
        settings.remove(mine(id).getId());
    }

    private TwoFactorAuthSetting mine(String id) {
        TwoFactorAuthSetting s = settings.get(id);
        if (s == null || !s.getCgmId().equals(caller())) {
            throw new ElementNotFoundException("no setting " + id);
        }
        return s;
    }

    private String caller() {
        return server.standIn(AccountServiceStandIn.class).current().participant.getId();
    }
}
