// Stand-in for the platform's API: one appointment of an appointment chain in a mail filler.
package com.jalmenex.life.messaging.dto;

import org.joda.time.DateTime;

public class AppointmentFiller {
    private DateTime dateTime;
    private String physician;
    private String pooledAppointment;
    private String locumDoctorName;

    public AppointmentFiller() {
    }

    public AppointmentFiller(DateTime dateTime, String physician, String pooledAppointment, String locumDoctorName) {
        this.dateTime = dateTime;
        this.physician = physician;
        this.pooledAppointment = pooledAppointment;
        this.locumDoctorName = locumDoctorName;
    }

    public DateTime getDateTime() { return dateTime; }
    public void setDateTime(DateTime dateTime) { this.dateTime = dateTime; }

    public String getPhysician() { return physician; }
    public void setPhysician(String physician) { this.physician = physician; }

    public String getPooledAppointment() { return pooledAppointment; }
    public void setPooledAppointment(String pooledAppointment) { this.pooledAppointment = pooledAppointment; }

    public String getLocumDoctorName() { return locumDoctorName; }
    public void setLocumDoctorName(String locumDoctorName) { this.locumDoctorName = locumDoctorName; }
}
