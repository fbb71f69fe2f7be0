// Stand-in for the platform's API: statistics DTO.
package com.jalmenex.life.statistics.dto;

public class InstitutionStatistics {
    private Long appointmentsStatistics;
    private Long prescriptionsStatistics;
    private Long messagesStatistics;

    public InstitutionStatistics() {
    }

    public Long getAppointmentsStatistics() {
        return appointmentsStatistics;
    }

    public void setAppointmentsStatistics(Long appointmentsStatistics) {
        this.appointmentsStatistics = appointmentsStatistics;
    }

    public Long getPrescriptionsStatistics() {
        return prescriptionsStatistics;
    }

    public void setPrescriptionsStatistics(Long prescriptionsStatistics) {
        this.prescriptionsStatistics = prescriptionsStatistics;
    }

    public Long getMessagesStatistics() {
        return messagesStatistics;
    }

    public void setMessagesStatistics(Long messagesStatistics) {
        this.messagesStatistics = messagesStatistics;
    }
}
