// Stand-in for the platform's API: analysis DTO.
package com.jalmenex.life.analysis.dto;

/** How many hints a campaign made, and how many of them were read. */
public class CustomizedHintCountResult {
    private String campaignId;
    private long count;
    private long read;

    public String getCampaignId() { return campaignId; }
    public void setCampaignId(String campaignId) { this.campaignId = campaignId; }

    public long getCount() { return count; }
    public void setCount(long count) { this.count = count; }

    public long getRead() { return read; }
    public void setRead(long read) { this.read = read; }
}
