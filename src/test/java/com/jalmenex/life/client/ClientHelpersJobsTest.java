/*
 * Tests two helpers directly. DrugUtil maps a drug DTO to the core Drug model and looks up the
 * catalog OID for the product's catalog version through a CatalogService proxy. SearchUtils
 * matches a search term against strings after folding case, accents and whitespace. The drug
 * fixture is a fixed single-ingredient product whose catalog version is the only part that varies,
 * so the two mapping cases differ only in whether the catalog knows that version.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.catalogs.api.CatalogService;
import com.jalmenex.life.client.util.DrugUtil;
import com.jalmenex.life.drug.dto.Ingredient;
import com.jalmenex.life.drug.dto.PhysicalQuantity;
import com.jalmenex.life.mdm.core.Drug;
import com.jalmenex.life.text.SearchUtils;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Public helpers with no caller in the SDK: the drug mapping with its catalog lookup, and search matching. */
class ClientHelpersJobsTest extends StandInTest {

    /**
     * The product is filed under catalog "PZN_Id" with one active ingredient whose strength is 400
     * with a unit entry coded "mg".
     */
    private static com.jalmenex.life.drug.dto.Drug drug(String catalogVersion) {
        com.jalmenex.life.catalogs.dto.Drug product = new com.jalmenex.life.catalogs.dto.Drug();
        product.setCatalogId("PZN_Id");
        product.setCatalogVersion(catalogVersion);
        product.setCode("01234567");
        product.setName("Ibuprofen 400");
        product.setVendor("Hersteller AG");
        product.setPackageSize("N1");
        Ingredient ingredient = new Ingredient();
        ingredient.setSubstance("Ibuprofen");
        PhysicalQuantity strength = new PhysicalQuantity();
        strength.setValue(new BigDecimal("400"));
        com.jalmenex.life.catalogs.dto.CatalogEntry unit = new com.jalmenex.life.catalogs.dto.CatalogEntry();
        unit.setCode("mg");
        strength.setUnit(unit);
        ingredient.setSubstanceStrength(strength);
        ingredient.setActive(true);
        com.jalmenex.life.drug.dto.Drug dto = new com.jalmenex.life.drug.dto.Drug();
        dto.setProduct(product);
        dto.setIngredients(List.of(ingredient));
        return dto;
    }

    @Test
    void drugIsMappedWithTheCatalogVersionTheCatalogKnows() throws Exception {
        // The proxy comes from a logged-in patient's backend proxy factory, so the catalog lookup
        // goes to the server.
        DrugUtil util = new DrugUtil(loggedInPatient().getBackendProxyFactory().createProxy("Catalogs", CatalogService.class));
        Drug known = util.mapDrugDTOtoMDM(drug("2024-01"));
        assertEquals("01234567", known.getCode().getCode());
        // For a catalog version the catalog knows, the mapped code carries the catalog OID. The
        // vendor becomes the producer, and the unit entry is flattened to its code string.
        assertEquals("1.2.276.0.76.4.6", known.getCode().getCatalogOid());
        assertEquals("Hersteller AG", known.getProducer());
        assertEquals(new BigDecimal("400"), known.getIngredients().get(0).getSubstanceStrength().getValue());
        assertEquals("mg", known.getIngredients().get(0).getSubstanceStrength().getUnit());
        // The fixture sets no ATC data, so the mapping leaves the ATC list null.
        assertNull(known.getAtcs());

        // An unknown version is kept as given, and the OID stays null instead of the mapping
        // failing.
        Drug unknown = util.mapDrugDTOtoMDM(drug("1999"));
        assertEquals("1999", unknown.getCode().getCatalogVersion());
        assertNull(unknown.getCode().getCatalogOid());
        assertNull(util.mapDrugDTOtoMDM(null));
    }

    @Test
    void searchFoldsAccentsAndCaseAndHandlesWhitespaceAndNulls() {
        List<String> cities = List.of("Müller-Straße", "New   York", "Newark", "Zürich");
        // Matching ignores case and folds "ü" to "u" and "ß" to "ss", so the upper-case spelling
        // finds the street name.
        assertEquals(List.of("Müller-Straße"), SearchUtils.filterBySearchTerm(cities, "MULLER-STRASSE"));
        // Whitespace is ignored on both sides, so "newyork" and "new  york" both match "New
        // York".
        assertEquals(List.of("New   York"), SearchUtils.filterBySearchTerm(cities, "newyork"));
        assertEquals(List.of("New   York"), SearchUtils.filterBySearchTerm(cities, "new  york"));
        // "new" matches two entries; the results keep the input order.
        assertEquals(List.of("New   York", "Newark"), SearchUtils.filterBySearchTerm(cities, "new"));
        assertEquals(List.of(), SearchUtils.filterBySearchTerm(cities, "paris"));
        assertTrue(SearchUtils.matches("Zürich", "zur"));
        // Two nulls count as a match, but a null on only one side never does.
        assertTrue(SearchUtils.matches(null, null));
        assertFalse(SearchUtils.matches("Zürich", null));
        assertFalse(SearchUtils.matches(null, "z"));
    }
}
