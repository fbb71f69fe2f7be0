// Stand-in for the platform's API: request for prescriptions.
package com.jalmenex.life.prescription.dto;

import java.util.List;

public class RequestPrescriptionsRequest {
    private List<PrescriptionEncrypted> prescriptionEncryptedList;
    private String locale;
    private String country;
    private Boolean mailDelivery;

    public List<PrescriptionEncrypted> getPrescriptionEncryptedList() { return prescriptionEncryptedList; }
    public void setPrescriptionEncryptedList(List<PrescriptionEncrypted> prescriptionEncryptedList) { this.prescriptionEncryptedList = prescriptionEncryptedList; }

    public String getLocale() { return locale; }
    public void setLocale(String locale) { this.locale = locale; }

    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }

    public Boolean getMailDelivery() { return mailDelivery; }
    public void setMailDelivery(Boolean mailDelivery) { this.mailDelivery = mailDelivery; }
}
