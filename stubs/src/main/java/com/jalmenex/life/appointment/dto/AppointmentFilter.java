// Stand-in for the platform's API: appointment DTO.
package com.jalmenex.life.appointment.dto;

import java.util.Collection;
import org.joda.time.LocalDate;

public class AppointmentFilter {
    private Collection<String> ids;
    private Collection<String> exIds;
    private Collection<String> calendarExIds;
    private Collection<AppointmentStatus> status;
    private LocalDate dateLaterThanOrEqual;
    private LocalDate dateEarlierThan;
    private Boolean hasSymmetricKeyInstitution;
    private byte[] ownerIdEncrypted;
    private byte[] pseudo;

    public AppointmentFilter() {
    }

    public Collection<String> getIds() {
        return ids;
    }

    public void setIds(Collection<String> ids) {
        this.ids = ids;
    }

    public Collection<String> getExIds() {
        return exIds;
    }

    public void setExIds(Collection<String> exIds) {
        this.exIds = exIds;
    }

    public Collection<String> getCalendarExIds() {
        return calendarExIds;
    }

    public void setCalendarExIds(Collection<String> calendarExIds) {
        this.calendarExIds = calendarExIds;
    }

    public Collection<AppointmentStatus> getStatus() {
        return status;
    }

    public void setStatus(Collection<AppointmentStatus> status) {
        this.status = status;
    }

    public LocalDate getDateLaterThanOrEqual() {
        return dateLaterThanOrEqual;
    }

    public void setDateLaterThanOrEqual(LocalDate dateLaterThanOrEqual) {
        this.dateLaterThanOrEqual = dateLaterThanOrEqual;
    }

    public LocalDate getDateEarlierThan() {
        return dateEarlierThan;
    }

    public void setDateEarlierThan(LocalDate dateEarlierThan) {
        this.dateEarlierThan = dateEarlierThan;
    }

    public Boolean getHasSymmetricKeyInstitution() {
        return hasSymmetricKeyInstitution;
    }

    public void setHasSymmetricKeyInstitution(Boolean hasSymmetricKeyInstitution) {
        this.hasSymmetricKeyInstitution = hasSymmetricKeyInstitution;
    }

    public byte[] getOwnerIdEncrypted() {
        return ownerIdEncrypted;
    }

    public void setOwnerIdEncrypted(byte[] ownerIdEncrypted) {
        this.ownerIdEncrypted = ownerIdEncrypted;
    }

    public byte[] getPseudo() {
        return pseudo;
    }

    public void setPseudo(byte[] pseudo) {
        this.pseudo = pseudo;
    }
}
