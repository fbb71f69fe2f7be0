// Stand-in for the platform's API: drug maintenance backend service.
package com.jalmenex.life.drug.api;

public interface DrugMaintenanceService {
}
