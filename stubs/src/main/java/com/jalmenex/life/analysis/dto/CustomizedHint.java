// Stand-in for the platform's API: analysis DTO.
package com.jalmenex.life.analysis.dto;

/** A hint a campaign made for the participant of a pseudonym. */
public class CustomizedHint {
    private String id;
    private String pseudonym;
    private String campaignId;
    private String customer;
    private String text;
    private HintStatus status;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getPseudonym() { return pseudonym; }
    public void setPseudonym(String pseudonym) { this.pseudonym = pseudonym; }

    public String getCampaignId() { return campaignId; }
    public void setCampaignId(String campaignId) { this.campaignId = campaignId; }

    public String getCustomer() { return customer; }
    public void setCustomer(String customer) { this.customer = customer; }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }

    public HintStatus getStatus() { return status; }
    public void setStatus(HintStatus status) { this.status = status; }
}
