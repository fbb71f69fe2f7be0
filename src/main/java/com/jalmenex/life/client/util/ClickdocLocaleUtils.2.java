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
 * Utility class for clickdoc specific handling of app id and locales.
 *
 * Clickdoc supports different apps for different countries. The detection of the proper clickdoc appId
 * is done by different factors:
 *  * 1) App Locale in which the appointment was created
 *  * 2) Languages of the patient he registered
 *  * 3) App Locale
 */
public class ClickdocLocaleUtils {

    private static final String CLICKDOC_APPID = "com.cgmlife.patientroom";
    private static final String CLICKDOC_APPID_FR = "com.cgmlife.patientroom.fr";
    private static final String CLICKDOC_APPID_RO = "com.cgmlife.patientroom.ro";

    private static final Map<String, String> countryToClickdoc;
    private static final Map<String, String> langToClickdoc;

    static {
        Map<String, String> map = new HashMap<>();
        map.put("DE", CLICKDOC_APPID);
        map.put("AT", CLICKDOC_APPID);
        map.put("CH", CLICKDOC_APPID);
        map.put("FR", CLICKDOC_APPID_FR);
        map.put("RO", CLICKDOC_APPID_RO);

        Map<String, String> lngmap = new HashMap<>();
        lngmap.put("de", CLICKDOC_APPID);
        lngmap.put("fr", CLICKDOC_APPID_FR);
        lngmap.put("ro", CLICKDOC_APPID_RO);

        // The maps are wrapped only after they are filled, so lookups never change after class
        // initialisation.
        countryToClickdoc = Collections.unmodifiableMap(map);
        langToClickdoc = Collections.unmodifiableMap(lngmap);
    }

    /**
     * returns the clickdoc appId for a given locale ( also just the country / language code can be given
     * @param country the country of the given locale
     * @param langCode the language of the given locale
     * @return either clickdoc appId or null
     */
    @Nullable
    public static String getLocaleClickdocAppId(@Nullable String country, @Nullable String langCode) {
        String lang = null;
        if (country != null) {
            // The country is upper-cased and wins over the language, so ("ch", "fr") gives
            // CLICKDOC_APPID. The language code is not case-folded, so only lower-case codes such
            // as "fr" match.
            lang = countryToClickdoc.get(country.toUpperCase());
        }
        if (lang == null && langCode != null) {
            lang = langToClickdoc.get(langCode);
        }
        return lang;
    }

    /**
     * Method to get the suitable Clickdoc app Id config for the specific appointment
     * The decision which appId should be used is taken in the following order
     *  1) Appointment originLanguage present? -> use the corresponding appId
     *  2) Move on with getting all languages of the patient -> use the first one where a clickdoc appId can be found
     *  3) Not found? -> move on with the shells locale -> find the appId
     *  4) not found and nothing left? -> return CLICKDOC_APPID
     *
     * @param shell the shell to use
     * @param appointment the argument to perform the logic about
     * @return the corresponding clickdoc appId
     */
    @Nonnull
    public static String getClickdocAppIdForAppointment(@Nonnull Shell shell, @Nonnull Appointment appointment) {
        String clickdocAppId = mapAppointmentLanguageToClickdocAppId(appointment);
        // When there is no patient or no CGM id, the participant-language step is skipped.
        String patientCgmId = appointment.getPatient() == null ? null : appointment.getPatient().getCgmId();

        if (clickdocAppId == null && patientCgmId != null) {
            clickdocAppId = mapLanguagesOfParticipantToClickdocAppId(shell, patientCgmId);
        }
        if (clickdocAppId == null) {
            // The shell locale must be non-null here, since parseLocale splits it.
            final Locale locale = parseLocale(shell.getLocale());
            // Locale normalises case, e.g. "fr_FR" gives country "FR" and language "fr", which
            // then match the map keys.
            clickdocAppId = getLocaleClickdocAppId(locale.getCountry(), locale.getLanguage());
        }
        if (clickdocAppId == null) {
            clickdocAppId = CLICKDOC_APPID;
        }
        return clickdocAppId;
    }

    /**
     * Tries to map the origin language of the appointment. If no originLanguage is
     * set or no mapping is possible, null will be returned.
     *
     * @return the clickdoc appId for the origin language of the appointment or null
     */
    @Nullable
    private static String mapAppointmentLanguageToClickdocAppId(@Nonnull Appointment appointment) {
        if (appointment.getOriginLanguage() == null) {
            return null;
        }

        Locale locale = parseLocale(appointment.getOriginLanguage());
        return getLocaleClickdocAppId(locale.getCountry(), locale.getLanguage());
    }

    /**
     * Tries to get all languages of a participant and map them to a suiting appid of clickdoc.
     * Returns null if no mapping is possible.
     *
     * @return the clickdoc app appId which suits to the languages of the patient or null if no suitable mapping can be found.
     */
    @Nullable
    private static String mapLanguagesOfParticipantToClickdocAppId(@Nonnull Shell shell, @Nonnull String cgmUid) {
        // A proxy is created and a backend call is made on every invocation.
        ContractService contractService = shell.getBackendProxyFactory().createProxy("Contract", ContractService.class);
        List<String> languagesOfParticipant = contractService.getLanguagesOfParticipant(cgmUid);

        String clickdocAppId = null;
        // The result is the first language that maps to an app id. "UNKNOWN" entries, in any case,
        // are skipped, and an empty list yields null.
        for (String langCode : languagesOfParticipant) {
            if (!langCode.equalsIgnoreCase("UNKNOWN")) {
                clickdocAppId = getLocaleClickdocAppId(null, langCode);
            }
            if (clickdocAppId != null) {
                break;
            }
        }

        return clickdocAppId;
    }

    @Nonnull
    private static Locale parseLocale(@Nonnull String locale) {
        // Only the first two parts are used, so "de_AT_x" acts as "de_AT". An empty string yields
        // a locale with neither country nor language, which maps to nothing.
        String[] localeSplit = locale.split("_");
        Locale l = null;
        if (localeSplit.length == 1) {
            l = new Locale(localeSplit[0]);
        }
        else {
            l = new Locale(localeSplit[0], localeSplit[1]);
        }
        return l;
    }
}
