/*
 * Groups what is held for one insured person: the owner, creator and insured-person ids, one
 * Policy, and lists of Retention and PremiumRefund entries. It does not implement Encryptable and
 * has no key field. The grouped Policy, Retention and PremiumRefund objects each carry their own
 * key.
 */
package com.jalmenex.life.client.data.invoice;

import java.util.List;

/** An insured person's policy, retentions and premium refunds. */
public class InsuredHealthData {
    private String ownerId;
    private String creatorId;
    /**
     * Nothing here checks that this id matches the insuredPersonId inside the policy, retentions
     * or refunds.
     */
    private String insuredPersonId;
    private Policy policy;
    private List<Retention> retentions;
    private List<PremiumRefund> premiumRefunds;

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getInsuredPersonId() {
        return insuredPersonId;
    }

    public void setInsuredPersonId(String insuredPersonId) {
        this.insuredPersonId = insuredPersonId;
    }

    public Policy getPolicy() {
        return policy;
    }

    public void setPolicy(Policy policy) {
        this.policy = policy;
    }

    public List<Retention> getRetentions() {
        return retentions;
    }

    public void setRetentions(List<Retention> retentions) {
        this.retentions = retentions;
    }

    public List<PremiumRefund> getPremiumRefunds() {
        return premiumRefunds;
    }

    public void setPremiumRefunds(List<PremiumRefund> premiumRefunds) {
        this.premiumRefunds = premiumRefunds;
    }

}
