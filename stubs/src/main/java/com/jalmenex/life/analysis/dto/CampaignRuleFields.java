// Stand-in for the platform's API: analysis enum.
package com.jalmenex.life.analysis.dto;

/** Profile fields a campaign rule can test, each with the analysis data type that holds it. */
public enum CampaignRuleFields {
    PROFILE_AGE_GROUP("profile_age"),
    PROFILE_COUNTRY("profile_country"),
    PROFILE_GENDER("profile_gender"),
    PROFILE_ZIPCODE("profile_zip");

    private final String type;

    CampaignRuleFields(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
