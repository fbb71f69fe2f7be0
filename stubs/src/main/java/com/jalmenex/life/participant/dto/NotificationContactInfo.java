// Stand-in for the platform's API: participant DTO NotificationContactInfo.
package com.jalmenex.life.participant.dto;

public class NotificationContactInfo {
    private String channel;
    private String value;

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
