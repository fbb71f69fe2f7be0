// Stand-in for the platform's API: appointment DTO.
package com.jalmenex.life.appointment.dto;

public class AuditlogAppointmentEncrypted {
    private AuditlogMetaData auditlogMetaData;
    private AppointmentEncrypted appointmentEncrypted;

    public AuditlogAppointmentEncrypted() {
    }

    public AuditlogMetaData getAuditlogMetaData() {
        return auditlogMetaData;
    }

    public void setAuditlogMetaData(AuditlogMetaData auditlogMetaData) {
        this.auditlogMetaData = auditlogMetaData;
    }

    public AppointmentEncrypted getAppointmentEncrypted() {
        return appointmentEncrypted;
    }

    public void setAppointmentEncrypted(AppointmentEncrypted appointmentEncrypted) {
        this.appointmentEncrypted = appointmentEncrypted;
    }
}
