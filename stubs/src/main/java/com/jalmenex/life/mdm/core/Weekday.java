// Stand-in for the platform's API: medical data model weekday.
package com.jalmenex.life.mdm.core;

public enum Weekday {
    MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY
}
