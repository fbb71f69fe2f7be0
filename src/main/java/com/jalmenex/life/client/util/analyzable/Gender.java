package com.jalmenex.life.client.util.analyzable;

/** Analysis entry: the gender of a profile. */
public class Gender {
    private GenderCode profileGenderCode;

    public GenderCode getProfileGenderCode() {
        return profileGenderCode;
    }

    public void setProfileGenderCode(GenderCode profileGenderCode) {
        this.profileGenderCode = profileGenderCode;
    }

}
