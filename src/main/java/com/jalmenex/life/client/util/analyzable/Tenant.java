package com.jalmenex.life.client.util.analyzable;

import java.util.Set;

/** Analysis entry: the tenants a profile belongs to. */
public class Tenant {
    private Set<String> tenantIdentifiers;

    public Set<String> getTenantIdentifiers() {
        return tenantIdentifiers;
    }

    public void setTenantIdentifiers(Set<String> tenantIdentifiers) {
        this.tenantIdentifiers = tenantIdentifiers;
    }

}
