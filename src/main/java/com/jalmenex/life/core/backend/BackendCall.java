/*
 * Holds the collaborators that backend proxies share and runs one remote service call, retrying it
 * once after a relogin when the session has expired. The constructor stores the service registry,
 * main REST client, session service and shell, and takes a crypto engine from
 * CryptoEngine.getSoftwareCrypt(). The getters expose these collaborators. execute sends the call
 * through the given client. On NotLoggedInException it attempts a relogin only for the main
 * client, then repeats the call if the relogin reports success.
 */
package com.jalmenex.life.core.backend;

import com.jalmenex.life.account.InternalReloginClient;
import com.jalmenex.life.client.Shell;
import com.jalmenex.life.common.exceptions.NotLoggedInException;
import com.jalmenex.life.core.LifePlatformServiceRegistry;
import com.jalmenex.life.core.session.LifeSessionService;
import com.jalmenex.life.restclient.RestClient;
import com.jalmenex.life.security.api.AuthenticationService;
import com.jalmenex.life.security.exceptions.AuthenticationException;
import com.compugroup.vitax.crypto.CryptoEngine;

import java.lang.reflect.Type;

public class BackendCall {

    private final LifePlatformServiceRegistry platformServiceRegistry;

    private final RestClient http;

    private final LifeSessionService lifeSessionService;

    private final Shell shell;

    private final CryptoEngine cryptoEngine;

    public BackendCall(final LifePlatformServiceRegistry platformServiceRegistry, final RestClient http,
            final LifeSessionService lifeSessionService,
            final Shell shell) {
        this.platformServiceRegistry = platformServiceRegistry;
        this.http = http;
        this.lifeSessionService = lifeSessionService;
        this.shell = shell;
        // The engine is not injected: it is taken once here and later handed to the relogin.
        this.cryptoEngine = CryptoEngine.getSoftwareCrypt();
    }

    public LifePlatformServiceRegistry getPlatformServiceRegistry() {
        return platformServiceRegistry;
    }

    public RestClient getHttp() {
        return http;
    }

    public LifeSessionService getLifeSessionService() {
        return lifeSessionService;
    }

    public Shell getShell() {
        return shell;
    }

    public CryptoEngine getCryptoEngine() {
        return cryptoEngine;
    }

    /**
     * The arguments pass unchanged to client.call, so the module, service and method names decide
     * which backend operation runs.
     */
    Object execute(final RestClient client,
            final String module,
            final String service,
            final String method,
            final Type returnType,
            final Object[] args,
            final Type[] paramTypes) throws Throwable {

        final RestClient mainRestClient = getHttp();
        try {
            return client.call(module, service, method, returnType, args, paramTypes);
        } catch (final NotLoggedInException exn) {
            // Relogin only on the main rest client
            boolean reloginAttempted = false;
            try {
                // This is a reference comparison with getHttp(). Any other client, such as a
                // separate blind store client, skips the relogin and gets the original exception
                // at the else branch.
                if (client == mainRestClient) {
                    reloginAttempted = InternalReloginClient
                            .relogin(lifeSessionService, shell.getRawLoginService(),
                                    shell.getBackendProxyFactory().createProxy(Modules.SECURITY,
                                            AuthenticationService.class),
                                    cryptoEngine, shell);
                }
            } catch (final AuthenticationException exn2) {
                // if relogin fails, keep the initial not-logged-in exception
                throw exn;
            }
            // The call is retried at most once. The retry sits inside the catch block, so a second
            // NotLoggedInException, or any other failure, goes straight to the caller.
            if (reloginAttempted) {
                return client.call(module, service, method, returnType, args, paramTypes);
            } else {
                throw exn;
            }
        }

    }
}
