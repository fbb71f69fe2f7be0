/*
 * Recognises the older prescription request payload from either of two markers and converts
 * requests both ways through a LegacyConverter built from the CatalogService.
 */
package com.jalmenex.life.client.util.legacy.detectors;

import com.jalmenex.life.catalogs.api.CatalogService;
import com.jalmenex.life.client.data.prescription.PrescriptionRequest;
import com.jalmenex.life.client.util.PayloadDecryptor;
import com.jalmenex.life.client.util.legacy.LegacyConverter;
import com.jalmenex.life.client.util.legacy.LegacyPrescription;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class PrescriptionRequestLegacyDetector implements LegacyDetector<PrescriptionRequest, LegacyPrescription> {

    private final LegacyConverter legacyConverter;

    public PrescriptionRequestLegacyDetector(CatalogService catalogService) {
        legacyConverter = new LegacyConverter(catalogService);
    }

    @Override
    public boolean isLegacy(byte[] input) throws IOException {
        ObjectMapper mapper = PayloadDecryptor.getObjectMapper();

        JsonNode rootNode = mapper.readTree(input);

        // First marker: an identifier inside a top-level code object, the same test the
        // orderable-drug detector uses.
        JsonNode code = rootNode.get("code");

        if (code != null && code.get("identifier") != null) {
            return true;
        }

        // Second marker, reached only when the first fails: a zip field inside deliveryAddress, so
        // {"deliveryAddress": {"zip": "12345"}} alone is enough.
        JsonNode address = rootNode.get("deliveryAddress");

        if (address != null && address.get("zip") != null) {
            return true;
        }

        // A payload with neither marker, including one whose root is not an object, is treated as
        // current.
        return false;
    }

    @Override
    public PrescriptionRequest mapFromLegacy(LegacyPrescription legacy) {
        return legacyConverter.mapFromLegacyPrescription(legacy);
    }

    @Override
    public LegacyPrescription mapToLegacy(PrescriptionRequest object) {
        return legacyConverter.mapToLegacyPrescription(object);
    }
}
