// Stand-in for the platform's API: interval of a recall with its reminder offset.
package com.jalmenex.life.recall.dto;

import com.jalmenex.life.shared.cdm.Period;

public class RecallInterval {
    private String channel;
    private int value;
    private Period unit;
    private int reminderOffsetValue;
    private Period reminderOffsetUnit;

    public String getChannel() { return channel; }
    public void setChannel(String channel) { this.channel = channel; }

    public int getValue() { return value; }
    public void setValue(int value) { this.value = value; }

    public Period getUnit() { return unit; }
    public void setUnit(Period unit) { this.unit = unit; }

    public int getReminderOffsetValue() { return reminderOffsetValue; }
    public void setReminderOffsetValue(int reminderOffsetValue) { this.reminderOffsetValue = reminderOffsetValue; }

    public Period getReminderOffsetUnit() { return reminderOffsetUnit; }
    public void setReminderOffsetUnit(Period reminderOffsetUnit) { this.reminderOffsetUnit = reminderOffsetUnit; }
}
