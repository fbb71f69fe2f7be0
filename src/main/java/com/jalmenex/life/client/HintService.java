package com.jalmenex.life.client;

import com.jalmenex.life.core.LifeService;

/**
 * Client service for the hints of the News module, registered as "HintService".
 */
public interface HintService extends LifeService {
}
