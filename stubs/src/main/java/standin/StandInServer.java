// Stand-in for the platform's backend: a plain local HTTP server that lets the SDK's code run (not a rebuild).
package standin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

/**
 * The stand-in backend: {@code POST /{module}/{service}/{method}} with {@code {"types": [...], "args": [...]}}
 * is dispatched to the {@link StandIn} of that platform interface; {@code GET /blob/{id}} serves
 * stored documents (with Range). State is in memory, per server.
 */
public class StandInServer implements AutoCloseable {

    static final String SESSION_COOKIE = "STANDIN_SESSION";

    private static final ThreadLocal<Session> CURRENT = new ThreadLocal<>();

    final ObjectMapper mapper = new ObjectMapper().registerModule(new JodaModule())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    private final HttpServer server;
    private final Map<String, StandIn<?>> services = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, byte[]> blobs = new ConcurrentHashMap<>();

    /** A caller's session: who is logged in (null for nobody) and what the login left for later calls. */
    public static class Session {
        public final String id = UUID.randomUUID().toString();
        public final Map<String, Object> values = new ConcurrentHashMap<>();
        public volatile String participantId;
        /** The Authorization header of the call being served (a bearer token for the analysis server), or null. */
        public volatile String authorization;
        /** The X-App-Id header of the call being served (the calling app), or null. */
        public volatile String appId;
        public volatile String locale;
    }

    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Runs the stand-in server alone, on the port given (none: a free one), until the process is stopped. */
    public static void main(String[] args) throws IOException, InterruptedException {
        StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.getUrl());
        Thread.currentThread().join();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * The stand-in for {@code module}/{@code service}: class {@code standin.<module in lower case>.<service>StandIn},
     * created on first use, one per server.
     */
    StandIn<?> standIn(String module, String service) {
        return services.computeIfAbsent(module.toLowerCase() + "/" + service, key -> {
            String name = "standin." + module.toLowerCase() + "." + service + "StandIn";
            try {
                StandIn<?> standIn = (StandIn<?>) Class.forName(name).getDeclaredConstructor().newInstance();
                standIn.server = this;
                return standIn;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("the stand-in serves no " + module + "/" + service);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Another stand-in of this server, for state that several services share. */
    public <T extends StandIn<?>> T standIn(Class<T> type) {
        String module = type.getPackageName().substring("standin.".length());
        String service = type.getSimpleName().replaceFirst("StandIn$", "");
        return type.cast(services.computeIfAbsent(module + "/" + service, key -> {
            try {
                T standIn = type.getDeclaredConstructor().newInstance();
                standIn.server = this;
                return standIn;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }));
    }

    /** The session of the call being served. */
    public static Session session() {
        return CURRENT.get();
    }

    /** The sessions in which that participant is logged in. */
    public Stream<Session> sessionsOf(String participantId) {
        return sessions.values().stream().filter(s -> participantId.equals(s.participantId));
    }

    /** Ends every session: the next call of each client is not logged in. */
    public void expireSessions() {
        sessions.values().forEach(s -> s.participantId = null);
    }

    /** Keeps document bytes and answers the URL that serves them. */
    public String storeBlob(byte[] content) {
        String id = UUID.randomUUID().toString();
        blobs.put(id, content);
        return getUrl() + "/blob/" + id;
    }

    public byte[] blob(String url) {
        return blobs.get(url.substring(url.lastIndexOf('/') + 1));
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String[] path = ex.getRequestURI().getPath().replaceAll("^/+", "").split("/");
            if ("GET".equals(ex.getRequestMethod()) && path.length == 2 && "blob".equals(path[0])) {
                serveBlob(ex, path[1]);
                return;
            }
            if (!"POST".equals(ex.getRequestMethod()) || path.length != 3) {
                send(ex, 404, error("NotFound", "no such call: " + ex.getRequestURI()));
                return;
            }
            Session session = sessionOf(ex);
            session.authorization = ex.getRequestHeaders().getFirst("Authorization");
            session.appId = ex.getRequestHeaders().getFirst("X-App-Id");
            CURRENT.set(session);
            try {
                send(ex, 200, call(path[0], path[1], path[2], ex.getRequestBody()));
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                send(ex, 500, error(cause.getClass().getName(), cause.getMessage()));
            } catch (Exception e) {
                send(ex, 500, error(IllegalStateException.class.getName(), e.toString()));
            } finally {
                CURRENT.remove();
            }
        }
    }

    private byte[] call(String module, String service, String methodName, InputStream body) throws Exception {
        StandIn<?> standIn = standIn(module, service);
        JsonNode request = mapper.readTree(body);
        JsonNode types = request.path("types");
        JsonNode args = request.path("args");
        Method apiMethod = Arrays.stream(standIn.api().getMethods())
                .filter(m -> m.getName().equals(methodName) && sameTypes(m.getParameterTypes(), types))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("no method " + service + "." + methodName + types));
        Type[] paramTypes = apiMethod.getGenericParameterTypes();
        Object[] values = new Object[paramTypes.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = mapper.readerFor(mapper.constructType(paramTypes[i])).readValue(args.get(i));
        }
        Method impl;
        try {
            impl = standIn.getClass().getMethod(methodName, apiMethod.getParameterTypes());
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("the stand-in does not serve " + service + "." + methodName + types);
        }
        Object result = impl.invoke(standIn, values);
        return mapper.writerFor(mapper.constructType(apiMethod.getGenericReturnType())).writeValueAsBytes(result);
    }

    private static boolean sameTypes(Class<?>[] params, JsonNode types) {
        if (params.length != types.size()) {
            return false;
        }
        for (int i = 0; i < params.length; i++) {
            if (!params[i].getName().equals(types.get(i).asText())) {
                return false;
            }
        }
        return true;
    }

    private Session sessionOf(HttpExchange ex) {
        String cookies = String.join(";", ex.getRequestHeaders().getOrDefault("Cookie", java.util.List.of()));
        for (String c : cookies.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && SESSION_COOKIE.equals(kv[0]) && sessions.containsKey(kv[1])) {
                return sessions.get(kv[1]);
            }
        }
        Session s = new Session();
        sessions.put(s.id, s);
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + s.id + "; Path=/");
        return s;
    }

    private void serveBlob(HttpExchange ex, String id) throws IOException {
        byte[] data = blobs.get(id);
        if (data == null) {
            send(ex, 404, error("NotFound", "no document " + id));
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] fromTo = range.substring(6).split("-", 2);
            int from = Integer.parseInt(fromTo[0]);
            int to = fromTo[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(fromTo[1]), data.length - 1);
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            send(ex, 206, Arrays.copyOfRange(data, from, to + 1));
        } else {
            send(ex, 200, data);
        }
    }

    private byte[] error(String type, String message) throws IOException {
        ObjectNode node = mapper.createObjectNode().put("type", type).put("message", message);
        return mapper.writeValueAsBytes(node);
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
