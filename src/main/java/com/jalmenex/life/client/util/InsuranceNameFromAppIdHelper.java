package com.jalmenex.life.client.util;

import java.util.HashMap;

import javax.annotation.Nullable;

// Returns the insurer's name from applicationId
public class InsuranceNameFromAppIdHelper {

    private static HashMap<String, String> insuranceName;

    static {
        // Lookups are exact and case-sensitive. Three application ids map to the same name, AXA.
        insuranceName = new HashMap<>(7);
        insuranceName.put("services.meine-gesundheit.mgs", "MGS");
        insuranceName.put("services.meine-gesundheit.debeka", "DEBEKA");
        insuranceName.put("services.meine-gesundheit.vkb", "VKB");
        insuranceName.put("services.meine-gesundheit.ukv", "UKV");
        insuranceName.put("services.meine-gesundheit.dbv", "AXA");
        insuranceName.put("com.axa.leitstand", "AXA");
        insuranceName.put("services.meine-gesundheit.axa", "AXA");
    }

    /**
     * Return the insurance company name for the given application id.
     *
     * @param appId application id
     * @return insurance company name if available else null
     */
    @Nullable
    public static String getInsuranceNameForAppId(@Nullable String appId) {
        // HashMap accepts a null key, so a null or unknown appId gives null here.
        String identifier = insuranceName.get(appId);
        // A mapped name that is empty is also reported as null.
        return StringUtils.isNotEmpty(identifier) ? identifier : null; 
    }
}
