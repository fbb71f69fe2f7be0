// Stand-in for the platform's API: submission search filter.
package com.jalmenex.life.invoice.dto;

import org.joda.time.DateTime;

public class SubmissionFilter {
    private DateTime startDate;

    public DateTime getStartDate() { return startDate; }
    public void setStartDate(DateTime startDate) { this.startDate = startDate; }
}
