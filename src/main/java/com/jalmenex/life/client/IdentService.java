/*
 * Declares identification operations that each take one request object: starting an identification
 * and getting its start result, reading provider case info, and updating a case status.
 */
package com.jalmenex.life.client;

import com.jalmenex.is.identification.dto.GetProviderCaseInfoRequest;
import com.jalmenex.is.identification.dto.IdentificationStartedResult;
import com.jalmenex.is.identification.dto.ProviderCaseInfoResult;
import com.jalmenex.is.identification.dto.StartIdentificationServiceRequest;
import com.jalmenex.is.identification.dto.UpdateCaseStatusRequest;
import com.jalmenex.life.core.LifeService;

public interface IdentService extends LifeService {
    IdentificationStartedResult startIdentification(StartIdentificationServiceRequest request);
    ProviderCaseInfoResult getProviderCaseInfo(GetProviderCaseInfoRequest request);
    void updateCaseStatus(UpdateCaseStatusRequest request);
}
