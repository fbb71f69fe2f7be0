package com.jalmenex.life.core.backend;

import com.jalmenex.life.restclient.HttpExecutor;
import com.jalmenex.life.restclient.RestClient;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestClientFactory {

    private static final Logger LOG = LoggerFactory.getLogger(RestClientFactory.class);

    /**
     * Create a RestClient for accessing service interfaces with the given HTTP executor
     * and SDK version.
     *
     *
     * @param executor to be executed with RestClient.
     * @param sdkVersion to be set.
     * @return suitable RestClient.
     */
    public static RestClient createRestClient(@Nullable final HttpExecutor executor, final String sdkVersion) {

        // The executor may be null, as BackendProxyFactory passes for the blind-store client.
        final RestClient http = new RestClient(executor);
        // With a null version the SDK version is simply not set, and no error occurs.
        if (sdkVersion != null) {
            http.setSdkVersion(sdkVersion, "Unified");
        }

        // If pinning throws, a warning is logged and the client is still returned, without
        // pinning.
        try {
            http.pinCertificate("*.cgmlife.com",
                    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAj14227DoWGSX6izaFluxBCrsnx5CgyJMdhW9XCy6hpZjO8f4/EgWUzrjHyP1X4JqdshL6JR4EFaFUMoGEO8PVolnlzueKZTC47mZpkiOPfOQUo3db3+HHd4EXNE4Br1qywxRX1GGrUp1VjPm0wI8YwwWWpr2tKsJEnmiKbt16W9elzCbIleurjTDScWSby/jYm8FHN10vSlhzvXt00zzV8FpVXaCGL0FoE6mmO0kva3HoBNsYpv+U+B5NQS4EWIuI9ZjjVlLvkkvGlaMAgQNgUJSItjd4iB7J+wE2zUBfHurirjZiSf6EZgaoFMV2NlZZdl3C3he4vvcKaUsDukVgQIDAQAB");
        } catch (final Exception exn) {
            // ignore, just log a hint in case a reader wonders why we don't use pinning
            LOG.warn("The given HTTP executor does not support certificate pinning. Pinning will not be active.");
        }
        return http;
    }

}
