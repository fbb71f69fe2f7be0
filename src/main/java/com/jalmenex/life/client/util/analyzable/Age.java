package com.jalmenex.life.client.util.analyzable;

/** Analysis entry: the age group of a profile. */
public class Age {
    private AgeGroup ageGroup;

    public AgeGroup getAgeGroup() {
        return ageGroup;
    }

    public void setAgeGroup(AgeGroup ageGroup) {
        this.ageGroup = ageGroup;
    }

}
