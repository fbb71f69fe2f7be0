// Stand-in for the outside REST client library: caller-provided storage for the session's sensitive data.
package com.jalmenex.life.restclient;

/** Where a RestClient keeps its session cookie header value, if the caller supplies one. */
public interface ClientSession {

    String getSessionCookie();

    void setSessionCookie(String cookie);
}
