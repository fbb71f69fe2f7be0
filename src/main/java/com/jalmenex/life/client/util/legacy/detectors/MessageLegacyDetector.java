/*
 * Recognises the older message payload and converts messages both ways through its own
 * LegacyConverter built from the CatalogService.
 */
package com.jalmenex.life.client.util.legacy.detectors;

import com.jalmenex.life.catalogs.api.CatalogService;
import com.jalmenex.life.client.data.dialog.Message;
import com.jalmenex.life.client.util.PayloadDecryptor;
import com.jalmenex.life.client.util.legacy.LegacyConverter;
import com.jalmenex.life.client.util.legacy.LegacyMessage;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class MessageLegacyDetector implements LegacyDetector<Message, LegacyMessage> {

    /**
     * Created once per detector from the CatalogService passed in.
     */
    private final LegacyConverter legacyConverter;

    public MessageLegacyDetector(CatalogService catalogService) {
        legacyConverter = new LegacyConverter(catalogService);
    }

    @Override
    public boolean isLegacy(byte[] input) throws IOException {
        ObjectMapper mapper = PayloadDecryptor.getObjectMapper();
        JsonNode rootNode = mapper.readTree(input);

        // Any top-level message key counts, whatever its value: a string, an object or even an
        // explicit JSON null gives a non-null node and so returns true.
        JsonNode message = rootNode.get("message");

        if (message != null) {
            return true;
        }

        return false;
    }

    @Override
    public Message mapFromLegacy(LegacyMessage legacy) {
        // Converts without calling isLegacy; the two steps are independent.
        return legacyConverter.mapFromLegacyMessage(legacy);
    }

    @Override
    public LegacyMessage mapToLegacy(Message object) {
        return legacyConverter.mapToLegacyMessage(object);
    }
}
