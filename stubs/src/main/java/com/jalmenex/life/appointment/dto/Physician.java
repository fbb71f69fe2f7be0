// Stand-in for the platform's API: appointment DTO.
package com.jalmenex.life.appointment.dto;

public class Physician {
    private String id;
    private String name;

    public Physician() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
