/*
 * Client wrapper around the backend direct-connection service that pushes requests to other
 * participants and answers requests pushed to this client. sendCommand hashes an ECDH secret,
 * built from a fresh key pair and the recipient's public key, with SHA-256 into an AES session
 * key. It sends the encrypted data together with the fresh public key and decrypts the reply with
 * the same key. registerListener keeps one listener per PushRequestType and starts, on first use,
 * a single daemon thread running PushNotificationResponder. That thread long-polls for requests,
 * hands each one to the matching listener and sends back either the listener's response or an
 * error object; removing the last listener asks the thread to stop.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.util.IDirectConnectionListener;
import com.jalmenex.life.common.dto.ErrorObject;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.messaging.dto.PushRequest;
import com.jalmenex.life.messaging.dto.PushRequestObject;
import com.jalmenex.life.messaging.dto.PushRequestType;
import com.jalmenex.life.messaging.dto.PushResponse;
import com.jalmenex.life.messaging.dto.PushResponseObject;
import com.jalmenex.life.messaging.exceptions.DirectConnectionException;
import com.jalmenex.life.pki.api.ParticipantService;
import com.jalmenex.life.pki.dto.Participant;
import com.compugroup.vitax.crypto.CryptoEngine;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectConnectionServiceImpl implements DirectConnectionService {
    private static final Logger LOG = LoggerFactory.getLogger(DirectConnectionServiceImpl.class);

    private com.jalmenex.life.messaging.api.DirectConnectionService service;

    private ParticipantService participantService;

    private CryptoEngine crypt;

    public DirectConnectionServiceImpl(Shell shell, com.jalmenex.life.messaging.api.DirectConnectionService service) {
        this.service = service;
        this.participantService = shell.getRawParticipantService();
        this.crypt = CryptoEngine.getSoftwareCrypt();
    }

    @Nonnull
    public String getVersion() {
        return this.service.getVersion();
    }

    @Nullable
    public PushRequestObject pollRequest(long timeout) throws TimeoutException {
        return this.service.pollRequest(timeout);
    }

    @Override
    @Nonnull
    public PushResponse pushRequest(@Nonnull PushRequest request, long timeout) throws TimeoutException {
        return this.service.pushRequest(request, timeout);
    }

    public void sendResponse(@Nonnull PushResponseObject response) {
        this.service.sendResponse(response);
    }

    /**
     * A PING request carries no data, and its response is discarded; only a TimeoutException or a
     * backend exception signals failure.
     */
    public void ping(String recipient, long timeout) throws TimeoutException {
        PushRequest request = new PushRequest();
        request.setRequestType(PushRequestType.PING.name());
        request.setRecipient(recipient);

        this.service.pushRequest(request, timeout);
    }

    public byte[] sendCommand(String recipient, byte[] data, long timeout) throws TimeoutException {
        // The recipient's stored public key and key format are rebuilt into an ECDH public key for
        // the key agreement below.
        Participant participant = this.participantService.getParticipant(recipient);

        try {
            ECPublicKey recipientPublicKey = (ECPublicKey) crypt.createPublicKey("ECDH",
                    CryptoEngine.createKeySpec(participant.getPublicKey(), participant.getPublicKeyFormat()));

            // The new key pair uses the same curve parameters as the recipient's key, which ECDH
            // between the two requires.
            KeyPair myKeyPair = crypt.generateECKeyPair(recipientPublicKey.getParams());

            // The session key is the 32-byte SHA-256 digest of the shared secret. Because a new
            // key pair is made for each call, every command gets a different key.
            byte[] sessionKey = crypt.sha256(
                    new byte[][]{crypt.ecdh((ECPrivateKey) myKeyPair.getPrivate(), recipientPublicKey)});

            PushRequest request = new PushRequest();
            request.setRequestType(PushRequestType.REMOTE_COMMAND.name());
            request.setRecipient(participant.getId());
            // The recipient needs this public key and its format to derive the same shared secret
            // and decrypt the data.
            request.setPublicKey(myKeyPair.getPublic().getEncoded());
            request.setPublicKeyFormat(myKeyPair.getPublic().getFormat());

            // Null data sends the command without a payload. A reply without data makes the method
            // return null.
            if (data != null) {
                request.setData(crypt.aesEncrypt(sessionKey, new byte[][]{data}));
            }

            PushResponse pushResponse = this.service.pushRequest(request, timeout);
            // An error reported by the backend is raised before any decryption is tried.
            if (pushResponse.getError() != null) {
                throw new DirectConnectionException(pushResponse.getError());
            }

            if (pushResponse.getData() == null) {
                return null;
            }

            return crypt.aesDecrypt(sessionKey, new byte[][]{pushResponse.getData()});
        } catch (GeneralSecurityException exn) {
            throw new BadStateException("Failed to encrypt command: " + exn.toString());
        }
    }

    /**
     * Holds one listener per request type; a second registration for a type replaces the first.
     * Synchronizing on this map also guards the responder field.
     */
    private final Map<PushRequestType, IDirectConnectionListener> listeners = new EnumMap<PushRequestType, IDirectConnectionListener>(
            PushRequestType.class);
    private PushNotificationResponder responder = null;

    public void registerListener(PushRequestType type, IDirectConnectionListener listener) {
        synchronized (this.listeners) {
            this.listeners.put(type, listener);
            // At most one responder thread is started while listeners exist. It is a daemon so it
            // does not keep the JVM alive, and it runs at minimum priority.
            if (this.responder == null) {
                this.responder = new PushNotificationResponder();
                Thread thread = new Thread(this.responder);
                thread.setDaemon(true);
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
            }
        }
    }

    public void removeListener(PushRequestType type) {
        synchronized (this.listeners) {
            this.listeners.remove(type);
            if (this.listeners.isEmpty() && this.responder != null) {
                // The old thread leaves its loop once its current processRequest call returns. A
                // later registration starts a new responder.
                this.responder.shutdown = true;
                this.responder = null;
            }
        }
    }

    private class PushNotificationResponder implements Runnable {

        /**
         * Added to the 15 s poll timeout, this gives the wait in processRequest a limit of 35,000
         * ms before the poll is treated as stuck.
         */
        private static final long GRACE_PERIOD = 20 * 1000;

        private static final long TIMEOUT = 15 * 1000;

        /**
         * Volatile so that a write from removeListener on another thread is seen by the polling
         * loop.
         */
        private volatile boolean shutdown = false;

        private ExecutorService executor;

        @Override
        public void run() {
            // Any Throwable from one poll is logged and the loop goes on. ThreadDeath is rethrown
            // so the thread can still be stopped.
            while (!shutdown) {
                try {
                    processRequest();
                } catch (ThreadDeath d) {
                    throw d;
                } catch (Throwable exn) {
                    LOG.warn("Error while processing push request", exn);
                }
            }
            // The executor that ran the polls is released once the loop ends.
            if (this.executor != null) {
                this.executor.shutdown();
                this.executor = null;
            }
        }

        private void processRequest() throws Throwable {
            // Created lazily, and created again after a timeout has thrown the old one away.
            if (this.executor == null) {
                this.executor = Executors.newSingleThreadExecutor();
            }

            // Polling runs on the executor thread so that this thread can give up waiting without
            // blocking forever.
            Future<PushRequestObject> future = this.executor.submit(new Callable<PushRequestObject>() {
                @Override
                public PushRequestObject call() throws Exception {
                    return pollRequest(TIMEOUT);
                }
            });

            PushRequestObject request = null;
            try {
                request = future.get(TIMEOUT + GRACE_PERIOD, TimeUnit.MILLISECONDS);
            } catch (ExecutionException exn) {
                // The ExecutionException is unwrapped so that run logs the real cause of a failed
                // poll.
                throw exn.getCause();
            } catch (InterruptedException exn) {
                // ignore this one and just shutdown
                return;
            } catch (TimeoutException exn) {
                LOG.trace("Connection to server timed out, dropping all pending responses.");
                // We need to drop the existing executor with the thread still waiting for
                // server, otherwise we might get a response that we do not recognize.
                this.executor.shutdownNow();
                this.executor = null;
            }

            // No request, whether from an empty poll or a timeout, means nothing is sent back in
            // this round.
            if (request != null) {
                LOG.info("Received push request object with id: {}", request.getRequestId());
                try {
                    String requestType = request.getRequestType();
                    // The type is upper-cased with Locale.ROOT before the enum lookup, so "ping"
                    // matches PING. An unknown name makes valueOf throw, and that is reported back
                    // as an error response.
                    if (requestType == null || requestType.isEmpty()) {
                        throw new BadArgumentException("RequestType of push command is missing!!");
                    }
                    PushRequestType pushRequestType = PushRequestType
                            .valueOf(request.getRequestType().toUpperCase(Locale.ROOT));
                    IDirectConnectionListener listener;
                    // Only the map lookup holds the lock; handleRequest runs outside it, so a
                    // listener can register or remove listeners without deadlock.
                    synchronized (listeners) {
                        listener = listeners.get(pushRequestType);
                    }
                    if (listener == null) {
                        throw new BadArgumentException("No listener registered for push request: "
                                + request.getRequestType());
                    }
                    PushResponseObject response = listener.handleRequest(request);
                    // The request id is copied so that the server can match the response to its
                    // request.
                    response.setRequestId(request.getRequestId());
                    sendResponse(response);
                } catch (Exception exn) {
                    LOG.error("Error occured while processing push request", exn);
                    // The error response carries the exception's class name and localized message
                    // under the same request id, so the sender still gets an answer.
                    ErrorObject error = new ErrorObject();
                    error.setType(exn.getClass().getName());
                    error.setMessage(exn.getLocalizedMessage());

                    PushResponseObject response = new PushResponseObject();
                    response.setRequestId(request.getRequestId());
                    response.setError(error);
                    sendResponse(response);
                }
            }
        }

    }

}
