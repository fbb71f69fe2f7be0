// Stand-in for the platform's API: practice DTO.
package com.jalmenex.life.practice.dto;

public class Physician {
    private String title;
    private String firstName;
    private String lastName;

    public Physician() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
}
