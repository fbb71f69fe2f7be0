// Stand-in for the platform's API: scheduled notification (reminder) sent from a template.
package com.jalmenex.life.messaging.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.joda.time.DateTime;

public class Notification {
    private String id;
    private String templateId;
    private NotificationTemplateType templateType;
    private String channel;
    private DateTime notificationTime;
    private String createdBy;
    private String recipient;
    private String address;
    private String locale;
    private String institutionId;
    private String appId;
    private Map<String, FillerEntry> templateFillers;
    private Map<String, String> fillers;
    private Map<NotificationRestrictionType, List<String>> notificationRestrictions;

    public Notification() {
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getTemplateId() { return templateId; }
    public void setTemplateId(String templateId) { this.templateId = templateId; }

    public NotificationTemplateType getTemplateType() { return templateType; }
    public void setTemplateType(NotificationTemplateType templateType) { this.templateType = templateType; }

    public String getChannel() { return channel; }
    public void setChannel(String channel) { this.channel = channel; }

    public DateTime getNotificationTime() { return notificationTime; }
    public void setNotificationTime(DateTime notificationTime) { this.notificationTime = notificationTime; }

    public String getCreatedBy() { return createdBy; }
    public void setCreatedBy(String createdBy) { this.createdBy = createdBy; }

    public String getRecipient() { return recipient; }
    public void setRecipient(String recipient) { this.recipient = recipient; }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    public String getLocale() { return locale; }
    public void setLocale(String locale) { this.locale = locale; }

    public String getInstitutionId() { return institutionId; }
    public void setInstitutionId(String institutionId) { this.institutionId = institutionId; }

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }

    public Map<String, FillerEntry> getTemplateFillers() { return templateFillers; }
    public void setTemplateFillers(Map<String, FillerEntry> templateFillers) { this.templateFillers = templateFillers; }

    public Map<String, String> getFillers() { return fillers; }
    public void setFillers(Map<String, String> fillers) { this.fillers = fillers; }

    public Map<NotificationRestrictionType, List<String>> getNotificationRestrictions() { return notificationRestrictions; }
    public void setNotificationRestrictions(Map<NotificationRestrictionType, List<String>> notificationRestrictions) { this.notificationRestrictions = notificationRestrictions; }

    public void addNotificationRestrictions(NotificationRestrictionType type, String value) {
        if (notificationRestrictions == null) notificationRestrictions = new HashMap<>();
        notificationRestrictions.computeIfAbsent(type, t -> new ArrayList<>()).add(value);
    }
}
