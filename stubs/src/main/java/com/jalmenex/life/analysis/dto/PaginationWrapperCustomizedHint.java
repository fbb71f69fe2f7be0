// Stand-in for the platform's API: analysis DTO.
package com.jalmenex.life.analysis.dto;

import java.util.List;

/** One page of hints and how many there are in all. */
public class PaginationWrapperCustomizedHint {
    private List<CustomizedHint> hints;
    private long total;

    public List<CustomizedHint> getHints() { return hints; }
    public void setHints(List<CustomizedHint> hints) { this.hints = hints; }

    public long getTotal() { return total; }
    public void setTotal(long total) { this.total = total; }
}
