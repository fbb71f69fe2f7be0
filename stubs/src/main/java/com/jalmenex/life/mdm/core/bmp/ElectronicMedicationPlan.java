// Stand-in for the platform's API: medical data object "core.bmp.electronicmedicationplan".
package com.jalmenex.life.mdm.core.bmp;

import com.jalmenex.life.mdm.core.Allergy;
import com.jalmenex.life.mdm.core.Author;
import com.jalmenex.life.mdm.core.BreastfeedingStatus;
import com.jalmenex.life.mdm.core.CodedEntry;
import com.jalmenex.life.mdm.core.FreeText;
import com.jalmenex.life.mdm.core.MedicationStatement;
import com.jalmenex.life.mdm.core.PregnancyStatus;
import com.jalmenex.life.mdm.core.biometrics.Height;
import com.jalmenex.life.mdm.core.biometrics.Weight;
import com.jalmenex.life.mdm.core.lab.Result;
import com.jalmenex.life.mdm.core.personal.Profile;
import java.util.List;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class ElectronicMedicationPlan {
    private String instanceId;
    private String version;
    private String language;
    private LocalDate printedOn;
    private LocalTime printTime;
    private Author originator;
    private Profile patient;
    private ClinicalParameters clinicalParameters;
    private List<CurrentMedications> currentMedications;

    public String getInstanceId() { return instanceId; }
    public void setInstanceId(String instanceId) { this.instanceId = instanceId; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getLanguage() { return language; }
    public void setLanguage(String language) { this.language = language; }
    public LocalDate getPrintedOn() { return printedOn; }
    public void setPrintedOn(LocalDate printedOn) { this.printedOn = printedOn; }
    public LocalTime getPrintTime() { return printTime; }
    public void setPrintTime(LocalTime printTime) { this.printTime = printTime; }
    public Author getOriginator() { return originator; }
    public void setOriginator(Author originator) { this.originator = originator; }
    public Profile getPatient() { return patient; }
    public void setPatient(Profile patient) { this.patient = patient; }
    public ClinicalParameters getClinicalParameters() { return clinicalParameters; }
    public void setClinicalParameters(ClinicalParameters clinicalParameters) { this.clinicalParameters = clinicalParameters; }
    public List<CurrentMedications> getCurrentMedications() { return currentMedications; }
    public void setCurrentMedications(List<CurrentMedications> currentMedications) { this.currentMedications = currentMedications; }

    public static class ClinicalParameters {
        private Weight weight;
        private Height height;
        private Result creatinine;
        private Allergy allergy;
        private BreastfeedingStatus breastfeeding;
        private PregnancyStatus pregnant;
        private FreeText additionalParameters;

        public Weight getWeight() { return weight; }
        public void setWeight(Weight weight) { this.weight = weight; }
        public Height getHeight() { return height; }
        public void setHeight(Height height) { this.height = height; }
        public Result getCreatinine() { return creatinine; }
        public void setCreatinine(Result creatinine) { this.creatinine = creatinine; }
        public Allergy getAllergy() { return allergy; }
        public void setAllergy(Allergy allergy) { this.allergy = allergy; }
        public BreastfeedingStatus getBreastfeeding() { return breastfeeding; }
        public void setBreastfeeding(BreastfeedingStatus breastfeeding) { this.breastfeeding = breastfeeding; }
        public PregnancyStatus getPregnant() { return pregnant; }
        public void setPregnant(PregnancyStatus pregnant) { this.pregnant = pregnant; }
        public FreeText getAdditionalParameters() { return additionalParameters; }
        public void setAdditionalParameters(FreeText additionalParameters) { this.additionalParameters = additionalParameters; }
    }

    public static class CurrentMedications {
        private String title;
        private CodedEntry code;
        private List<Entries> entries;

        public String getTitle() { return title; }
        public void setTitle(String title) { this.title = title; }
        public CodedEntry getCode() { return code; }
        public void setCode(CodedEntry code) { this.code = code; }
        public List<Entries> getEntries() { return entries; }
        public void setEntries(List<Entries> entries) { this.entries = entries; }

        public static class Entries {
            private MedicationStatement medicationStatement;
            private String text;

            public MedicationStatement getMedicationStatement() { return medicationStatement; }
            public void setMedicationStatement(MedicationStatement medicationStatement) { this.medicationStatement = medicationStatement; }
            public String getText() { return text; }
            public void setText(String text) { this.text = text; }
        }
    }
}
