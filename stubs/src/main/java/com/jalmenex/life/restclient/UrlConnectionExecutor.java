// Stand-in for the outside REST client library: an HttpExecutor on java.net.HttpURLConnection.
package com.jalmenex.life.restclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class UrlConnectionExecutor implements HttpExecutor {

    private final boolean verifySSL;

    public UrlConnectionExecutor(boolean verifySSL) {
        this.verifySSL = verifySSL;
    }

    @Override
    public Response execute(String method, String url, Map<String, String> headers, byte[] body, int connectTimeoutMs)
            throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        if (!verifySSL && con instanceof HttpsURLConnection https) {
            https.setSSLSocketFactory(trustAll());
            https.setHostnameVerifier((host, session) -> true);
        }
        con.setRequestMethod(method);
        con.setInstanceFollowRedirects(true);
        if (connectTimeoutMs > 0) {
            con.setConnectTimeout(connectTimeoutMs);
        }
        headers.forEach(con::setRequestProperty);
        if (body != null) {
            con.setDoOutput(true);
            con.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body);
            }
        }
        try {
            int status = con.getResponseCode();
            Map<String, List<String>> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            con.getHeaderFields().forEach((k, v) -> {
                if (k != null) {
                    responseHeaders.put(k, v);
                }
            });
            InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
            byte[] data;
            if (in == null) {
                data = new byte[0];
            } else {
                try (in) {
                    data = in.readAllBytes();
                }
            }
            return new Response(status, responseHeaders, data);
        } finally {
            con.disconnect();
        }
    }

    private static SSLSocketFactory trustAll() throws IOException {
        TrustManager tm = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[]{tm}, null);
            return ctx.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
