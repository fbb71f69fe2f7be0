package com.jalmenex.life.core;

/**
 * String constants are inlined at compile time; rebuild callers after changing.
 */
public class LifeConfig {
    /**
     * Project id used for analysis results.
     */
    public static final String ANALYSIS_DSS_PROJECT_ID = "CGM.Analysis";

    /**
     * Elliptic curve domain parameters used for analysis.
     */
    public static final String ANALYSIS_DOMAIN_PARAMS_ID = "brainpoolP256r1";
}
