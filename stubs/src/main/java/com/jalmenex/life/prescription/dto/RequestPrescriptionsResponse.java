// Stand-in for the platform's API: answer to a prescription request.
package com.jalmenex.life.prescription.dto;

import com.jalmenex.life.communication.dto.Template;
import java.util.List;

public class RequestPrescriptionsResponse {
    private List<String> prescriptionEncryptedIdList;
    private String originLanguage;
    private String appId;
    private Template messageTemplate;

    public List<String> getPrescriptionEncryptedIdList() { return prescriptionEncryptedIdList; }
    public void setPrescriptionEncryptedIdList(List<String> prescriptionEncryptedIdList) { this.prescriptionEncryptedIdList = prescriptionEncryptedIdList; }

    public String getOriginLanguage() { return originLanguage; }
    public void setOriginLanguage(String originLanguage) { this.originLanguage = originLanguage; }

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }

    public Template getMessageTemplate() { return messageTemplate; }
    public void setMessageTemplate(Template messageTemplate) { this.messageTemplate = messageTemplate; }
}
