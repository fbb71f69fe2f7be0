/*
 * Holds four request counts as primitive longs. The counts are either filled one by one through
 * setters on an empty instance or set all at once through the four-argument constructor.
 */
package com.jalmenex.life.client.data;

/** Numbers of requests waiting for an institution. */
public class PendingRequestCounts {
    private long appointments;
    private long prescriptions;
    private long messages;
    private long questionnaires;

    /**
     * Leaves all four counts at 0, since long fields default to zero and are never null.
     */
    public PendingRequestCounts() {
    }

    /**
     * Arguments go in the order appointments, prescriptions, messages, questionnaires. new
     * PendingRequestCounts(3, 0, 1, 2) means three appointments, no prescriptions, one message and
     * two questionnaires. Swapping two arguments still compiles because all four are long.
     */
    public PendingRequestCounts(long appointments, long prescriptions, long messages, long questionnaires) {
        this.appointments = appointments;
        this.prescriptions = prescriptions;
        this.messages = messages;
        this.questionnaires = questionnaires;
    }

    public long getAppointments() {
        return appointments;
    }

    public void setAppointments(long appointments) {
        this.appointments = appointments;
    }

    public long getPrescriptions() {
        return prescriptions;
    }

    public void setPrescriptions(long prescriptions) {
        this.prescriptions = prescriptions;
    }

    public long getMessages() {
        return messages;
    }

    public void setMessages(long messages) {
        this.messages = messages;
    }

    public long getQuestionnaires() {
        return questionnaires;
    }

    public void setQuestionnaires(long questionnaires) {
        this.questionnaires = questionnaires;
    }

}
