// Stand-in for the platform's API: pharmacy directory backend service.
package com.jalmenex.life.pharmacy.api;

public interface PharmacyDirectoryService {
}
