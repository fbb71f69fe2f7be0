// Stand-in for the platform's API: pharmacy backend service.
package com.jalmenex.life.pharmacy.api;

public interface PharmacyService {
}
