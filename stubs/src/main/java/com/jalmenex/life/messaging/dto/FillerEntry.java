// Stand-in for the platform's API: value of a messaging template filler (string, date-time or appointment list).
package com.jalmenex.life.messaging.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import java.util.List;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "fillerType")
@JsonSubTypes({@JsonSubTypes.Type(value = FillerString.class, name = "string"),
        @JsonSubTypes.Type(value = FillerDateTime.class, name = "dateTime"),
        @JsonSubTypes.Type(value = FillerEntry.AppointmentList.class, name = "appointments")})
public abstract class FillerEntry {

    public static FillerEntry of(List<AppointmentFiller> appointments) {
        return new AppointmentList(appointments);
    }

    public static class AppointmentList extends FillerEntry {
        private List<AppointmentFiller> value;

        public AppointmentList() {
        }

        public AppointmentList(List<AppointmentFiller> value) {
            this.value = value;
        }

        public List<AppointmentFiller> getValue() { return value; }
        public void setValue(List<AppointmentFiller> value) { this.value = value; }
    }
}
