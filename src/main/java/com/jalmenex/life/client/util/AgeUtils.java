package com.jalmenex.life.client.util;

import com.jalmenex.life.client.util.analyzable.AgeGroup;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * Utility class to handle age logic.
 * <p/>
 * A total number of days represents the age of a person.
 * <p/>
 * 0 to 2 years: the age group is given in months.
 * 2 years to 10 years: the age group is given in years.
 * 10 years to 80 years: the age group is given in steps of five years.
 * 80 years and above: a single age group.
 */
public class AgeUtils {

    //two years
    private static final int BP_TWO_YEARS = 730;
    //10 years
    private static final int BP_TEN_YEARS = 3652;
    //80 years
    private static final int BP_EIGHTY_YEARS = 29220;

    /**
     * Returns the age group for give an age.
     *
     * @param ageInDays the age in days. Passing a negative numbers results in
     *                  undefined behavior.
     * @return the age group.
     */
    public static AgeGroup ageGroupValueOf(int ageInDays) {
        // Whole 30-day months, so the highest value here is floor(729 / 30) = 24, giving AGE_M_0
        // to AGE_M_24.
        if (ageInDays < BP_TWO_YEARS) {
            return AgeGroup.valueOf("AGE_M_" + (int) Math.floor(ageInDays / 30f));
        } else if (ageInDays >= BP_TWO_YEARS && ageInDays < BP_TEN_YEARS) {
            // Whole 365-day years: 730 gives AGE_Y_2 and 3651 gives AGE_Y_10.
            return AgeGroup.valueOf("AGE_Y_" + (int) Math.floor(ageInDays / 365f));
        } else if (ageInDays >= BP_TEN_YEARS && ageInDays < BP_EIGHTY_YEARS) {
            // Steps of 1826 days rounded down to a multiple of five: 3652 and 5000 both give
            // AGE_Y_10, and 29216 to 29219 already give AGE_Y_80.
            return AgeGroup.valueOf("AGE_Y_" + (int) (Math.floor(ageInDays / 1826f) * 5.0));
        }
        return AgeGroup.AGE_Y_80;
    }

    /**
     * Returns the total number of days from the given birthday.
     *
     * @param birthday the date this person was born.
     * @return the total number of days from the given birthday.
     */
    public static int getTotalDaysFromBirth(LocalDate birthday) {
        DateTime now = LocalDate.now().toDateTimeAtCurrentTime();
        DateTime birthdayInTime = birthday.toDateTimeAtCurrentTime();
        // Whole calendar days between the two dates, ignoring the time of day; a birthday in the
        // future gives a negative count.
        return Days.daysBetween(birthdayInTime.toLocalDate(), now.toLocalDate()).getDays();

    }
}
