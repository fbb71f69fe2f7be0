// Stand-in for the platform's API: shared data model time unit of a reminder period.
package com.jalmenex.life.shared.cdm;

public enum Period {
    NONE, MINUTE, HOUR, DAY, WEEK, MONTH, YEAR
}
