package com.jalmenex.life.client.util;

import com.jalmenex.life.messaging.dto.PushRequestObject;
import com.jalmenex.life.messaging.dto.PushResponseObject;

/** Answers a push request of the type it is registered for. */
public interface IDirectConnectionListener {
    PushResponseObject handleRequest(PushRequestObject request);
}
