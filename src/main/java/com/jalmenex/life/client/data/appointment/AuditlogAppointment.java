/*
 * Pairs the metadata of an audit log entry with the Appointment it concerns. The two are
 * independent fields with plain accessors and no checks.
 */
package com.jalmenex.life.client.data.appointment;

import com.jalmenex.life.appointment.dto.AuditlogMetaData;

/** An audit log entry with the decrypted appointment. */
public class AuditlogAppointment {
    private AuditlogMetaData auditlogMetaData;
    /**
     * An Appointment, so its equality follows the appointment id and not the log entry.
     */
    private Appointment appointment;

    public AuditlogMetaData getAuditlogMetaData() {
        return auditlogMetaData;
    }

    public void setAuditlogMetaData(AuditlogMetaData auditlogMetaData) {
        this.auditlogMetaData = auditlogMetaData;
    }

    public Appointment getAppointment() {
        return appointment;
    }

    public void setAppointment(Appointment appointment) {
        this.appointment = appointment;
    }

}
