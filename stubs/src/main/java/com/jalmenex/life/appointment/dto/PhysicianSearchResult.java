// Stand-in for the platform's API: physicians found (the practices) and how many match in all.
package com.jalmenex.life.appointment.dto;

import com.jalmenex.life.practice.dto.Practice;
import java.util.List;

public class PhysicianSearchResult {
    private long total;
    private List<Practice> physicians;

    public long getTotal() { return total; }
    public void setTotal(long total) { this.total = total; }
    public List<Practice> getPhysicians() { return physicians; }
    public void setPhysicians(List<Practice> physicians) { this.physicians = physicians; }
}
