package com.jalmenex.life.client.data.recall;

import com.jalmenex.life.recall.dto.RecallInterval;
import java.util.List;

/** The intervals of a recall and how they count: each from the start date (ABSOLUTE) or from the previous one (RELATIVE). */
public class RecallDefinition {
    private RecallIntervalType intervalType;
    private List<RecallInterval> intervals;

    public RecallIntervalType getIntervalType() {
        return intervalType;
    }

    public void setIntervalType(RecallIntervalType intervalType) {
        this.intervalType = intervalType;
    }

    public List<RecallInterval> getIntervals() {
        return intervals;
    }

    public void setIntervals(List<RecallInterval> intervals) {
        this.intervals = intervals;
    }

}
