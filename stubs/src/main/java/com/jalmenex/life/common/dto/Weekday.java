// Stand-in for the platform's API: common enum Weekday.
package com.jalmenex.life.common.dto;

public enum Weekday {
    MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY
}
