// Stand-in for the platform's API: template id and channel of a notification template.
package com.jalmenex.life.messaging.dto;

public class NotificationTemplateIdentifier {
    private String templateId;
    private NotificationChannel channel;

    public NotificationTemplateIdentifier() {
    }

    public String getTemplateId() { return templateId; }
    public void setTemplateId(String templateId) { this.templateId = templateId; }

    public NotificationChannel getChannel() { return channel; }
    public void setChannel(NotificationChannel channel) { this.channel = channel; }
}
