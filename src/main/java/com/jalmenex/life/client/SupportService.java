/*
 * Declares reading the current service PIN and rolling it to a new one.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.core.LifeService;
import com.jalmenex.life.participant.dto.ServicePin;

public interface SupportService extends LifeService {
    ServicePin getServicePin();
    ServicePin rollServicePin();
}
