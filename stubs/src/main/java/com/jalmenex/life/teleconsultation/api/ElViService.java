// Stand-in for the platform's API: teleconsultation backend service.
package com.jalmenex.life.teleconsultation.api;

import com.jalmenex.life.teleconsultation.dto.ElViAccessCode;

public interface ElViService {
    ElViAccessCode getAccessCode(String physicianId, String patientCgmId, String patientName, String accessCodeToken);
}
