// Stand-in for the platform's API: shared data model organization of any type.
package com.jalmenex.life.shared.cdm;

import java.util.Collection;

public class GenericOrganization extends Organization {
    private String type;
    private Collection<OrganizationIdentification> organizationIdentifications;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public Collection<OrganizationIdentification> getOrganizationIdentifications() { return organizationIdentifications; }
    public void setOrganizationIdentifications(Collection<OrganizationIdentification> organizationIdentifications) { this.organizationIdentifications = organizationIdentifications; }
}
