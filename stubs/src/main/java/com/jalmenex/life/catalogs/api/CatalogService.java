// Stand-in for the platform's API: catalogs backend service.
package com.jalmenex.life.catalogs.api;

import com.jalmenex.life.catalogs.dto.Catalog;
import com.jalmenex.life.catalogs.dto.CatalogEntry;
import com.jalmenex.life.catalogs.dto.CatalogVersion;
import java.util.Collection;

public interface CatalogService {
    Catalog getCatalog(String catalogId);

    CatalogVersion findCatalogVersion(String catalogId, String version);

    CatalogEntry findByCode(String catalogId, String code);

    CatalogEntry findByCodeAndLocale(String catalogId, String code, String locale);

    Collection<CatalogEntry> getAllEntries(String catalogId, String locale, String catalogVersion);

    Collection<CatalogEntry> getAllEntriesWithLocale(String catalogId, String locale, String catalogVersion, String searchText);
}
