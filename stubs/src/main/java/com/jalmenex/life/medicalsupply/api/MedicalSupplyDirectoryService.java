// Stand-in for the platform's API: medical supply directory backend service.
package com.jalmenex.life.medicalsupply.api;

public interface MedicalSupplyDirectoryService {
}
