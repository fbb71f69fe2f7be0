// Stand-in for the platform's API: filter for medical views.
package com.jalmenex.life.medicaldata.dto;

import java.util.Set;

public class MedicalViewFilter implements Cloneable {
    private Set<String> ids;
    private String cgmId;
    private MedicalViewType type;

    public Set<String> getIds() { return ids; }
    public void setIds(Set<String> ids) { this.ids = ids; }
    public String getCgmId() { return cgmId; }
    public void setCgmId(String cgmId) { this.cgmId = cgmId; }
    public MedicalViewType getType() { return type; }
    public void setType(MedicalViewType type) { this.type = type; }

    @Override
    public MedicalViewFilter clone() {
        try {
            return (MedicalViewFilter) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
