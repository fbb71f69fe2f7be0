// Stand-in for the platform's API: practice DTO.
package com.jalmenex.life.practice.dto;

import java.util.Collection;

public class PracticeGroupConfig {
    private String practiceGroup;
    private Collection<String> children;

    public PracticeGroupConfig() {
    }

    public String getPracticeGroup() {
        return practiceGroup;
    }

    public void setPracticeGroup(String practiceGroup) {
        this.practiceGroup = practiceGroup;
    }

    public Collection<String> getChildren() {
        return children;
    }

    public void setChildren(Collection<String> children) {
        this.children = children;
    }
}
