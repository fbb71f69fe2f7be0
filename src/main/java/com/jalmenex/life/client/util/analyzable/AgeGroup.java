package com.jalmenex.life.client.util.analyzable;

/** Age groups for analysis: whole months below two years, whole years up to ten, then five-year steps up to 80. */
public enum AgeGroup {
    AGE_M_0, AGE_M_1, AGE_M_2, AGE_M_3, AGE_M_4, AGE_M_5, AGE_M_6, AGE_M_7, AGE_M_8, AGE_M_9, AGE_M_10,
    AGE_M_11, AGE_M_12, AGE_M_13, AGE_M_14, AGE_M_15, AGE_M_16, AGE_M_17, AGE_M_18, AGE_M_19, AGE_M_20,
    AGE_M_21, AGE_M_22, AGE_M_23, AGE_M_24, AGE_Y_2, AGE_Y_3, AGE_Y_4, AGE_Y_5, AGE_Y_6, AGE_Y_7,
    AGE_Y_8, AGE_Y_9, AGE_Y_10, AGE_Y_15, AGE_Y_20, AGE_Y_25, AGE_Y_30, AGE_Y_35, AGE_Y_40, AGE_Y_45,
    AGE_Y_50, AGE_Y_55, AGE_Y_60, AGE_Y_65, AGE_Y_70, AGE_Y_75, AGE_Y_80
}
