// Stand-in for the platform's API: backend service for FHIR medical data (module "MedicalData"; no method is called).
package com.jalmenex.life.medicaldata.api;

public interface FHIRDataService {
}
