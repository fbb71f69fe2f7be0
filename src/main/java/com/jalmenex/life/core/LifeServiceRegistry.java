/*
 * Holds LifeService instances keyed by the name each reports, rejecting a second registration
 * under an existing name.
 */
package com.jalmenex.life.core;

import com.jalmenex.life.common.exceptions.BadStateException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LifeServiceRegistry {

    private final Map<String, LifeService> registry;

    public LifeServiceRegistry() {
        this.registry = new ConcurrentHashMap<>();
    }

    /**
     * getServiceName is read for the check and again for the key, so both rely on it returning the
     * same name.
     */
    public synchronized void registerService(LifeService service) {
        if (registry.containsKey(service.getServiceName())) {
            throw new BadStateException(String.format("Service with name %s was already registered", service.getServiceName()));
        }
        registry.put(service.getServiceName(), service);
    }

    public LifeService getService(final String serviceName) {
        return registry.get(serviceName);
    }

}
