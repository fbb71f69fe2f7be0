// Stand-in for the platform's API: page of ident hash changes.
package com.jalmenex.life.invoice.dto;

import java.util.List;

public class IdentHashesDeltaResult {
    private List<IdentHashChange> identHashChanges;
    private boolean truncated;
    private String nextMarker;

    public List<IdentHashChange> getIdentHashChanges() { return identHashChanges; }
    public void setIdentHashChanges(List<IdentHashChange> identHashChanges) { this.identHashChanges = identHashChanges; }

    public boolean isTruncated() { return truncated; }
    public void setTruncated(boolean truncated) { this.truncated = truncated; }

    public String getNextMarker() { return nextMarker; }
    public void setNextMarker(String nextMarker) { this.nextMarker = nextMarker; }
}
