/*
 * Validates identification requests and then hands them to a remote identification API, which does
 * the actual work. Each of the three operations runs precondition checks on the fields its request
 * needs, in a fixed order. Only after those checks does it pass the unchanged request to the
 * wrapped service and return the remote result as is.
 */
package com.jalmenex.life.client;

import com.jalmenex.is.identification.dto.GetProviderCaseInfoRequest;
import com.jalmenex.is.identification.dto.IdentificationStartedResult;
import com.jalmenex.is.identification.dto.ProviderCaseInfoResult;
import com.jalmenex.is.identification.dto.StartIdentificationServiceRequest;
import com.jalmenex.is.identification.dto.UpdateCaseStatusRequest;

import javax.annotation.Nonnull;

import static com.jalmenex.life.core.validation.LifePreconditions.checkNotNullOrEmpty;

public class IdentServiceImpl implements IdentService {

  /**
   * These messages go to the precondition checks and are shared by all three operations, so a
   * missing patient id gives the same text whichever method rejects it.
   */
  private static final String MISSING_PATIENT_ID = "Missing PatientCgmUid";
  private static final String MISSING_IDENTIFICATION_PROVIDER =
      "Missing Identification Provider";
  private static final String MISSING_IDENTIFICATION_TYPE =
      "Missing Identification Type";
  private static final String MISSING_INSTITUTION_ID =
      "Missing InstitutionCgmUid";

  private static final String MISSING_CASE_ID = "Missing CaseId";

  /**
   * Fully qualified because this remote API has the same simple name, IdentService, as the
   * interface this class implements.
   */
  private final com.jalmenex.is.identification.api.IdentService identService;

  public IdentServiceImpl(
      final com.jalmenex.is.identification.api.IdentService identService) {
    this.identService = identService;
  }

  @Override
  @Nonnull
  public IdentificationStartedResult startIdentification(
      @Nonnull final StartIdentificationServiceRequest request) {
    // Starting a case needs all four fields: patient, provider, type and institution.
    checkNotNullOrEmpty(request.getPatientCgmUid(), MISSING_PATIENT_ID);
    checkNotNullOrEmpty(request.getIdentificationProvider(),
        MISSING_IDENTIFICATION_PROVIDER);
    checkNotNullOrEmpty(request.getIdentificationType(),
        MISSING_IDENTIFICATION_TYPE);
    checkNotNullOrEmpty(request.getInstitutionCgmUid(),
        MISSING_INSTITUTION_ID);

    return identService.startIdentification(request);
  }

  @Override
  @Nonnull
  public ProviderCaseInfoResult getProviderCaseInfo(
      @Nonnull final GetProviderCaseInfoRequest request) {
    // A case lookup needs only the patient and the institution, so provider and type are not
    // checked here.
    checkNotNullOrEmpty(request.getPatientCgmUid(), MISSING_PATIENT_ID);
    checkNotNullOrEmpty(request.getInstitutionCgmUid(),
        MISSING_INSTITUTION_ID);
    return identService.getProviderCaseInfo(request);
  }

  @Override
  public void updateCaseStatus(
      @Nonnull final UpdateCaseStatusRequest request) {
    // A status update finds the case by patient, provider and case id, so the institution is not
    // checked here.
    checkNotNullOrEmpty(request.getPatientCgmUid(), MISSING_PATIENT_ID);
    checkNotNullOrEmpty(request.getIdentificationProvider(),
        MISSING_IDENTIFICATION_PROVIDER);
    checkNotNullOrEmpty(request.getCaseId(),
        MISSING_CASE_ID);
    identService.updateCaseStatus(request);
  }

  @Override
  public String getServiceName() {
    return "LegacyIdentService";
  }
}
