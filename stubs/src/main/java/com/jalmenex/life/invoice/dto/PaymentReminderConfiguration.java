// Stand-in for the platform's API: payment reminder configuration of an owner.
package com.jalmenex.life.invoice.dto;

import com.jalmenex.life.messaging.dto.NotificationChannel;
import java.util.concurrent.TimeUnit;

public class PaymentReminderConfiguration {
    private String ownerId;
    private TimeUnit unit;
    private int value;
    private NotificationChannel channel;

    public String getOwnerId() { return ownerId; }
    public void setOwnerId(String ownerId) { this.ownerId = ownerId; }

    public TimeUnit getUnit() { return unit; }
    public void setUnit(TimeUnit unit) { this.unit = unit; }

    public int getValue() { return value; }
    public void setValue(int value) { this.value = value; }

    public NotificationChannel getChannel() { return channel; }
    public void setChannel(NotificationChannel channel) { this.channel = channel; }
}
