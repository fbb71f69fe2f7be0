// Stand-in for the platform's API: catalogs backend service.
package com.jalmenex.life.catalogs.api;

public interface InsuranceTypeCatalogService {
}
