/*
 * Resolves notification template placeholders to text for either an appointment or a recall. A
 * caller gets an instance from withAppointment or withRecall, which fill the private fields of the
 * matching nested subclass, then calls withLocale, and finally calls resolve for each placeholder
 * key. resolve handles the person-based keys in this base class through getPerson and
 * getReferredPerson, and leaves date, time and physician to the subclass. The locale set by
 * withLocale is the only state the formatters use, so it must be set before DATE or TIME is
 * resolved.
 */
package com.jalmenex.life.client.util;

import com.jalmenex.life.catalogs.dto.Gender;
import com.jalmenex.life.client.data.appointment.Appointment;
import com.jalmenex.life.client.data.recall.Recall;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.messaging.dto.NotificationParameters;
import com.jalmenex.life.recall.dto.RecallInterval;
import com.jalmenex.life.shared.cdm.Person;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class with static factory methods for its two subclasses.
 */
public abstract class ReminderTemplateUtil
{
    private static final Logger LOG = LoggerFactory.getLogger( ReminderTemplateUtil.class );

    /**
     * Predefined date formats by country code.
     */
    private static final Map<String, String> FORMAT_STRINGS;

    /**
     * Country codes map to a day-month-year pattern, which getDateFormat prefixes with the
     * weekday, so CZ yields "EEEE, dd.MM.yyyy". The map is wrapped as unmodifiable so the shared
     * static table cannot be changed.
     */
    static
    {
        final Map<String, String> map = new HashMap<>( 5 );
        map.put( "CZ", "dd.MM.yyyy" );
        map.put( "FR", "dd/MM/yyyy" );
        map.put( "IT", "dd/MM/yyyy" );
        map.put( "NL", "dd-MM-yyyy" );
        map.put( "SE", "dd.MM.yyyy" );
        map.put( "AT", "dd.MM.yyyy" );
        FORMAT_STRINGS = Collections.unmodifiableMap( map );
    }

    public static class AppointmentReminderTemplateUtil extends ReminderTemplateUtil
    {
        private Appointment appointment;

        @Override
        protected Person getPerson() {
            // Salutation, names, title and gender always describe the patient, even when the
            // appointment concerns a third person.
            if (appointment.getPatient() != null)
                return appointment.getPatient().getPersonalData();
            return null;
        }

        @Override
        protected Person getReferredPerson() {
            // The PATIENT placeholder names the person the appointment is for: the third person if
            // one is set, otherwise the patient.
            if (appointment.getThirdPerson() != null)
                return appointment.getThirdPerson().getPersonalData();
            else {
                if (appointment.getPatient() != null)
                    return appointment.getPatient().getPersonalData();
                return null;
            }
        }

        @Override
        protected String resolveTime() {
            return appointment.getTime().toString(getTimeFormat(locale));
        }

        @Override
        protected String resolveDate() {
            return appointment.getDate().toString(getDateFormat(locale));
        }

        @Override
        protected String resolvePhysician() {
            return appointment.getPhysician();
        }
    }

    public static class RecallReminderTemplateUtil extends ReminderTemplateUtil
    {
        private Recall         recall;
        private RecallInterval recallInterval;
        private Person         person;

        @Override
        protected Person getPerson() {
            return person;
        }

        @Override
        protected Person getReferredPerson() {
            return person;
        }

        @Override
        protected String resolveTime() {
            // The reminder moment comes from NotificationUtil, which takes the recall start date
            // at 12:00 and the interval unit and value; only its time part is formatted here.
            return NotificationUtil.calculateNotificationTime(
                    recall.getStartDate(), LocalTime.parse( "12:00:00" ),
                    recallInterval.getUnit(), recallInterval.getValue() ) // DateTime
                    .toLocalTime().toString( getTimeFormat( locale ) );
        }

        @Override
        protected String resolveDate() {
            // This repeats the calculation from resolveTime and keeps only the date part.
            return NotificationUtil.calculateNotificationTime(
                    recall.getStartDate(), LocalTime.parse( "12:00:00" ),
                    recallInterval.getUnit(), recallInterval.getValue() ) // DateTime
                    .toLocalDate().toString( getDateFormat( locale ) );
        }

        @Override
        protected String resolvePhysician() {
            // Recalls carry no physician, so the PHYSICIAN placeholder resolves to null.
            return null;
        }
    }

    /**
     * The returned instance has no locale yet.
     */
    public static ReminderTemplateUtil withAppointment(
            final Appointment appointment )
    {
        final AppointmentReminderTemplateUtil reminderTemplateUtil =
                new AppointmentReminderTemplateUtil();
        reminderTemplateUtil.appointment = appointment;
        return reminderTemplateUtil;
    }

    public static ReminderTemplateUtil withRecall(
            final Recall recall, final RecallInterval recallInterval, final Person person )
    {
        final RecallReminderTemplateUtil reminderTemplateUtil =
                new RecallReminderTemplateUtil();
        reminderTemplateUtil.recall = recall;
        reminderTemplateUtil.recallInterval = recallInterval;
        reminderTemplateUtil.person = person;
        return reminderTemplateUtil;
    }

    /**
     * Used by both subclasses for date and time formatting; it stays null until withLocale is
     * called.
     */
    protected Locale locale;

    public ReminderTemplateUtil withLocale(
            final String locale )
    {
        // Splits on underscores: "de_DE" gives Locale("de", "DE"), "fr" gives Locale("fr") with no
        // country, and parts beyond the second, as in "ja_JP_JP", are ignored. Returns this so the
        // call can be chained after the factory methods.
        final String[] split = locale.split( "_" );
        if (split.length > 1)
            this.locale = new Locale( split[0], split[1] );
        else if (split.length == 1)
            this.locale = new Locale( split[0] );
        return this;
    }

    /**
     * <ul>
     * <li><b>SALUTATION</b>{@literal => person.getSalutation()}</li>
     * <li><b>TITLE</b>{@literal => person.getTitle() (emptyStringIfNull)}</li>
     * <li><b>PATIENTFIRSTNAME</b>{@literal => person.getGivenName()}
     * </li>
     * <li><b>PATIENTSECONDNAME</b>{@literal => person.getFamilyName()}
     * </li>
     * <li><b>GENDER</b>{@literal => person.getGender().getCode() ("UNKNOWN" if null)}
     * </li>
     * <li><b>PATIENT</b>{@literal => given, middle and family name of the referred person}
     * </li>
     * <li><b>PHYSICIAN</b>{@literal => #resolvePhysician()}
     * </li>
     * <li><b>DATE</b>{@literal => #resolveDate()}
     * </li>
     * <li><b>TIME</b>{@literal => #resolveTime()}
     * </li>
     * </ul>
     *
     * @param key One of the aforementioned <br>
     *            {@link NotificationParameters} <br>
     * @return A resolved value, or null for an unknown key.
     */
    @Nullable
    public String resolve(
            @Nonnull final String key )
    {
        // Keys match exactly and case-sensitively against the NotificationParameters constant
        // names, so "DATE" resolves but "date" falls through to the debug log and null.
        if (key.equals( NotificationParameters.SALUTATION.name() ))
        {
            return resolveSalutation();
        }
        else if (key.equals( NotificationParameters.TITLE.name() ))
        {
            return resolveTitle();
        }
        else if (key.equals( NotificationParameters.PATIENTFIRSTNAME.name() ))
        {
            return resolvePatientFirstName();
        }
        else if (key.equals( NotificationParameters.PATIENTSECONDNAME.name() ))
        {
            return resolvePatientSecondName();
        }
        else if (key.equals( NotificationParameters.GENDER.name() ))
        {
            return resolveGender();
        }
        else if (key.equals( NotificationParameters.PATIENT.name() ))
        {
            return resolvePatient();
        }
        else if (key.equals( NotificationParameters.PHYSICIAN.name() ))
        {
            return resolvePhysician();
        }
        else if (key.equals( NotificationParameters.DATE.name() ))
        {
            return resolveDate();
        }
        else if (key.equals( NotificationParameters.TIME.name() ))
        {
            return resolveTime();
        }
        LOG.debug( "Could not determine the 'resolve' strategy for {}", key );
        return null;
    }

    private String resolveGender()
    {
        final Gender gender = getPerson().getGender();
        return gender != null ? gender.getCode() : "UNKNOWN";
    }

    private String resolvePatientSecondName()
    {
        // SECONDNAME maps to the family name; the middle name is used only by resolvePatient.
        return getPerson().getFamilyName();
    }

    private String resolvePatientFirstName()
    {
        return getPerson().getGivenName();
    }

    private String resolveTitle()
    {
        final String title = getPerson().getTitle();
        return title != null ? title : "";
    }

    private String resolveSalutation()
    {
        return getPerson().getSalutation();
    }

    /**
     * Source for the salutation, title, first name, second name and gender placeholders.
     */
    protected abstract Person getPerson();

    /**
     * Source for the full name in the PATIENT placeholder.
     */
    protected abstract Person getReferredPerson();

    protected abstract String resolveTime();

    protected abstract String resolveDate();

    protected abstract String resolvePhysician();

    private String resolvePatient()
    {
        final StringBuilder pat = new StringBuilder();
        // Non-empty name parts are appended in given, middle, family order, with a space before
        // the middle and family names. For example, given "Anna", no middle name and family "Berg"
        // gives "Anna Berg"; if the given name is empty, the result starts with a space.
        final Person referredPatient = getReferredPerson();
        if (referredPatient.getGivenName() != null && !referredPatient.getGivenName().isEmpty())
        {
            pat.append( referredPatient.getGivenName() );
        }
        if (referredPatient.getMiddleName() != null && !referredPatient.getMiddleName().isEmpty())
        {
            pat.append( ' ' );
            pat.append( referredPatient.getMiddleName() );
        }
        if (referredPatient.getFamilyName() != null && !referredPatient.getFamilyName().isEmpty())
        {
            pat.append( ' ' );
            pat.append( referredPatient.getFamilyName() );
        }
        return pat.toString();
    }

    @Nonnull
    static DateTimeFormatter getDateFormat(
            @Nonnull final Locale locale )
    {
        // Germany and the US have fixed long patterns. Every other locale is looked up by country
        // alone, so Locale("de", "AT") gives "EEEE, dd.MM.yyyy" with German weekday names, and a
        // locale with no country or an unlisted one throws BadArgumentException.
        if (Locale.GERMANY.equals( locale ))
            return DateTimeFormat.forPattern( "EEEE', den' dd. MMMM yyyy" ).withLocale( Locale.GERMANY );
        else if (Locale.US.equals( locale ))
            return DateTimeFormat.forPattern( "EEEE, MMMM dd, yyyy" ).withLocale( Locale.US );
        else
        {
            final String format = FORMAT_STRINGS.get( locale.getCountry() );
            if (format == null)
                throw new BadArgumentException( "Could not find format for country " + locale );
            return DateTimeFormat.forPattern( "EEEE, " + format ).withLocale( locale );
        }
    }

    @Nonnull
    static DateTimeFormatter getTimeFormat(
            @Nonnull final Locale locale )
    {
        // For 14:05, GERMANY renders "14:05 Uhr", US renders "02:05 PM", and any other locale
        // renders "14:05"; unlike dates, no locale is rejected here.
        if (Locale.GERMANY.equals( locale ))
            return DateTimeFormat.forPattern( "HH:mm' Uhr'" ).withLocale( Locale.GERMANY );
        else if (Locale.US.equals( locale ))
            return DateTimeFormat.forPattern( "hh:mm a" ).withLocale( Locale.US );
        else
            return DateTimeFormat.forPattern( "HH:mm" ).withLocale( locale );
    }
}
