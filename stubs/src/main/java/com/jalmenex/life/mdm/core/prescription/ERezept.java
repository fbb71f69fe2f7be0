// Stand-in for the platform's API: medical data object "core.prescription.erezept".
package com.jalmenex.life.mdm.core.prescription;

import com.jalmenex.life.mdm.core.Medication;
import java.util.List;
import org.joda.time.DateTime;

public class ERezept {
    private DateTime date;
    private List<Entries> entries;

    public DateTime getDate() { return date; }
    public void setDate(DateTime date) { this.date = date; }
    public List<Entries> getEntries() { return entries; }
    public void setEntries(List<Entries> entries) { this.entries = entries; }

    public static class Entries {
        private List<PrescribedMedications> prescribedMedications;

        public List<PrescribedMedications> getPrescribedMedications() { return prescribedMedications; }
        public void setPrescribedMedications(List<PrescribedMedications> prescribedMedications) { this.prescribedMedications = prescribedMedications; }

        public static class PrescribedMedications {
            private Medication medications;

            public Medication getMedications() { return medications; }
            public void setMedications(Medication medications) { this.medications = medications; }
        }
    }
}
