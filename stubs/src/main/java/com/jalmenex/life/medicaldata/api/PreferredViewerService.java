// Stand-in for the platform's API: backend service for preferred document viewers (module "MedicalData"; no method is called).
package com.jalmenex.life.medicaldata.api;

public interface PreferredViewerService {
}
