package com.jalmenex.life.client.util;

import com.jalmenex.life.client.Shell;
import com.jalmenex.life.client.data.appointment.Appointment;
import com.jalmenex.life.contract.api.ContractService;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Maps a locale [String] to the corresponding App-ID (Bundle) for the Clickdoc video conferencing.
 */
public class ClickdocLocaleUtils {

    private static final String CLICKDOC_APPID = "com.cgmlife.patientroom";
    private static final String CLICKDOC_APPID_FR = "com.cgmlife.patientroom.fr";
    private static final String CLICKDOC_APPID_RO = "com.cgmlife.patientroom.ro";

    private static final Map<String, String> countryToClickdoc;
    private static final Map<String, String> langToClickdoc;

    static {
        // country [ISO code] to App-ID
        Map<String, String> localeMapping = new HashMap<>();
        localeMapping.put("DE", CLICKDOC_APPID);
        localeMapping.put("AT", CLICKDOC_APPID);
        localeMapping.put("CH", CLICKDOC_APPID);
        localeMapping.put("FR", CLICKDOC_APPID_FR);
        localeMapping.put("RO", CLICKDOC_APPID_RO);

        // language [ISO code] to App-ID
        Map<String, String> langMapping = new HashMap<>();
        langMapping.put("de", CLICKDOC_APPID);
        langMapping.put("fr", CLICKDOC_APPID_FR);
        langMapping.put("ro", CLICKDOC_APPID_RO);

        // Both maps are read-only once class initialisation ends.
        countryToClickdoc = Collections.unmodifiableMap(localeMapping);
        langToClickdoc = Collections.unmodifiableMap(langMapping);
    }

    /**
     * Returns the App-ID for the given locale. Possible parameter combinations:
     *   (a) country   AND language (from the current shell locale or the appointment's origin language)
     *       OR
     *   (b) [null]    AND language (from a participants preferred contact languages)
     *
     * @param country  [ISO code]
     * @param language [ISO code]
     * @return App-ID of the desired Clickdoc language variant
     */
    @Nullable
    public static String getLocaleClickdocAppId(@Nullable String country, @Nullable String language) {
        String clickdocAppId = null;

        // A country match wins over the language: ("CH", "fr") yields the base App-ID, not the
        // French one. Only the country is upper-cased, so the language must already be lower-case
        // to match.
        if (country != null)
            clickdocAppId = countryToClickdoc.get(country.toUpperCase());
        if (clickdocAppId == null && language != null)
            clickdocAppId = langToClickdoc.get(language);

        return clickdocAppId;
    }

    /**
     * Returns the App-ID for an appointment.
     * First the language to which the appointment is originated is used.
     * If the App-ID for this language cannot be detected the patient's preferred languages are used.
     * If these are also not available the locale of the current Shell is used.
     * If the current Shell locale is not supported by Clickdoc the default Bundle is returned.
     *
     * @param shell       Shell for the session
     * @param appointment Appointment for that the App-ID is requested
     * @return App-ID matching the appointment
     */
    @Nonnull
    public static String getClickdocAppIdForAppointment(@Nonnull Shell shell, @Nonnull Appointment appointment) {
        String clickdocAppId = mapAppointmentLanguageToClickdocAppId(appointment);
        // Without a patient, the participant languages are skipped and the shell locale decides.
        String cgmId = appointment.getPatient() != null ? appointment.getPatient().getCgmId() : null;

        if (clickdocAppId == null && cgmId != null)
            clickdocAppId = mapLanguagesOfParticipantToClickdocAppId(shell, cgmId);

        if (clickdocAppId == null) {
            // fallback to current shell locale
            Locale locale = parseLocale(shell.getLocale());
            clickdocAppId = getLocaleClickdocAppId(locale.getCountry(), locale.getLanguage());
        }

        // The base App-ID is the last fallback, so this method never returns null.
        return clickdocAppId == null ? CLICKDOC_APPID : clickdocAppId;
    }

    @Nullable
    private static String mapAppointmentLanguageToClickdocAppId(@Nonnull Appointment appointment) {
        if (appointment.getOriginLanguage() == null)
            return null;

        Locale locale = parseLocale(appointment.getOriginLanguage());
        return getLocaleClickdocAppId(locale.getCountry(), locale.getLanguage());
    }

    /**
     * Tries to find the preferred language of the patient by fetching their preferred languages and find a matching entry to a supported Clickdoc Bundle-ID.
     */
    @Nullable
    private static String mapLanguagesOfParticipantToClickdocAppId(@Nonnull Shell shell, @Nonnull String cgmId) {
        // This backend call is made only when the appointment's origin language found no App-ID.
        List<String> groupPatientLanguages = shell
                .getBackendProxyFactory()
                .createProxy("Contract", ContractService.class)
                .getLanguagesOfParticipant(cgmId);

        String groupPatientClickdocAppId = null;
        // List order is the preference. The first language with a known App-ID wins, and "UNKNOWN"
        // entries in any letter case are skipped.
        for (String groupPatientLanguage : groupPatientLanguages) {
            if (!groupPatientLanguage.equalsIgnoreCase("UNKNOWN"))
                groupPatientClickdocAppId = getLocaleClickdocAppId(null, groupPatientLanguage); // [language] case (b)

            if (groupPatientClickdocAppId != null)
                break;
        }
        return groupPatientClickdocAppId;
    }

    /**
     * Maps a language String (either a [ISO Language code] or a locale String) to a locale Object.
     **/
    @Nonnull
    private static Locale parseLocale(@Nonnull String locale) {
        // "de_AT" gives language "de" and country "AT", and anything after a second underscore is
        // dropped. Locale lower-cases the language. A bare "fr" leaves the country as an empty
        // string, which matches no country entry, so the language decides.
        String[] splitLocale = locale.split("_");
        if (splitLocale.length == 1) {
            // maybe only language/lang case (b)
            return new Locale(splitLocale[0]);
        }

        return new Locale(splitLocale[0], splitLocale[1]);
    }
}
