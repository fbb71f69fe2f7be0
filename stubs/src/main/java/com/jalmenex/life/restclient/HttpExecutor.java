// Stand-in for the outside REST client library: the transport a RestClient sends its requests through.
package com.jalmenex.life.restclient;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface HttpExecutor {

    /** Sends one request; body may be null. Response header names are case-insensitive. */
    Response execute(String method, String url, Map<String, String> headers, byte[] body, int connectTimeoutMs)
            throws IOException;

    record Response(int status, Map<String, List<String>> headers, byte[] body) {
    }
}
