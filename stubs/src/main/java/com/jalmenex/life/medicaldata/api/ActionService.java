// Stand-in for the platform's API: backend service for action contexts of medical data objects (module "MedicalData").
package com.jalmenex.life.medicaldata.api;

import java.util.Collection;

public interface ActionService {
    void removeAction(Collection<String> mdoIds, Collection<byte[]> actionContexts);
}
