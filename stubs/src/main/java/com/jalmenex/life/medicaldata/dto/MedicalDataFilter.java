// Stand-in for the platform's API: filter for medical data objects.
package com.jalmenex.life.medicaldata.dto;

import java.util.Collection;
import java.util.Map;
import org.joda.time.LocalDate;

public class MedicalDataFilter {
    private String owner;
    private LocalDate from;
    private LocalDate until;
    private Collection<byte[]> classifications;
    private Collection<byte[]> actionContexts;
    private Collection<String> creators;
    private Collection<String> mdoIds;
    private Map<String, Integer> mdoIdToVersion;
    private String medicalViewId;
    private String submissionId;
    private Boolean transitive;
    private byte[] permissionsToken;
    private boolean applyPrivacyFilter;

    public String getOwner() { return owner; }
    public void setOwner(String owner) { this.owner = owner; }
    public LocalDate getFrom() { return from; }
    public void setFrom(LocalDate from) { this.from = from; }
    public LocalDate getUntil() { return until; }
    public void setUntil(LocalDate until) { this.until = until; }
    public Collection<byte[]> getClassifications() { return classifications; }
    public void setClassifications(Collection<byte[]> classifications) { this.classifications = classifications; }
    public Collection<byte[]> getActionContexts() { return actionContexts; }
    public void setActionContexts(Collection<byte[]> actionContexts) { this.actionContexts = actionContexts; }
    public Collection<String> getCreators() { return creators; }
    public void setCreators(Collection<String> creators) { this.creators = creators; }
    public Collection<String> getMdoIds() { return mdoIds; }
    public void setMdoIds(Collection<String> mdoIds) { this.mdoIds = mdoIds; }
    public Map<String, Integer> getMdoIdToVersion() { return mdoIdToVersion; }
    public void setMdoIdToVersion(Map<String, Integer> mdoIdToVersion) { this.mdoIdToVersion = mdoIdToVersion; }
    public String getMedicalViewId() { return medicalViewId; }
    public void setMedicalViewId(String medicalViewId) { this.medicalViewId = medicalViewId; }
    public String getSubmissionId() { return submissionId; }
    public void setSubmissionId(String submissionId) { this.submissionId = submissionId; }
    public Boolean getTransitive() { return transitive; }
    public void setTransitive(Boolean transitive) { this.transitive = transitive; }
    public byte[] getPermissionsToken() { return permissionsToken; }
    public void setPermissionsToken(byte[] permissionsToken) { this.permissionsToken = permissionsToken; }
    public boolean isApplyPrivacyFilter() { return applyPrivacyFilter; }
    public void setApplyPrivacyFilter(boolean applyPrivacyFilter) { this.applyPrivacyFilter = applyPrivacyFilter; }
}
