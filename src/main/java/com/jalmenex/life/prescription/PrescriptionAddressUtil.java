/*
 * Joins address parts into single display lines for prescription mails, skipping any part that
 * StringUtils.isNotEmpty rejects.
 */
package com.jalmenex.life.prescription;

import com.jalmenex.life.client.util.StringUtils;

/**
 * Utility class to build a address.
 */
public class PrescriptionAddressUtil {

    /**
     * A house number without a street is dropped: ("Main St", "5") gives "Main St 5", while ("",
     * "5") gives "".
     */
    public static String buildStreet(String street, String houseNumber) {
        String result = "";
        if (StringUtils.isNotEmpty(street)) {
            result = street;
            if (StringUtils.isNotEmpty(houseNumber)) {
                result = result + " " + houseNumber;
            }
        }
        return result;
    }

    public static String buildCity(String zip, String city) {
        String result = "";
        if (StringUtils.isNotEmpty(zip)) {
            result = zip;
        }
        if (StringUtils.isNotEmpty(city)) {
            // The result is empty here only when zip was empty, which avoids a leading space: ("",
            // "Town") gives "Town".
            if (result.equals("")) {
                result = city;
            } else {
                result = result + " " + city;
            }
        }
        return result;
    }
}
