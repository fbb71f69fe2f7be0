/*
 * A Jackson deserializer that reads a patient index from a flat JSON object of string fields. It
 * reads the object into a map and drops null values. It copies known keys into a PatientIndex and
 * parses the date of birth and a packed telecom string. Empty input, I/O errors, bad dates and the
 * other exceptions caught below are logged at warn level and turned into a null result instead of
 * being thrown.
 */
package com.jalmenex.life.client.util;

import com.jalmenex.life.client.data.prostorage.PatientIndex;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.mdm.core.CodedEntry;
import com.jalmenex.life.mdm.core.Telecom;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PatientIndexDeserializer extends StdDeserializer<PatientIndex>  {

	/**
	 * Package-private, so only code in this package can create and register it.
	 */
	PatientIndexDeserializer() {
		super(PatientIndex.class);
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(PatientIndexDeserializer.class);

	@SuppressWarnings("unchecked")
	@Override
	public PatientIndex deserialize(JsonParser jp, DeserializationContext ctxt) {
		try {
			PatientIndex patientIndex = new PatientIndex();
			Map<String, String> map = (Map<String, String>)jp.readValueAs(Map.class);
			// Removing null-valued entries lets an object whose fields are all null count as empty
			// below.
			map.values().removeAll(Collections.singleton(null));
			// This exception is caught below, so empty input yields null, not an error.
			if (map.isEmpty()) {
				throw new BadArgumentException("Empty input will not be processed.");
			} else {
				patientIndex.setId(map.get("id"));
				patientIndex.setCgmId(map.get("cgmId"));
				patientIndex.setFamilyName(map.get("familyName"));
				patientIndex.setFirstName(map.get("firstName"));
				// Non-empty values are parsed by Joda's LocalDate constructor; a malformed date
				// throws IllegalArgumentException and the whole index comes back null.
				patientIndex.setDateOfBirth(StringUtils.isEmpty(map.get("dateOfBirth")) ? null : new LocalDate(map.get("dateOfBirth")));
				patientIndex.setInsuredPersonNumber(map.get("insuredPersonNumber"));
				if (StringUtils.isEmpty(map.get("telecoms"))) {
					patientIndex.setTelecoms(null);
				} else {
					// entries are separated by ';', each entry is "data|typeCode"
					String[] telecomStrings  = map.get("telecoms").split("\\;");
					String[] params = null;
					List<Telecom> res = new ArrayList<Telecom>(telecomStrings.length);
					for (String s : telecomStrings) {
						params = s.split("\\|");
						if (params.length == 2) {
							Telecom telecom = new Telecom();
							telecom.setTelecomData(params[0]);
							CodedEntry type = new CodedEntry();
							type.setCode(params[1]);
							telecom.setType(type);
							res.add(telecom);
						}
					}
					// If no entry was well formed, telecoms are set to null rather than an empty
					// list.
					if (res.size() == 0) {
						patientIndex.setTelecoms(null);
					} else {
						patientIndex.setTelecoms(res);
					}
				}
			}
			return patientIndex;
		} catch (IOException e) {
			LOGGER.warn("exception thrown during patient index deserialize.\t{}", e.getMessage());
			return null;
		} catch (NullPointerException e) {
			LOGGER.warn("exception thrown during patient index deserialize.\t{}", e.getMessage());
			return null;
		} catch (BadArgumentException e) {
			LOGGER.warn("exception thrown during patient index deserialize.\t{}", e.getMessage());
			return null;
		} catch (IllegalArgumentException e) {
			LOGGER.warn("exception thrown during patient index deserialize.\t{}", e.getMessage());
			return null;
		}
    }
}
