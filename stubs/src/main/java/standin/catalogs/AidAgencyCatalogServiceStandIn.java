// Stand-in for the platform's backend: Catalogs AidAgencyCatalogService (the aid agencies a fresh platform lists).
package standin.catalogs;

import com.jalmenex.life.catalogs.api.AidAgencyCatalogService;
import com.jalmenex.life.catalogs.dto.AidAgency;
import standin.StandIn;

import java.util.Collection;
import java.util.List;

public class AidAgencyCatalogServiceStandIn extends StandIn<AidAgencyCatalogService> {

    private static AidAgency agency(String code, String name, boolean printRequired) {
        AidAgency a = new AidAgency();
        a.setId("AidAgency/" + code);
        a.setCatalogId("AidAgency");
        a.setCode(code);
        a.setName(name);
        a.setPrintRequired(printRequired);
        return a;
    }

    public Collection<AidAgency> getAllEntries() {
        return List.of(agency("1", "Beihilfestelle des Bundes", true), agency("2", "Beihilfestelle des Landes", false));
    }

    public AidAgency findByCode(String code) {
        return getAllEntries().stream().filter(a -> a.getCode().equals(code)).findFirst().orElse(null);
    }
}
