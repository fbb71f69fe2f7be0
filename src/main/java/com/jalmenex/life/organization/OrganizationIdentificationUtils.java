/*
 * Looks up the first identification in a collection whose type equals a given string.
 */
package com.jalmenex.life.organization;

import com.jalmenex.life.shared.cdm.OrganizationIdentification;

import java.util.Collection;

public class OrganizationIdentificationUtils {

  public static OrganizationIdentification findByType(
      Collection<OrganizationIdentification> organizationIdentifications, String identificationType) {
    // A null collection yields null, the same result as a collection with no match.
    if (organizationIdentifications == null) {
      return null;
    } else {
      OrganizationIdentification identification = null;
      for (OrganizationIdentification organizationIdentification : organizationIdentifications) {
        // Calls equals on each element's type, so an element with a null type throws
        // NullPointerException, while a null identificationType simply never matches.
        if (organizationIdentification.getType().equals(identificationType)) {
          identification = organizationIdentification;
          break;
        }
      }
      return identification;
    }
  }
}
