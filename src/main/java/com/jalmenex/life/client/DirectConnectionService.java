/*
 * Declares a direct push connection: polling for incoming requests, pushing requests and sending
 * responses, pinging a recipient and sending raw command bytes, with listeners registered per push
 * request type.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.util.IDirectConnectionListener;
import com.jalmenex.life.messaging.dto.PushRequest;
import com.jalmenex.life.messaging.dto.PushRequestObject;
import com.jalmenex.life.messaging.dto.PushRequestType;
import com.jalmenex.life.messaging.dto.PushResponse;
import com.jalmenex.life.messaging.dto.PushResponseObject;
import java.util.concurrent.TimeoutException;

public interface DirectConnectionService {
    String getVersion();
    /**
     * Each waiting call takes a timeout and declares TimeoutException for when it runs out.
     */
    PushRequestObject pollRequest(long timeout) throws TimeoutException;
    PushResponse pushRequest(PushRequest request, long timeout) throws TimeoutException;
    void sendResponse(PushResponseObject response);
    void ping(String recipient, long timeout) throws TimeoutException;
    byte[] sendCommand(String recipient, byte[] data, long timeout) throws TimeoutException;
    void registerListener(PushRequestType type, IDirectConnectionListener listener);
    /**
     * Removal takes only the type, so a listener is addressed by the request type it was
     * registered for.
     */
    void removeListener(PushRequestType type);
}
