/*
 * Describes one reminder through a channel string, a message, an amount in value measured in unit,
 * and a flag for reminders created by the practice. The class only stores these values.
 */
package com.jalmenex.life.client.data.appointment;

/** A reminder of an appointment: sent over a channel a given time before it. */
public class Reminder {
    /**
     * Reminder keeps Object's equals, so a collection of reminders treats two with the same
     * notificationId as different entries.
     */
    private String notificationId;
    private String channel;
    private String message;
    /**
     * unit and value are separate fields set separately, so either can be null while the other is
     * set. value is a boxed Integer with no range check.
     */
    private TimeInterval unit;
    private Integer value;
    /**
     * A primitive, so it is false until set. Its getter is named isCreatedByPractice rather than
     * getCreatedByPractice.
     */
    private boolean createdByPractice;

    public String getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public TimeInterval getUnit() {
        return unit;
    }

    public void setUnit(TimeInterval unit) {
        this.unit = unit;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    public boolean isCreatedByPractice() {
        return createdByPractice;
    }

    public void setCreatedByPractice(boolean createdByPractice) {
        this.createdByPractice = createdByPractice;
    }

}
