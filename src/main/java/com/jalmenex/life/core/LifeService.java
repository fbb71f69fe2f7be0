package com.jalmenex.life.core;

/**
 * A client service that the shell keeps in its {@link LifeServiceRegistry} under its name.
 */
public interface LifeService {

    /** The registry key; must be the same on every call. */
    String getServiceName();
}
