// Stand-in for the platform's API: security DTO LoginResult.
package com.jalmenex.life.security.dto;

import com.jalmenex.life.common.dto.UserType;
import com.jalmenex.life.shared.cdm.Person;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import org.joda.time.DateTime;

public class LoginResult {
    private String cgmId;
    private String cgmNumber;
    private String name;
    private String claim;
    private String claimType;
    private UserType userType;
    private Collection<String> roles;
    private Map<String, Collection<String>> tenantRoles;
    private Map<String, Collection<String>> featuresPerServices;
    private Set<String> proUserPermissions;
    private DateTime lastLogin;
    private String practiceGroupParentCgmId;
    private String credentialId;
    private String domainParameters;
    private byte[] privateRootCredential;
    private String privateRootCredentialFormat;
    private byte[] publicRootCredential;
    private String publicRootCredentialFormat;
    private byte[] keyDerivation;
    private Person personalData;
    private Boolean twoFactorAuthRequired;
    private boolean credentialExpired;
    private DateTime credentialExpirationDate;
    private Boolean workflowCheckFailed;

    public String getCgmId() {
        return cgmId;
    }

    public void setCgmId(String cgmId) {
        this.cgmId = cgmId;
    }

    public String getCgmNumber() {
        return cgmNumber;
    }

    public void setCgmNumber(String cgmNumber) {
        this.cgmNumber = cgmNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClaim() {
        return claim;
    }

    public void setClaim(String claim) {
        this.claim = claim;
    }

    public String getClaimType() {
        return claimType;
    }

    public void setClaimType(String claimType) {
        this.claimType = claimType;
    }

    public UserType getUserType() {
        return userType;
    }

    public void setUserType(UserType userType) {
        this.userType = userType;
    }

    public Collection<String> getRoles() {
        return roles;
    }

    public void setRoles(Collection<String> roles) {
        this.roles = roles;
    }

    public Map<String, Collection<String>> getTenantRoles() {
        return tenantRoles;
    }

    public void setTenantRoles(Map<String, Collection<String>> tenantRoles) {
        this.tenantRoles = tenantRoles;
    }

    public Map<String, Collection<String>> getFeaturesPerServices() {
        return featuresPerServices;
    }

    public void setFeaturesPerServices(Map<String, Collection<String>> featuresPerServices) {
        this.featuresPerServices = featuresPerServices;
    }

    public Set<String> getProUserPermissions() {
        return proUserPermissions;
    }

    public void setProUserPermissions(Set<String> proUserPermissions) {
        this.proUserPermissions = proUserPermissions;
    }

    public DateTime getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(DateTime lastLogin) {
        this.lastLogin = lastLogin;
    }

    public String getPracticeGroupParentCgmId() {
        return practiceGroupParentCgmId;
    }

    public void setPracticeGroupParentCgmId(String practiceGroupParentCgmId) {
        this.practiceGroupParentCgmId = practiceGroupParentCgmId;
    }

    public String getCredentialId() {
        return credentialId;
    }

    public void setCredentialId(String credentialId) {
        this.credentialId = credentialId;
    }

    public String getDomainParameters() {
        return domainParameters;
    }

    public void setDomainParameters(String domainParameters) {
        this.domainParameters = domainParameters;
    }

    public byte[] getPrivateRootCredential() {
        return privateRootCredential;
    }

    public void setPrivateRootCredential(byte[] privateRootCredential) {
        this.privateRootCredential = privateRootCredential;
    }

    public String getPrivateRootCredentialFormat() {
        return privateRootCredentialFormat;
    }

    public void setPrivateRootCredentialFormat(String privateRootCredentialFormat) {
        this.privateRootCredentialFormat = privateRootCredentialFormat;
    }

    public byte[] getPublicRootCredential() {
        return publicRootCredential;
    }

    public void setPublicRootCredential(byte[] publicRootCredential) {
        this.publicRootCredential = publicRootCredential;
    }

    public String getPublicRootCredentialFormat() {
        return publicRootCredentialFormat;
    }

    public void setPublicRootCredentialFormat(String publicRootCredentialFormat) {
        this.publicRootCredentialFormat = publicRootCredentialFormat;
    }

    public byte[] getKeyDerivation() {
        return keyDerivation;
    }

    public void setKeyDerivation(byte[] keyDerivation) {
        this.keyDerivation = keyDerivation;
    }

    public Person getPersonalData() {
        return personalData;
    }

    public void setPersonalData(Person personalData) {
        this.personalData = personalData;
    }

    public Boolean getTwoFactorAuthRequired() {
        return twoFactorAuthRequired;
    }

    public void setTwoFactorAuthRequired(Boolean twoFactorAuthRequired) {
        this.twoFactorAuthRequired = twoFactorAuthRequired;
    }

    public boolean isCredentialExpired() {
        return credentialExpired;
    }

    public void setCredentialExpired(boolean credentialExpired) {
        this.credentialExpired = credentialExpired;
    }

    public DateTime getCredentialExpirationDate() {
        return credentialExpirationDate;
    }

    public void setCredentialExpirationDate(DateTime credentialExpirationDate) {
        this.credentialExpirationDate = credentialExpirationDate;
    }

    public Boolean getWorkflowCheckFailed() {
        return workflowCheckFailed;
    }

    public void setWorkflowCheckFailed(Boolean workflowCheckFailed) {
        this.workflowCheckFailed = workflowCheckFailed;
    }
}
