// Stand-in for the platform's API: current health data of an insured person.
package com.jalmenex.life.invoice.dto;

import java.util.List;

public class InsuredHealthDataEncrypted {
    private List<PremiumRefundEncrypted> premiumRefundEncrypted;
    private List<RetentionEncrypted> retentionEncrypted;
    private PolicyEncrypted policyEncrypted;
    private String creatorId;
    private String ownerId;
    private String insuredPersonId;

    public List<PremiumRefundEncrypted> getPremiumRefundEncrypted() { return premiumRefundEncrypted; }
    public void setPremiumRefundEncrypted(List<PremiumRefundEncrypted> premiumRefundEncrypted) { this.premiumRefundEncrypted = premiumRefundEncrypted; }

    public List<RetentionEncrypted> getRetentionEncrypted() { return retentionEncrypted; }
    public void setRetentionEncrypted(List<RetentionEncrypted> retentionEncrypted) { this.retentionEncrypted = retentionEncrypted; }

    public PolicyEncrypted getPolicyEncrypted() { return policyEncrypted; }
    public void setPolicyEncrypted(PolicyEncrypted policyEncrypted) { this.policyEncrypted = policyEncrypted; }

    public String getCreatorId() { return creatorId; }
    public void setCreatorId(String creatorId) { this.creatorId = creatorId; }

    public String getOwnerId() { return ownerId; }
    public void setOwnerId(String ownerId) { this.ownerId = ownerId; }

    public String getInsuredPersonId() { return insuredPersonId; }
    public void setInsuredPersonId(String insuredPersonId) { this.insuredPersonId = insuredPersonId; }
}
