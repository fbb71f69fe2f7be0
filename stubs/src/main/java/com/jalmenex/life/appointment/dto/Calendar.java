// Stand-in for the platform's API: appointment DTO.
package com.jalmenex.life.appointment.dto;

public class Calendar {
    private String exId;
    private Integer timeGrid;

    public Calendar() {
    }

    public String getExId() {
        return exId;
    }

    public void setExId(String exId) {
        this.exId = exId;
    }

    public Integer getTimeGrid() {
        return timeGrid;
    }

    public void setTimeGrid(Integer timeGrid) {
        this.timeGrid = timeGrid;
    }
}
