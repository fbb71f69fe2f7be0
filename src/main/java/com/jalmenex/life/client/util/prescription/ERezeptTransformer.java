/*
 * Turns e-prescription XML into ERezept objects holding only a drug code and a date. ErezeptReader
 * parses the text into a Bundle or a Prescription of bundles, and fromBundle builds one ERezept
 * per bundle, nesting single Entries, PrescribedMedications, Medication, Drug and CodedEntry
 * objects, with the code found by walking the bundle's raw entry maps.
 */
package com.jalmenex.life.client.util.prescription;

import com.jalmenex.life.client.xml.Bundle;
import com.jalmenex.life.client.xml.Prescription;
import com.jalmenex.life.mdm.core.CodedEntry;
import com.jalmenex.life.mdm.core.Drug;
import com.jalmenex.life.mdm.core.Medication;
import com.jalmenex.life.mdm.core.prescription.ERezept;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.joda.time.DateTime;

public class ERezeptTransformer {

    private static final String MEDICATION = "Medication";
    private static final String RESOURCE = "resource";
    private static final String CODING = "coding";
    private static final String CODE = "code";
    private static final String VALUE = "value";
    public ERezept fromBundleXml(@NotNull String xml) {
        ErezeptReader erezeptReader = new ErezeptReader();
        return fromBundle(erezeptReader.parseXmlToBundle(xml));
    }

    /**
     * Yields one ERezept per bundle, in the order getBundles returns them.
     */
    public List<ERezept> fromPrescriptionXml(@NotNull String xml) {
        ErezeptReader erezeptReader = new ErezeptReader();
        return fromPrescription(erezeptReader.parseXmlToPrescription(xml));
    }

    private List<ERezept> fromPrescription(Prescription prescription) {
        List<ERezept> eRezepts = new ArrayList<>();
        for (Bundle bundle : prescription.getBundles()) {
            eRezepts.add(fromBundle(bundle));
        }
        return eRezepts;
    }

    private ERezept fromBundle(Bundle bundle) {
        ERezept eRezept = new ERezept();
        ERezept.Entries entries = new ERezept.Entries();
        ERezept.Entries.PrescribedMedications prescribedMedications = new ERezept.Entries.PrescribedMedications();
        Medication medication = new Medication();
        Drug drug = new Drug();
        CodedEntry codedEntry = new CodedEntry();
        // A bundle without a timestamp fails here with a NullPointerException; the raw value goes
        // to Joda's DateTime constructor, which converts it according to its type.
        DateTime timestampValue = new DateTime(bundle.getTimestamp().getValue());

        codedEntry.setCode(extractCodeValue(bundle));

        drug.setCode(codedEntry);
        medication.setDrug(drug);
        prescribedMedications.setMedications(medication);
        // singletonList fixes both lists at one element; adding to them later throws
        // UnsupportedOperationException.
        entries.setPrescribedMedications(Collections.singletonList(prescribedMedications));
        eRezept.setEntries(Collections.singletonList(entries));
        eRezept.setDate(timestampValue);

        return eRezept;
    }

    /**
     * Follows resource, Medication, code, coding, code, value and returns the code of the first
     * entry that has a Medication resource; later medications are ignored, and null is returned
     * when none exists, leaving the coded entry without a code. A level missing below Medication
     * throws NullPointerException, and a level of another type throws ClassCastException.
     */
    private String extractCodeValue(Bundle bundle) {
        for (Object o : bundle.getEntries()) {
            Map<?, ?> entry = (Map<?, ?>) o;
            Map<?, ?> resource = (Map<?, ?>) entry.get(RESOURCE);

            if (resource.containsKey(MEDICATION)) {
                Map<?, ?> medicationMap = (Map<?, ?>) resource.get(MEDICATION);
                Map<?, ?> code = (Map<?, ?>) medicationMap.get(CODE);
                Map<?, ?> coding = (Map<?, ?>) code.get(CODING);
                Map<?, ?> codeMap = (Map<?, ?>) coding.get(CODE);
                return (String) codeMap.get(VALUE);
            }
        }
        return null;
    }

}
