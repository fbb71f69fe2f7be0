/*
 * Declares one update of an organization that returns the organization as a GenericOrganization.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.core.LifeService;
import com.jalmenex.life.shared.cdm.GenericOrganization;

public interface OrganizationService extends LifeService {
    GenericOrganization update(GenericOrganization organization);
}
