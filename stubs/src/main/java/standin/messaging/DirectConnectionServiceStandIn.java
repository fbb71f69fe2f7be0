// Stand-in for the platform's backend: Messaging DirectConnectionService (relays push requests to a participant's polling client).
package standin.messaging;

import com.jalmenex.life.messaging.api.DirectConnectionService;
import com.jalmenex.life.messaging.dto.PushRequest;
import com.jalmenex.life.messaging.dto.PushRequestObject;
import com.jalmenex.life.messaging.dto.PushResponse;
import com.jalmenex.life.messaging.dto.PushResponseObject;
import standin.StandIn;
import standin.security.AccountServiceStandIn;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class DirectConnectionServiceStandIn extends StandIn<DirectConnectionService> {

    /** Requests waiting for their recipient's poll, by recipient id. */
    private final Map<String, BlockingQueue<PushRequestObject>> queues = new ConcurrentHashMap<>();
    /** Senders waiting for the answer, by request id. */
    private final Map<String, CompletableFuture<PushResponse>> pending = new ConcurrentHashMap<>();

    private String self() {
        return server.standIn(AccountServiceStandIn.class).current().participant.getId();
    }

    private BlockingQueue<PushRequestObject> queue(String recipient) {
        return queues.computeIfAbsent(recipient, r -> new LinkedBlockingQueue<>());
    }

    public String getVersion() {
        return "1";
    }

    /** The next request for the caller, or null when none comes within the timeout. */
    public PushRequestObject pollRequest(long timeout) throws InterruptedException {
        return queue(self()).poll(timeout, TimeUnit.MILLISECONDS);
    }

    /** Hands the request to its recipient and waits for the answer. */
    public PushResponse pushRequest(PushRequest request, long timeout) throws TimeoutException {
        self();
        PushRequestObject object = new PushRequestObject();
        object.setRequestId(UUID.randomUUID().toString());
        object.setRequestType(request.getRequestType());
        object.setData(request.getData());
        object.setPublicKey(request.getPublicKey());
        object.setPublicKeyFormat(request.getPublicKeyFormat());
        CompletableFuture<PushResponse> answer = new CompletableFuture<>();
        pending.put(object.getRequestId(), answer);
        queue(request.getRecipient()).add(object);
        try {
            return answer.get(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        } finally {
            pending.remove(object.getRequestId());
            queue(request.getRecipient()).remove(object);
        }
    }

    public void sendResponse(PushResponseObject response) {
        self();
        CompletableFuture<PushResponse> answer = pending.get(response.getRequestId());
        if (answer != null) {
            PushResponse r = new PushResponse();
            r.setData(response.getData());
            r.setError(response.getError());
            answer.complete(r);
        }
    }
}
