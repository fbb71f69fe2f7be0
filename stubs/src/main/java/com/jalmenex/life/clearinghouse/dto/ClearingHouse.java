// Stand-in for the platform's API: clearing house organization.
package com.jalmenex.life.clearinghouse.dto;

import com.jalmenex.life.shared.cdm.Organization;

public class ClearingHouse extends Organization {
    private java.util.Collection<com.jalmenex.life.shared.cdm.OrganizationIdentification> organizationIdentifications;

    public java.util.Collection<com.jalmenex.life.shared.cdm.OrganizationIdentification> getOrganizationIdentifications() { return organizationIdentifications; }
    public void setOrganizationIdentifications(java.util.Collection<com.jalmenex.life.shared.cdm.OrganizationIdentification> organizationIdentifications) { this.organizationIdentifications = organizationIdentifications; }
}
