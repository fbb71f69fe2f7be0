/*
 * Keeps arbitrary service objects by name in a concurrent map, allowing one-time registration or
 * unconditional replacement.
 */
package com.jalmenex.life.core;

import com.jalmenex.life.common.exceptions.BadStateException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LifePlatformServiceRegistry {

    private final Map<String, Object> registry;

    public LifePlatformServiceRegistry() {
        this.registry = new ConcurrentHashMap<>();
    }

    /**
     * Synchronized so two registrations of the same name cannot both pass the containsKey check;
     * the second gets BadStateException.
     */
    public synchronized <API> void registerService(String serviceName, API service) {
        if (registry.containsKey(serviceName)) {
            throw new BadStateException(String.format("Service with name %s was already registered", serviceName));
        }
        registry.put(serviceName, service);
    }

    /**
     * Registers the service under the name, replacing any earlier registration.
     */
    public <API> void replaceService(String serviceName, API service) {
        registry.put(serviceName, service);
    }

    /**
     * Returns a plain Object, or null for an unknown name.
     */
    public Object getService(final String serviceName) {
        return registry.get(serviceName);
    }

}
