/*
 * Maps type names of medical data objects to the client classes that represent them, and exposes
 * two lookup tables plus a list of findings type names. The default mapping is built once in the
 * static block from TypeFactory.knownTypes with client overrides and a "*" fallback, then wrapped
 * read-only. determineDefaultClass turns either a class name or a type string into a lowercase key
 * and resolves it against whatever mapping the caller passes in. It tries an exact lookup first,
 * then a "core."-prefixed one, then "*".
 */
package com.jalmenex.life.client.util;

import com.jalmenex.life.mdm.TypeFactory;
import com.jalmenex.life.mdm.core.Document;
import com.jalmenex.life.mdm.core.FreeText;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MdoTypeMapping {

	/**
	 * Keys are lowercase type names, and "*" maps to String.class as the catch-all.
	 */
	private static final Map<String, Class<?>> DEFAULT_TYPE_MAPPING;
	private static final Map<String, String> LEGACY_TYPE_NAMES;
	
	/**
	 * Not read anywhere else in this class; getFindingsTypes hands out this very array.
	 */
	private static final String[] FINDING_TYPES = new String[] {
		"core.accident",
		"core.allergy",
		"core.anamnesis",
		"core.antibodyanalysis",
		"core.behaviour.smokingepisode",
		"core.biometrics.bodytemperature",
		"core.biometrics.height",
		"core.biometrics.hipcircumference",
		"core.biometrics.waistcircumference",
		"core.biometrics.weight",
		"core.cardiovitals.bloodpressure",
		"core.cardiovitals.pulse",
		"core.diagnosis",
		"core.diagnosticreport",
		"core.document",
		"core.forms.incapacitytowork",
		"core.freetext",
		"core.freetext",
		"core.freetext.allergy",
		"core.freetext.anamnesis",
		"core.freetext.cave",
		"core.freetext.cave.allergy",
		"core.freetext.cave.risk_factor",
		"core.freetext.diagnosis",
		"core.freetext.findings",
		"core.freetext.laboratory",
		"core.freetext.laboratoryResult",
		"core.freetext.laboratory_findings",
		"core.freetext.risk_factor",
		"core.freetext.symptoms",
		"core.freetext.treatment",
		"core.laboratoryResult",
		"core.laboratoryreport",
		"core.measurement.findings",
		"core.numberofchildbirth",
		"core.numberofchildren",
		"core.numberofpregnancies",
		"core.physicaltherapy",
		"core.radiologyreport",
		"core.riskfactor",
		"core.symptom",
		"core.treatment"};
	
	static {
		// Copying into a new HashMap keeps the puts below from touching TypeFactory's map; each
		// put replaces any entry with the same key.
		Map<String, Class<?>> m = new HashMap<>(TypeFactory.knownTypes);
		// use FreeText and Document as client representation
		m.put("core.freetext.laboratory", FreeText.class);
		m.put("core.document.laboratory", Document.class);
		m.put("core.freetext.anamnesis", FreeText.class);
		m.put("core.document.anamnesis", Document.class);
		m.put("core.freetext.findings", FreeText.class);
		m.put("core.document.findings", Document.class);
		m.put("core.freetext.treatment", FreeText.class);
		m.put("core.document.treatment", Document.class);
		m.put("core.freetext.symptoms", FreeText.class);
		m.put("core.document.symptoms", Document.class);
		m.put("core.freetext.diagnosis", FreeText.class);
		m.put("core.document.diagnosis", Document.class);
		m.put("core.freetext.allergy", FreeText.class);
		m.put("core.document.allergy", Document.class);

		m.put("*", String.class);

		DEFAULT_TYPE_MAPPING = Collections.unmodifiableMap(m);

		// legacy type names
		Map<String,String> lm = new HashMap<>();
		// Keys are lowercase legacy names; this class only exposes the map and never reads it
		// itself.
		lm.put("medikament", "core.medication");
		lm.put("dauermedikament", "core.medication");
		lm.put("ständiges medikament", "core.medication");
		lm.put("diagnose", "core.diagnosis");
		lm.put("dauerdiagnose", "core.diagnosis");

		LEGACY_TYPE_NAMES = Collections.unmodifiableMap(lm);
	}

	public static Map<String, Class<?>> getDefaultTypeMapping() {
		return DEFAULT_TYPE_MAPPING;
	}

	public static Map<String, String> getLegacyTypeNames() {
		return LEGACY_TYPE_NAMES;
	}

	/**
	 * Returns the derived type name and its class, or null when nothing matches and the mapping
	 * has no "*" entry.
	 */
	public static MdoTypeMappingResult determineDefaultClass(String type, String className, Map<String, Class<?>> typeMapping) {

		Class<?> result = null;
		String typeName = className;
		// Without a class name, the raw type string is used as given.
		if ((typeName == null) || typeName.isEmpty()) {
			typeName = type;
		} else {
			int pos = typeName.lastIndexOf('.');
			if (pos >= 0) {
				typeName = typeName.substring(pos + 1);
			}
			// For example "a.b.HeightMdoImpl" becomes "Height", then "core.Height", and is looked
			// up as "core.height". Any name ending in "ContactMdoImpl" collapses to
			// "core.Contact".
			if (typeName.endsWith("MdoImpl")) {
				typeName = typeName.substring(0, typeName.length() - "MdoImpl".length());
				if (typeName.endsWith("Contact")) {
					typeName = "Contact";
				}
			}
			typeName = "core." + typeName;
		}

		if (typeName != null) {
			// Only the lookup key is lowercased; the name returned in the result keeps its
			// original case.
			result = typeMapping.get(typeName.toLowerCase(Locale.ROOT));
		}

		// Catches bare type strings, for example type "Weight" with no class name is retried as
		// "core.weight", while the returned name stays "Weight".
		if ((result == null) && (typeName != null) && (typeName.indexOf('.') < 0)) {
			result = typeMapping.get("core." + typeName.toLowerCase(Locale.ROOT));
		}

		if (result == null) {
			// A null type and class name lands here as well, giving a result whose name is null.
			result = typeMapping.get("*");
		}
		
		MdoTypeMappingResult mdoTypeMapping = null;
		if (result != null) {
			mdoTypeMapping = new MdoTypeMappingResult(typeName, result);
		}
		
		return mdoTypeMapping;
	}

	/**
	 * @return the FINDING_TYPES
	 */
	public static String[] getFindingsTypes() {
		return FINDING_TYPES;
	}
}
