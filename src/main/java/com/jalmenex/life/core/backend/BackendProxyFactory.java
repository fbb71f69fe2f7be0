package com.jalmenex.life.core.backend;

import com.jalmenex.life.client.util.DurationMeasuring;
import com.jalmenex.life.restclient.OAuthInfo;
import com.jalmenex.life.restclient.RestClient;
import com.jalmenex.life.security.api.TokenService;
import com.jalmenex.life.security.dto.SsoTokenType;
import com.jalmenex.life.serviceinformation.api.ServiceInformationService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Builds dynamic proxies for service interfaces and registers them in the platform service
 * registry under the interface's name. It also manages the lazily created blind-store client.
 */
public class BackendProxyFactory {

    private final BackendCall backendCall;

    private RestClient httpBlindStore;
    private String blindStoreServer;

    public BackendProxyFactory(final BackendCall backendCall) {
        this.backendCall = backendCall;
    }

    public <API> API createProxyForDataAnalysis(final String module,
            final Class<API> interfaceClass, final boolean refreshToken) {

        // Sets the blind-store token on the shared client before the proxy is created or reused.
        final RestClient httpBlindStore = configureBlindStoreToken(refreshToken);

        return createProxy(module, interfaceClass, httpBlindStore);
    }

    /**
     * Create a proxy for a service with the special case of using
     * the given token as authorization token.
     *
     * @param module         Name of Module
     * @param interfaceClass Name of service interface.
     * @param refreshToken   if the proxy shall be created anew instead of reusing a registered one
     * @param token          use this token as the current authentication token.
     * @return given proxy created
     */
    public <API> API createProxyForDataAnalysis(final String module,
            final Class<API> interfaceClass, final boolean refreshToken,
            final String token) {

        final RestClient http = getHttpBlindStore();

        // The shared blind-store client is changed here, so this token replaces the authorization
        // for every proxy that uses that client.
        http.setAuthorization(http.getServer(), "Bearer " + token);

        return createProxy(module, interfaceClass, http, refreshToken);
    }

    public <API> API createProxy(final String module, final Class<API> interfaceClass) {
        return createProxy(module, interfaceClass, backendCall.getHttp());
    }

    public <API> API createProxy(final String module, final Class<API> interfaceClass,
            final RestClient http) {
        return createProxy(module, interfaceClass, http, false);
    }

    @SuppressWarnings("unchecked")
    public <API> API createProxy(final String module,
            final Class<API> interfaceClass,
            final RestClient client,
            final boolean forcedRefresh,
            final API... decorators) {

        // The lookup key is the interface name alone. A non-forced call returns the registered
        // proxy whichever client is passed.
        API result = (API) backendCall.getPlatformServiceRegistry().getService(interfaceClass.getName());
        if (result == null || forcedRefresh) {

            result = interfaceClass.cast(Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[]{interfaceClass}, new InvocationHandler() {
                @Override
                public Object invoke(final Object proxy, final Method method, final Object[] args)
                        throws Throwable {

                    // The duration is recorded when the call returns and when it throws an
                    // Exception. A Throwable that is not an Exception skips measureEnd.
                    final long measureStart = DurationMeasuring.measureStart();

                    try {
                        // Call the decorators first; their exceptions are ignored
                        for (final API decorator : decorators) {
                            try {
                                // Reflection wraps a decorator's own exception in
                                // InvocationTargetException, and that is ignored too. So a failing
                                // decorator never blocks the backend call.
                                method.invoke(decorator, args);
                            } catch (final Exception ignored) {
                                // ignore any exception from decorators
                            }
                        }

                        // Then call actual service
                        final Object result = backendCall
                                .execute(client,
                                        module,
                                        interfaceClass.getSimpleName(),
                                        method.getName(),
                                        method.getGenericReturnType(),
                                        args,
                                        method.getGenericParameterTypes());

                        DurationMeasuring.measureEnd(measureStart, interfaceClass, method.getName(), args);

                        return result;
                    } catch (final Exception e) {

                        DurationMeasuring.measureEnd(measureStart, interfaceClass, method.getName(), args);

                        throw e;
                    }
                }
            }));

            // A forced refresh replaces any earlier registration, so later non-forced calls get
            // the new proxy.
            if (forcedRefresh) {
                backendCall.getPlatformServiceRegistry().replaceService(interfaceClass.getName(), result);
            } else {
                backendCall.getPlatformServiceRegistry().registerService(interfaceClass.getName(), result);
            }
        }
        return result;
    }

    /**
     * Ensure a blind store token exists (creating a new one if missing or on forced refresh)
     * and set it as authorization on the blind store client.
     */
    private RestClient configureBlindStoreToken(final boolean forceRefresh) {
        // The token is kept in the login state, so it is reused across calls until it is missing
        // or a refresh is forced.
        String blindStoreToken = backendCall.getShell().getLoginState().getBlindStoreToken();

        if ((blindStoreToken == null) || forceRefresh) {
            blindStoreToken = backendCall.getShell().getBackendProxyFactory()
                    .createProxy(Modules.SECURITY, TokenService.class)
                    .createAuthToken(-1L, SsoTokenType.ANONYMOUS_JWT, null, null);
            backendCall.getShell().getLoginState().setBlindStoreToken(blindStoreToken);
        }

        final RestClient httpBlindStore = getHttpBlindStore();
        httpBlindStore.setAuthorization(httpBlindStore.getServer(), "Bearer " + blindStoreToken);

        return httpBlindStore;
    }

    /**
     * Lazy initialization for blind store HTTP.
     *
     * @return RestClient for access to the Blind Storage. Lazily initialized on first call.
     */
    private RestClient getHttpBlindStore() {
        // Created once and then reused. Later changes to blindStoreServer have no effect after the
        // first call.
        if (httpBlindStore == null) {
            // A null executor is passed, so whether pinning takes effect depends on what
            // RestClient does with it. See RestClientFactory.
            final RestClient client = RestClientFactory.createRestClient(null, backendCall.getShell().getVersion());

            final String server;
            if ((blindStoreServer != null) &&
                    !blindStoreServer.isEmpty()) {
                server = blindStoreServer;
            } else {
                // With no configured server, the address comes from the service information
                // service through the main client.
                server = backendCall.getShell().getBackendProxyFactory()
                        .createProxy(Modules.SERVICE_INFORMATION, ServiceInformationService.class)
                        .getServiceInformation("CGM.Analysis", "brainpoolP256r1")
                        .getServer();
            }
            client.setServer(server);

            // the app identification is taken over from the main client
            final OAuthInfo oauthInfo = backendCall.getHttp().getOauthInfo();
            client.setAppId(oauthInfo.getAppId(), oauthInfo.getAppVersion(), oauthInfo.getAppPlatform());
            httpBlindStore = client;
        }

        return httpBlindStore;
    }
}
