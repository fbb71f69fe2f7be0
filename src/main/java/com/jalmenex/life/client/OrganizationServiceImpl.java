/*
 * Checks an organization update on the client, then sends it to the security AccountService as an
 * institution update. An update must name the record by its CGM uid and must leave out the type
 * and the cgm-number identification, because those cannot change. The first failing check stops
 * the call before any remote request is made.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.core.validation.LifePreconditions;
import com.jalmenex.life.organization.OrganizationIdentificationUtils;
import com.jalmenex.life.shared.cdm.GenericOrganization;

import javax.annotation.Nonnull;

public class OrganizationServiceImpl implements OrganizationService {

	/**
	 * Identification type that update searches for; finding an entry of this type rejects the
	 * request.
	 */
	public static final String ORG_IDENTIFICATION_CGM_NUMBER = "cgmNr";

	private final com.jalmenex.life.security.api.AccountService accountService;

	public OrganizationServiceImpl(com.jalmenex.life.security.api.AccountService accountService) {
		this.accountService = accountService;
	}

	@SuppressWarnings("nls")
	@Nonnull
	public GenericOrganization update(@Nonnull GenericOrganization organization) {
		LifePreconditions.checkNotNull(organization, "Submit an organization to update it.");
		LifePreconditions.checkNotNull(organization.getCgmUid(), "The organization must contain a cgm id.");
		LifePreconditions.checkNull(organization.getType(), "The type of an existing organization can't be changed.");
		LifePreconditions.checkNull(OrganizationIdentificationUtils.findByType(
				organization.getOrganizationIdentifications(), ORG_IDENTIFICATION_CGM_NUMBER),
				"The cgm number of an existing organization can't be changed.");
		return accountService.updateInstitution(organization);
	}

	@Override
	public String getServiceName() {
		return "OrganizationService";
	}

}
