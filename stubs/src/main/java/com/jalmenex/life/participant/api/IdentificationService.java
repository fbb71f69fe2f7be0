// Stand-in for the platform's API: participant service interface IdentificationService.
package com.jalmenex.life.participant.api;

import com.jalmenex.life.participant.dto.ServicePin;

public interface IdentificationService {
    ServicePin createServicePin();
    ServicePin getServicePin(String pin);
}
