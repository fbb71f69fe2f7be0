// Stand-in for the platform's API: practice DTO.
package com.jalmenex.life.practice.dto;

import com.jalmenex.life.shared.cdm.Organization;

public class Practice extends Organization {
    private Physician physician;

    public Practice() {
    }

    public Physician getPhysician() {
        return physician;
    }

    public void setPhysician(Physician physician) {
        this.physician = physician;
    }
}
