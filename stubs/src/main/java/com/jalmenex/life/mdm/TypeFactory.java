// Stand-in for the platform's API: registry of the medical data model's object types.
package com.jalmenex.life.mdm;

import com.jalmenex.life.mdm.core.Allergy;
import com.jalmenex.life.mdm.core.Contact;
import com.jalmenex.life.mdm.core.Document;
import com.jalmenex.life.mdm.core.FreeText;
import com.jalmenex.life.mdm.core.Medication;
import com.jalmenex.life.mdm.core.biometrics.Height;
import com.jalmenex.life.mdm.core.biometrics.Weight;
import com.jalmenex.life.mdm.core.bmp.ElectronicMedicationPlan;
import com.jalmenex.life.mdm.core.bmp.MedicationPlan;
import com.jalmenex.life.mdm.core.personal.PersonalPhoto;
import com.jalmenex.life.mdm.core.personal.Profile;
import com.jalmenex.life.mdm.core.prescription.ERezept;
import com.jalmenex.life.mdm.emergency.Settings;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class TypeFactory {
    /** Medical data object types by their lower-case type name ("core.contact"). */
    public static final Map<String, Class<?>> knownTypes;

    static {
        Map<String, Class<?>> m = new HashMap<>();
        m.put("core.allergy", Allergy.class);
        m.put("core.contact", Contact.class);
        m.put("core.document", Document.class);
        m.put("core.freetext", FreeText.class);
        m.put("core.medication", Medication.class);
        m.put("core.biometrics.height", Height.class);
        m.put("core.biometrics.weight", Weight.class);
        m.put("core.bmp.medicationplan", MedicationPlan.class);
        m.put("core.bmp.electronicmedicationplan", ElectronicMedicationPlan.class);
        m.put("core.personal.photo", PersonalPhoto.class);
        m.put("core.personal.profile", Profile.class);
        m.put("emergency.profile", Profile.class);
        m.put("core.prescription.erezept", ERezept.class);
        m.put("emergency.settings", Settings.class);
        knownTypes = Collections.unmodifiableMap(m);
    }

    private TypeFactory() {
    }
}
