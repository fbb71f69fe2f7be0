// Stand-in for the platform's API: catalogs backend service for aid agencies.
package com.jalmenex.life.catalogs.api;

import com.jalmenex.life.catalogs.dto.AidAgency;
import java.util.Collection;

public interface AidAgencyCatalogService {
    Collection<AidAgency> getAllEntries();

    AidAgency findByCode(String code);
}
