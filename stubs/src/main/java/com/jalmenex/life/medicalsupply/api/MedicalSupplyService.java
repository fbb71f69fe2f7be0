// Stand-in for the platform's API: medical supply backend service.
package com.jalmenex.life.medicalsupply.api;

public interface MedicalSupplyService {
}
