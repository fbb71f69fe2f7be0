// Stand-in for the platform's API: answer to sending a dialog message with notification.
package com.jalmenex.life.dialog.dto;

import com.jalmenex.life.communication.dto.Template;

public class SendNotificationMessageResponse {
    private String messageId;
    private Template messageTemplate;
    private String appId;

    public SendNotificationMessageResponse() {
    }

    public String getMessageId() { return messageId; }
    public void setMessageId(String messageId) { this.messageId = messageId; }

    public Template getMessageTemplate() { return messageTemplate; }
    public void setMessageTemplate(Template messageTemplate) { this.messageTemplate = messageTemplate; }

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
}
