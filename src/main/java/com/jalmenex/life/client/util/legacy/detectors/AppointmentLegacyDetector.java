/*
 * Decides whether a JSON payload uses the older appointment layout and converts appointments in
 * both directions. isLegacy parses the bytes with the shared mapper from PayloadDecryptor and
 * looks for structural markers, while the two map methods hand off to a LegacyConverter built from
 * the given CatalogService.
 */
package com.jalmenex.life.client.util.legacy.detectors;

import com.jalmenex.life.catalogs.api.CatalogService;
import com.jalmenex.life.client.data.appointment.Appointment;
import com.jalmenex.life.client.util.PayloadDecryptor;
import com.jalmenex.life.client.util.legacy.LegacyAppointment;
import com.jalmenex.life.client.util.legacy.LegacyConverter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class AppointmentLegacyDetector implements LegacyDetector<Appointment, LegacyAppointment> {

    /**
     * Owned by this detector; each detector instance builds its own converter.
     */
    private final LegacyConverter legacyConverter;

    public AppointmentLegacyDetector(CatalogService catalogService) {
        legacyConverter = new LegacyConverter(catalogService);
    }

    @Override
    public boolean isLegacy(byte[] input) throws IOException {
        ObjectMapper mapper = PayloadDecryptor.getObjectMapper();

        JsonNode rootNode = mapper.readTree(input);
        // A reminders value that is a JSON object marks the payload legacy; an array or a string
        // under the same key does not.
        JsonNode reminders = rootNode.get("reminders");
        if (reminders != null && reminders.isObject()) {
            return true;
        }

        JsonNode patient = rootNode.get("patient");

        // Presence alone counts: a field written as {"phone": null} still yields a NullNode rather
        // than null, so it marks the payload legacy.
        if (patient != null &&
                (patient.get("cgUid") != null ||
                        patient.get("surname") != null ||
                        patient.get("firstname") != null ||
                        patient.get("birthday") != null ||
                        patient.get("email") != null ||
                        patient.get("phone") != null ||
                        patient.get("mobilePhone") != null)) {
            return true;
        }

        return false;
    }

    @Override
    public Appointment mapFromLegacy(LegacyAppointment legacy) {
        return legacyConverter.mapFromLegacyAppointment(legacy);
    }

    @Override
    public LegacyAppointment mapToLegacy(Appointment object) {
        return legacyConverter.mapToLegacyAppointment(object);
    }
}
