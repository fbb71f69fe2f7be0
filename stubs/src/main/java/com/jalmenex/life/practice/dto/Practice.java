// Stand-in for the platform's API: practice DTO.
package com.jalmenex.life.practice.dto;

import com.jalmenex.life.shared.cdm.Coordinate;
import com.jalmenex.life.shared.cdm.Organization;

import java.util.Collection;

public class Practice extends Organization {
    private Physician physician;
    /** Catalog entry ids of its specialisations. */
    private Collection<String> specialisations;
    private Coordinate coordinate;

    public Practice() {
    }

    public Physician getPhysician() {
        return physician;
    }

    public void setPhysician(Physician physician) {
        this.physician = physician;
    }

    public Collection<String> getSpecialisations() { return specialisations; }
    public void setSpecialisations(Collection<String> specialisations) { this.specialisations = specialisations; }
    public Coordinate getCoordinate() { return coordinate; }
    public void setCoordinate(Coordinate coordinate) { this.coordinate = coordinate; }
}
