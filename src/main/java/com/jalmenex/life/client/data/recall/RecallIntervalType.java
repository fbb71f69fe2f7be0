package com.jalmenex.life.client.data.recall;

/** How the intervals of a recall count: each from the start date, or each from the previous one. */
public enum RecallIntervalType {
    ABSOLUTE, RELATIVE
}
