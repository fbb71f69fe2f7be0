// Stand-in for the platform's API: mail to send from a template.
package com.jalmenex.life.messaging.dto;

import com.jalmenex.life.communication.dto.EmailAddress;
import java.util.Map;
import org.joda.time.DateTime;

public class MailingObject {
    private String token;
    private Map<String, FillerEntry> templateFillers;
    private EmailAddress recipient;
    private String recipientCgmId;
    private String institutionId;
    private String appId;
    private String locale;
    private DateTime dateTime;
    private DateTime endDateTime;

    public MailingObject() {
    }

    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }

    public Map<String, FillerEntry> getTemplateFillers() { return templateFillers; }
    public void setTemplateFillers(Map<String, FillerEntry> templateFillers) { this.templateFillers = templateFillers; }

    public EmailAddress getRecipient() { return recipient; }
    public void setRecipient(EmailAddress recipient) { this.recipient = recipient; }

    public String getRecipientCgmId() { return recipientCgmId; }
    public void setRecipientCgmId(String recipientCgmId) { this.recipientCgmId = recipientCgmId; }

    public String getInstitutionId() { return institutionId; }
    public void setInstitutionId(String institutionId) { this.institutionId = institutionId; }

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }

    public String getLocale() { return locale; }
    public void setLocale(String locale) { this.locale = locale; }

    public DateTime getDateTime() { return dateTime; }
    public void setDateTime(DateTime dateTime) { this.dateTime = dateTime; }

    public DateTime getEndDateTime() { return endDateTime; }
    public void setEndDateTime(DateTime endDateTime) { this.endDateTime = endDateTime; }
}
