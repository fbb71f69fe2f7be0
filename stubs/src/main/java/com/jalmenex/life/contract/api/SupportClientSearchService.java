// Stand-in for the platform's API: contract backend service.
package com.jalmenex.life.contract.api;

public interface SupportClientSearchService {
}
