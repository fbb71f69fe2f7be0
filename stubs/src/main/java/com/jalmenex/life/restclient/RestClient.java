// Stand-in for the outside REST client library: JSON calls to backend services and document downloads.
package com.jalmenex.life.restclient;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.jalmenex.life.jsonmapping.JsonMapping;
import com.jalmenex.life.jsonmapping.TolerantJsonMapping;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Wire protocol: {@code POST {server}/{module}/{service}/{method}} with body
 * {@code {"types": [erased parameter class names], "args": [...]}}; 200 answers the result's JSON,
 * a failure answers {@code {"type": exception class name, "message": ...}} and is rethrown as that class.
 * Headers: Accept-Language (locale), X-App-Id, X-App-Version, X-App-Platform, X-Device-Id, X-Api-Key,
 * X-Sdk-Version, X-Sdk-Flavour, Authorization; the session cookies received are sent back as Cookie.
 */
public class RestClient {

    private static final JsonMapping MAPPER = new TolerantJsonMapping();

    private final HttpExecutor executor;
    private final Map<String, String> cookies = new LinkedHashMap<>();
    private final Map<String, String> authorizations = new ConcurrentHashMap<>();
    private final Map<String, Object> pins = new ConcurrentHashMap<>();
    private volatile String server;
    private volatile OAuthInfo oauthInfo = new OAuthInfo(null, null, null, null);
    private volatile String locale;
    private volatile String deviceId;
    private volatile String sdkVersion;
    private volatile String sdkFlavour;
    private volatile int connectionTimeout;
    private volatile ClientSession clientSession;
    private volatile boolean customSessionManagement = true;

    /** A null executor means a verifying {@link UrlConnectionExecutor}. */
    public RestClient(HttpExecutor executor) {
        this.executor = executor != null ? executor : new UrlConnectionExecutor(true);
    }

    // ---- configuration

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server != null && server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
    }

    /** Sets the Authorization header value for requests to the given server. */
    public void setAuthorization(String server, String headerValue) {
        String key = server == null ? "" : server;
        if (headerValue == null) {
            authorizations.remove(key);
        } else {
            authorizations.put(key, headerValue);
        }
    }

    public void setAppId(String appId, String appVersion, String appPlatform) {
        oauthInfo = new OAuthInfo(appId, appVersion, appPlatform, oauthInfo.getApiKey());
    }

    public void setApiKey(String apiKey) {
        OAuthInfo o = oauthInfo;
        oauthInfo = new OAuthInfo(o.getAppId(), o.getAppVersion(), o.getAppPlatform(), apiKey);
    }

    public OAuthInfo getOauthInfo() {
        return oauthInfo;
    }

    public void setOauthInfo(OAuthInfo info) {
        oauthInfo = info != null ? info : new OAuthInfo(null, null, null, null);
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setSdkVersion(String version, String flavour) {
        this.sdkVersion = version;
        this.sdkFlavour = flavour;
    }

    /** Connection timeout in milliseconds; 0 means the executor's default. */
    public void setConnectionTimeout(int ms) {
        this.connectionTimeout = ms;
    }

    /** Keeps the session cookie in the given session (while custom session management is enabled). */
    public void setClientSession(ClientSession session) {
        this.clientSession = session;
    }

    public void setEnableCustomSessionManagement(boolean enable) {
        this.customSessionManagement = enable;
    }

    /** Pins are recorded only; the executors here do not enforce them. */
    public void pinCertificate(String hostPattern, String base64SubjectPublicKeyInfo) {
        pins.put(hostPattern, base64SubjectPublicKeyInfo);
    }

    public void pinCertificate(String server, Collection<String> certificates) {
        pins.put(server, List.copyOf(certificates));
    }

    /** Forgets session cookies and authorizations. */
    public void dispose() {
        synchronized (cookies) {
            cookies.clear();
        }
        authorizations.clear();
        ClientSession session = activeSession();
        if (session != null) {
            session.setSessionCookie(null);
        }
    }

    // ---- calls

    /** Calls a backend method; a backend exception is thrown as an instance of its own class. */
    public Object call(String module, String service, String method, Type returnType, Object[] args, Type[] paramTypes)
            throws Exception {
        String url = server + "/" + module + "/" + service + "/" + method;
        HttpExecutor.Response response;
        try {
            response = send("POST", url, requestBody(args, paramTypes), null);
        } catch (IOException e) {
            throw new UncheckedIOException("Call " + module + "/" + service + "/" + method + " failed: " + e.getMessage(), e);
        }
        byte[] body = response.body();
        if (response.status() == 200) {
            if (returnType == void.class || returnType == Void.class || body.length == 0) {
                return null;
            }
            JavaType type = MAPPER.getTypeFactory().constructType(returnType);
            return MAPPER.readValue(body, type);
        }
        throw sneaky(toException(response.status(), body));
    }

    private static byte[] requestBody(Object[] args, Type[] paramTypes) throws IOException {
        Object[] a = args == null ? new Object[0] : args;
        Type[] t = paramTypes == null ? new Type[0] : paramTypes;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JsonGenerator gen = MAPPER.getFactory().createGenerator(out)) {
            gen.writeStartObject();
            gen.writeArrayFieldStart("types");
            for (Type type : t) {
                gen.writeString(MAPPER.getTypeFactory().constructType(type).getRawClass().getName());
            }
            gen.writeEndArray();
            gen.writeArrayFieldStart("args");
            for (int i = 0; i < a.length; i++) {
                Type type = i < t.length ? t[i] : Object.class;
                MAPPER.writerFor(MAPPER.getTypeFactory().constructType(type)).writeValue(gen, a[i]);
            }
            gen.writeEndArray();
            gen.writeEndObject();
        }
        return out.toByteArray();
    }

    private static Throwable toException(int status, byte[] body) {
        String type = null;
        String message = "HTTP " + status;
        try {
            JsonNode node = MAPPER.readTree(body);
            if (node != null && node.hasNonNull("type")) {
                type = node.get("type").asText();
                message = node.hasNonNull("message") ? node.get("message").asText() : null;
            }
        } catch (IOException ignored) {
            // not an error object
        }
        if (type == null) {
            return new UncheckedIOException(new IOException("Unexpected HTTP status " + status));
        }
        try {
            Class<?> c = Class.forName(type, true, RestClient.class.getClassLoader());
            if (Throwable.class.isAssignableFrom(c)) {
                try {
                    return (Throwable) c.getConstructor(String.class).newInstance(message);
                } catch (NoSuchMethodException e) {
                    return (Throwable) c.getConstructor().newInstance();
                }
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // fall through
        }
        return new RuntimeException(type + ": " + message);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T {
        throw (T) t;
    }

    // ---- documents

    public byte[] get(String url) throws IOException {
        HttpExecutor.Response r = send("GET", url, null, null);
        if (r.status() != 200) {
            throw new IOException("GET " + url + " answered HTTP " + r.status());
        }
        return r.body();
    }

    /** Bytes [start, end) of a document. */
    public byte[] get(String url, int start, int end) throws IOException {
        if (end <= start) {
            return new byte[0];
        }
        HttpExecutor.Response r = send("GET", url, null, "bytes=" + start + "-" + (end - 1));
        if (r.status() == 206) {
            return r.body();
        }
        if (r.status() == 200) { // server ignored the range
            byte[] b = r.body();
            return Arrays.copyOfRange(b, Math.min(start, b.length), Math.min(end, b.length));
        }
        throw new IOException("GET " + url + " answered HTTP " + r.status());
    }

    // ---- transport

    private HttpExecutor.Response send(String method, String url, byte[] body, String range) throws IOException {
        Map<String, String> h = new LinkedHashMap<>();
        if (body != null) {
            h.put("Content-Type", "application/json; charset=UTF-8");
        }
        h.put("Accept", "application/json, */*");
        OAuthInfo o = oauthInfo;
        putIf(h, "Accept-Language", locale);
        putIf(h, "X-App-Id", o.getAppId());
        putIf(h, "X-App-Version", o.getAppVersion());
        putIf(h, "X-App-Platform", o.getAppPlatform());
        putIf(h, "X-Api-Key", o.getApiKey());
        putIf(h, "X-Device-Id", deviceId);
        putIf(h, "X-Sdk-Version", sdkVersion);
        putIf(h, "X-Sdk-Flavour", sdkFlavour);
        putIf(h, "Authorization", authorizationFor(url));
        putIf(h, "Cookie", cookieHeader());
        putIf(h, "Range", range);
        HttpExecutor.Response r = executor.execute(method, url, h, body, connectionTimeout);
        List<String> setCookies = r.headers() == null ? null : r.headers().get("Set-Cookie");
        if (setCookies != null) {
            storeCookies(setCookies);
        }
        return r;
    }

    private static void putIf(Map<String, String> h, String name, String value) {
        if (value != null && !value.isEmpty()) {
            h.put(name, value);
        }
    }

    private String authorizationFor(String url) {
        String best = null;
        int bestLen = -1;
        for (Map.Entry<String, String> e : authorizations.entrySet()) {
            String k = e.getKey();
            if ((k.isEmpty() || url.startsWith(k)) && k.length() > bestLen) {
                best = e.getValue();
                bestLen = k.length();
            }
        }
        return best;
    }

    private ClientSession activeSession() {
        return customSessionManagement ? clientSession : null;
    }

    /** This client's own cookies; when it has none yet, those kept in the client session. */
    private String cookieHeader() {
        String own = ownCookies();
        ClientSession session = activeSession();
        return own.isEmpty() && session != null ? session.getSessionCookie() : own;
    }

    private String ownCookies() {
        synchronized (cookies) {
            StringBuilder sb = new StringBuilder();
            cookies.forEach((k, v) -> sb.append(sb.length() > 0 ? "; " : "").append(k).append('=').append(v));
            return sb.toString();
        }
    }

    private void storeCookies(List<String> setCookies) {
        String header;
        synchronized (cookies) {
            for (String sc : setCookies) {
                String pair = sc.split(";", 2)[0].trim();
                int eq = pair.indexOf('=');
                if (eq <= 0) {
                    continue;
                }
                String name = pair.substring(0, eq).trim();
                String value = pair.substring(eq + 1).trim();
                if (value.isEmpty() || sc.toLowerCase().contains("max-age=0")) {
                    cookies.remove(name);
                } else {
                    cookies.put(name, value);
                }
            }
            header = ownCookies();
        }
        ClientSession session = activeSession();
        if (session != null) {
            session.setSessionCookie(header);
        }
    }
}
