// Stand-in for the platform's API: prescription configuration backend service.
package com.jalmenex.life.prescription.api;

import org.joda.time.DateTime;

public interface PrescriptionConfigService {
    Long getCountAllPrescriptions(String institutionId, DateTime from, DateTime until);
}
