// Stand-in for the platform's API: identification service interface IdentService.
package com.jalmenex.is.identification.api;

import com.jalmenex.is.identification.dto.GetProviderCaseInfoRequest;
import com.jalmenex.is.identification.dto.IdentificationStartedResult;
import com.jalmenex.is.identification.dto.ProviderCaseInfoResult;
import com.jalmenex.is.identification.dto.StartIdentificationServiceRequest;
import com.jalmenex.is.identification.dto.UpdateCaseStatusRequest;

public interface IdentService {
    IdentificationStartedResult startIdentification(StartIdentificationServiceRequest request);
    ProviderCaseInfoResult getProviderCaseInfo(GetProviderCaseInfoRequest request);
    void updateCaseStatus(UpdateCaseStatusRequest request);
}
