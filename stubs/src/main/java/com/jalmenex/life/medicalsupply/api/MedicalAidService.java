// Stand-in for the platform's API: medical aid backend service.
package com.jalmenex.life.medicalsupply.api;

public interface MedicalAidService {
}
