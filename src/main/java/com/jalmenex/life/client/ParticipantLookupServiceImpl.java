/*
 * Client wrapper over the platform participant lookup service. Each getter rejects a null cgmId,
 * then asks the platform for the patient, HCP or organization with that id. Nothing is cached or
 * converted, so the caller gets the platform's own result.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.core.validation.LifePreconditions;
import com.jalmenex.life.shared.cdm.GenericOrganization;
import com.jalmenex.life.shared.cdm.Hcp;
import com.jalmenex.life.shared.cdm.Patient;

import javax.annotation.Nonnull;

public class ParticipantLookupServiceImpl implements ParticipantLookupService {

	private final com.jalmenex.life.participant.api.ParticipantLookupService platformParticipantLookupService;

	/**
	 * The delegate shares this interface's simple name, which is why its type is fully qualified;
	 * the constructor is package-private.
	 */
	ParticipantLookupServiceImpl(
			com.jalmenex.life.participant.api.ParticipantLookupService platformParticipantLookupService) {
		this.platformParticipantLookupService = platformParticipantLookupService;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalmenex.life.client.ParticipantLookupService#getPatient(java.lang.
	 * String)
	 */
	@SuppressWarnings("nls")
	@Nonnull
	@Override
	public Patient getPatient(@Nonnull String cgmId) {
		LifePreconditions.checkNotNull(cgmId, "Submit a cgmId to find a patient");
		return platformParticipantLookupService.getPatient(cgmId);
	}

	@SuppressWarnings("nls")
	@Nonnull
	public Hcp getHcp(@Nonnull String cgmId) {
		LifePreconditions.checkNotNull(cgmId, "Submit a cgmId to find a HCP");
		return platformParticipantLookupService.getHcp(cgmId);
	}

	@SuppressWarnings("nls")
	@Override
	@Nonnull
	public GenericOrganization getInstitution(@Nonnull String cgmId) {
		LifePreconditions.checkNotNull(cgmId, "Submit a cgmId to find an institution");
		// An institution on this client is an organization on the platform, so this calls
		// getOrganization.
		return platformParticipantLookupService.getOrganization(cgmId);
	}

	@Override
	public String getServiceName() {
		return "LegacyParticipantLookupService";
	}

}
