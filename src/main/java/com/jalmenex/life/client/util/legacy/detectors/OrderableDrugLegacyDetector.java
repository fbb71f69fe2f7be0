/*
 * Detects the older orderable-drug payload by a nested code identifier and converts drugs in both
 * directions via a LegacyConverter it creates from the CatalogService.
 */
package com.jalmenex.life.client.util.legacy.detectors;

import com.jalmenex.life.catalogs.api.CatalogService;
import com.jalmenex.life.client.data.prescription.OrderableDrug;
import com.jalmenex.life.client.util.PayloadDecryptor;
import com.jalmenex.life.client.util.legacy.LegacyConverter;
import com.jalmenex.life.client.util.legacy.LegacyOrderableDrug;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class OrderableDrugLegacyDetector implements LegacyDetector<OrderableDrug, LegacyOrderableDrug> {

    private final LegacyConverter legacyConverter;

    public OrderableDrugLegacyDetector(CatalogService catalogService) {
        legacyConverter = new LegacyConverter(catalogService);
    }

    @Override
    public boolean isLegacy(byte[] input) throws IOException {
        ObjectMapper mapper = PayloadDecryptor.getObjectMapper();

        JsonNode rootNode = mapper.readTree(input);

        // Only the top level is searched; a code field nested deeper is ignored.
        JsonNode code = rootNode.get("code");

        // Both levels must exist: {"code": {"identifier": 1}} is legacy, while {"code": "X"} is
        // not, because get on a text node returns null.
        if (code != null && code.get("identifier") != null) {
            return true;
        }

        return false;
    }

    @Override
    public OrderableDrug mapFromLegacy(LegacyOrderableDrug legacy) {
        return legacyConverter.mapFromLegacyOrderableDrug(legacy);
    }

    @Override
    public LegacyOrderableDrug mapToLegacy(OrderableDrug object) {
        return legacyConverter.mapToLegacyOrderableDrug(object);
    }
}
