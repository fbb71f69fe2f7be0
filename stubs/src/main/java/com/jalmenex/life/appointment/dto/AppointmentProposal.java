// Stand-in for the platform's API: appointment DTO.
package com.jalmenex.life.appointment.dto;

import com.jalmenex.life.common.dto.Weekday;
import java.util.Collection;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class AppointmentProposal {
    private String proposalExId;
    private LocalDate date;
    private Weekday weekday;
    private LocalTime time;
    private Integer timeOffset;
    private Integer duration;
    private AppointmentType type;
    private Boolean pooled;
    private boolean patientBookable;
    private Collection<String> contactsGroupIds;
    private Collection<String> flags;
    private String recallId;
    private String locumDoctorName;
    private String chainId;
    private String chainExId;
    private String chainLinkId;
    private Integer chainLinkOrder;

    public AppointmentProposal() {
    }

    public String getProposalExId() {
        return proposalExId;
    }

    public void setProposalExId(String proposalExId) {
        this.proposalExId = proposalExId;
    }

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }

    public Weekday getWeekday() {
        return weekday;
    }

    public void setWeekday(Weekday weekday) {
        this.weekday = weekday;
    }

    public LocalTime getTime() {
        return time;
    }

    public void setTime(LocalTime time) {
        this.time = time;
    }

    public Integer getTimeOffset() {
        return timeOffset;
    }

    public void setTimeOffset(Integer timeOffset) {
        this.timeOffset = timeOffset;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public AppointmentType getType() {
        return type;
    }

    public void setType(AppointmentType type) {
        this.type = type;
    }

    public Boolean getPooled() {
        return pooled;
    }

    public void setPooled(Boolean pooled) {
        this.pooled = pooled;
    }

    public boolean isPatientBookable() {
        return patientBookable;
    }

    public void setPatientBookable(boolean patientBookable) {
        this.patientBookable = patientBookable;
    }

    public Collection<String> getContactsGroupIds() {
        return contactsGroupIds;
    }

    public void setContactsGroupIds(Collection<String> contactsGroupIds) {
        this.contactsGroupIds = contactsGroupIds;
    }

    public Collection<String> getFlags() {
        return flags;
    }

    public void setFlags(Collection<String> flags) {
        this.flags = flags;
    }

    public String getRecallId() {
        return recallId;
    }

    public void setRecallId(String recallId) {
        this.recallId = recallId;
    }

    public String getLocumDoctorName() {
        return locumDoctorName;
    }

    public void setLocumDoctorName(String locumDoctorName) {
        this.locumDoctorName = locumDoctorName;
    }

    public String getChainId() {
        return chainId;
    }

    public void setChainId(String chainId) {
        this.chainId = chainId;
    }

    public String getChainExId() {
        return chainExId;
    }

    public void setChainExId(String chainExId) {
        this.chainExId = chainExId;
    }

    public String getChainLinkId() {
        return chainLinkId;
    }

    public void setChainLinkId(String chainLinkId) {
        this.chainLinkId = chainLinkId;
    }

    public Integer getChainLinkOrder() {
        return chainLinkOrder;
    }

    public void setChainLinkOrder(Integer chainLinkOrder) {
        this.chainLinkOrder = chainLinkOrder;
    }
}
