// Stand-in for the platform's backend: Security WorkflowWebsocketService (account-portal workflows; their results go
// to the client over a websocket, as the portal hands them in through finish/pause).
package standin.security;

import com.compugroup.vitax.crypto.CryptoEngine;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalmenex.life.common.exceptions.ElementNotFoundException;
import com.jalmenex.life.security.api.WorkflowWebsocketService;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import standin.StandIn;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.interfaces.ECPublicKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class WorkflowWebsocketServiceStandIn extends StandIn<WorkflowWebsocketService> {

    private static final CryptoEngine CRYPT = CryptoEngine.getSoftwareCrypt();

    /** The properties each workflow was started with, by workflow token. */
    public final Map<String, Map<String, String>> workflows = new ConcurrentHashMap<>();
    private final Map<String, WebSocket> sockets = new ConcurrentHashMap<>();
    /** Mail token -> the paused workflow it resumes. */
    private final Map<String, String> paused = new ConcurrentHashMap<>();
    private WebSocketServer websockets;

    public Map<String, String> initRemoteAccountPortalWorkflow(Map<String, String> workflowProperties) {
        return start(workflowProperties, "?workflow=%s&otp=${otpToken}");
    }

    public Map<String, String> resumeWorkflowAfterBreak(String mailToken, String keyData, String keyFormat) {
        String token = paused.remove(mailToken);
        if (token == null) {
            throw new ElementNotFoundException("no paused workflow for " + mailToken);
        }
        Map<String, String> properties = new HashMap<>(workflows.get(token));
        properties.put("KEY_DATA", keyData);
        properties.put("KEY_FORMAT", keyFormat);
        return start(properties, "?workflow=%s");
    }

    /** As the portal does when the user is done: sends the result, encrypted for the workflow's key, to the client. */
    public void finish(String token, Map<String, String> result) throws Exception {
        Map<String, String> workflow = workflows.get(token);
        ECPublicKey key = (ECPublicKey) CRYPT.createPublicKey("EC", CryptoEngine.createKeySpec(
                Base64.getDecoder().decode(workflow.get("KEY_DATA")), workflow.get("KEY_FORMAT")));
        byte[] sealed = CRYPT.eciesEncrypt(key, new ObjectMapper().writeValueAsBytes(result));
        WebSocket socket = null;
        for (int i = 0; i < 100 && (socket = sockets.get(token)) == null; i++) {
            Thread.sleep(50);
        }
        if (socket == null) {
            throw new IllegalStateException("no client connected for workflow " + token);
        }
        socket.send(token + ":" + Base64.getEncoder().encodeToString(sealed));
    }

    /** As the portal does on a break: tells the client the workflow is paused and answers the mail token to resume it. */
    public String pause(String token) throws Exception {
        String mailToken = UUID.randomUUID().toString();
        paused.put(mailToken, token);
        finish(token, Map.of("LABEL", workflows.get(token).get("LABEL"), "WORKFLOW_EVENT", "PAUSED"));
        return mailToken;
    }

    private Map<String, String> start(Map<String, String> properties, String portalQuery) {
        String token = UUID.randomUUID().toString();
        workflows.put(token, Map.copyOf(properties));
        Map<String, String> urls = new HashMap<>();
        urls.put("WORKFLOW_TOKEN", token);
        urls.put("WEBSOCKET_URI", websocketUrl() + "/workflow/" + token);
        urls.put("ACCOUNT_PORTAL", server.getUrl() + "/portal" + String.format(portalQuery, token));
        return urls;
    }

    private synchronized String websocketUrl() {
        if (websockets == null) {
            websockets = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
                @Override
                public void onOpen(WebSocket conn, ClientHandshake handshake) {
                    String path = handshake.getResourceDescriptor();
                    sockets.put(path.substring(path.lastIndexOf('/') + 1), conn);
                }

                @Override
                public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                    sockets.values().remove(conn);
                }

                @Override
                public void onMessage(WebSocket conn, String message) {
                }

                @Override
                public void onMessage(WebSocket conn, ByteBuffer message) {
                }

                @Override
                public void onError(WebSocket conn, Exception ex) {
                }

                @Override
                public void onStart() {
                }
            };
            websockets.setDaemon(true);
            websockets.start();
            for (int i = 0; i < 100 && websockets.getPort() == 0; i++) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return "ws://127.0.0.1:" + websockets.getPort();
    }
}
