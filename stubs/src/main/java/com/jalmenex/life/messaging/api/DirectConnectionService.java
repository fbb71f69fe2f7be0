// Stand-in for the platform's API: direct-connection relay service (module "Messaging").
package com.jalmenex.life.messaging.api;

import com.jalmenex.life.messaging.dto.PushRequest;
import com.jalmenex.life.messaging.dto.PushRequestObject;
import com.jalmenex.life.messaging.dto.PushResponse;
import com.jalmenex.life.messaging.dto.PushResponseObject;
import java.util.concurrent.TimeoutException;

public interface DirectConnectionService {

    String getVersion();

    PushRequestObject pollRequest(long timeout) throws TimeoutException;

    PushResponse pushRequest(PushRequest request, long timeout) throws TimeoutException;

    void sendResponse(PushResponseObject response);
}
