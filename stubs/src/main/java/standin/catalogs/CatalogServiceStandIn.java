// Stand-in for the platform's backend: Catalogs CatalogService (the catalog entries a fresh platform holds).
package standin.catalogs;

import com.jalmenex.life.catalogs.api.CatalogService;
import com.jalmenex.life.catalogs.dto.CatalogEntry;
import standin.StandIn;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class CatalogServiceStandIn extends StandIn<CatalogService> {

    /** Catalog id -> code -> name. */
    private static final Map<String, String> GENDERS = Map.of("MALE", "männlich", "FEMALE", "weiblich",
            "UNKNOWN", "unbekannt");
    /** Gender is asked for as "Gender_Id" and as "Gender_id": both name the one catalog. */
    private static final Map<String, Map<String, String>> CATALOGS = Map.of(
            "InsurantStatus_Id", Map.of("1", "Mitglied", "3", "Familienversicherter", "5", "Rentner"),
            "Gender_Id", GENDERS, "Gender_id", GENDERS,
            "Specialisation_Id", Map.of("ALLG", "Allgemeinmedizin", "DERM", "Dermatologie", "ORTH", "Orthopädie"),
            "CommunicationType_Id", Map.of("PHONE_PRIVATE", "Telefon privat", "PHONE_OFFICE", "Telefon geschäftlich",
                    "PHONE_MOBILE", "Mobiltelefon", "EMAIL", "E-Mail"));

    private static CatalogEntry entry(String catalogId, String code, String name) {
        CatalogEntry e = catalogId.startsWith("Gender_") ? new com.jalmenex.life.catalogs.dto.Gender()
                : catalogId.equals("CommunicationType_Id") ? new com.jalmenex.life.catalogs.dto.CommunicationType()
                : new CatalogEntry();
        e.setId(catalogId + "/" + code);
        e.setCatalogId(catalogId);
        e.setCode(code);
        e.setName(name);
        return e;
    }

    public Collection<CatalogEntry> getAllEntries(String catalogId, String locale, String catalogVersion) {
        return CATALOGS.getOrDefault(catalogId, Map.of()).entrySet().stream()
                .map(e -> entry(catalogId, e.getKey(), e.getValue())).toList();
    }

    public CatalogEntry findByCode(String catalogId, String code) {
        String name = CATALOGS.getOrDefault(catalogId, Map.of()).get(code);
        return name == null ? null : entry(catalogId, code, name);
    }

    public CatalogEntry findByCodeAndLocale(String catalogId, String code, String locale) {
        return findByCode(catalogId, code);
    }

    public Collection<CatalogEntry> getAllEntriesWithLocale(String catalogId, String locale, String catalogVersion,
            String searchText) {
        return getAllEntries(catalogId, locale, catalogVersion).stream()
                .filter(e -> searchText == null || e.getName().toLowerCase().contains(searchText.toLowerCase())).toList();
    }

    /** The catalog versions a fresh platform holds, with their code system OIDs. */
    private static final Map<String, Map<String, String>> VERSIONS = Map.of(
            "PZN_Id", Map.of("2024-01", "1.2.276.0.76.4.6"));

    public com.jalmenex.life.catalogs.dto.CatalogVersion findCatalogVersion(String catalogId, String version) {
        String oid = VERSIONS.getOrDefault(catalogId, Map.of()).get(version);
        if (oid == null) {
            return null;
        }
        com.jalmenex.life.catalogs.dto.CatalogVersion v = new com.jalmenex.life.catalogs.dto.CatalogVersion();
        v.setVersion(version);
        v.setCodeSystemOid(oid);
        return v;
    }
}
