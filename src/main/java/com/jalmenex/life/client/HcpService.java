package com.jalmenex.life.client;

import com.jalmenex.life.core.LifeService;

/**
 * Client service for health care professionals, registered as "HcpService".
 */
public interface HcpService extends LifeService {
}
