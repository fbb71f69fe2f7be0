/*
 * Builds outgoing notification messages for appointments, appointment chains, questionnaires and
 * prescriptions. Each public entry point first builds a map of template filler entries from
 * patient data, appointment dates, physician, links and access codes. It then wraps that map in a
 * Message or MailingObject together with the template token, app id, locale, institution and
 * recipient. Links come from two backend calls: ServiceInformation supplies a server name for a
 * country, then Messaging supplies a token URL whose id, chain or ad-hoc placeholder is replaced.
 * The locale is the appointment's origin language, or else the shell locale read at construction.
 */
package com.jalmenex.life.client.util;

import com.jalmenex.life.appointment.AppointmentNotificationUtils;
import com.jalmenex.life.appointment.AppointmentUtils;
import com.jalmenex.life.appointment.dto.AppointmentResponseResult;
import com.jalmenex.life.catalogs.dto.Gender;
import com.jalmenex.life.client.Shell;
import com.jalmenex.life.client.data.appointment.Appointment;
import com.jalmenex.life.client.data.appointment.AppointmentURL;
import com.jalmenex.life.common.dto.UserType;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.communication.dto.EmailAddress;
import com.jalmenex.life.communication.dto.MessagingTemplateVariable;
import com.jalmenex.life.communication.dto.Template;
import com.jalmenex.life.messaging.api.TemplateService;
import com.jalmenex.life.messaging.dto.AppointmentFiller;
import com.jalmenex.life.messaging.dto.FillerDateTime;
import com.jalmenex.life.messaging.dto.FillerEntry;
import com.jalmenex.life.messaging.dto.FillerString;
import com.jalmenex.life.messaging.dto.MailingObject;
import com.jalmenex.life.messaging.dto.Message;
import com.jalmenex.life.messaging.dto.NotificationParameters;
import com.jalmenex.life.messaging.helper.FillerHelper;
import com.jalmenex.life.practice.dto.Practice;
import com.jalmenex.life.serviceinformation.api.ServiceInformationService;
import com.jalmenex.life.shared.cdm.Patient;
import com.jalmenex.life.shared.cdm.Person;
import com.jalmenex.life.shared.cdm.Telecom;
import com.jalmenex.life.teleconsultation.dto.ElViAccessCode;
import com.compugroup.vitax.crypto.CryptoEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.LocalTime;

/**
 * A utility class for preparing mails.
 */
public class MailPreparer {
  private static final String QUESTIONNAIRE_PLACEHOLDER = "QuestionnaireLinkPlaceHolder";
  private static final String HTML_5 = "HTML5";
  /**
   * These placeholders must appear in the token URL returned by the Messaging backend; if one is
   * missing, replaceAppointmentsLinkPlaceholder yields null instead of a link.
   */
  private static final String APPOINTMENT_ID_PLACEHOLDER = "${APPOINTMENT_ID}";
  private static final String CHAIN_GROUP_ID_PLACEHOLDER = "${CHAIN_GROUP_ID}";
  private static final String AD_HOC_TOKEN_PLACEHOLDER = "${AD_HOC_TOKEN}";

  /**
   * The COMMENT filler only signals that an institution note exists; the note text itself is never
   * put into a filler map.
   */
  private static final String DEFAULT_COMMENT_FILLER_STRING = "cm";
  public static final String UNKNOWN_PHYSICIAN = "UNKNOWN";
  public static final String WHITESPACE = " ";

  private final LoginState loginState;
  /**
   * Read once in the constructor and used whenever an appointment has no origin language.
   */
  private final String locale;
  private final Shell shell;

  public MailPreparer(Shell shell) {
    this.loginState = shell.getLoginState();
    this.locale = shell.getLocale();
    this.shell = shell;
  }

  /**
   * Unlike prepareAppointmentMail, no Template is consulted here, so no ICS start and end times
   * and no LINK filler are ever added.
   */
  public Message prepareAppointmentMailWithTokenId(@Nonnull String templateTokenId,
          @Nonnull Appointment appointment, @Nullable Appointment originAppointment,
          boolean hasQuestionnaires) {
    String originLocale = StringUtils.isNotEmpty(appointment.getOriginLanguage()) ? appointment
            .getOriginLanguage() : locale;
    Map<String, FillerEntry> fillerMap = createAppointmentFillerMap(appointment,
            originAppointment, hasQuestionnaires);
    return createMessageObject(templateTokenId, appointment, originLocale, fillerMap);
  }

  /**
   * Returns an empty list when any sending condition fails; otherwise it returns one message per
   * template, and each gets its own freshly built filler map.
   */
  public List<Message> prepareAppointmentMails(Appointment appointment, Appointment oldAppointment,
          AppointmentResponseResult appointmentResult, boolean skipNotification,
          boolean hasQuestionnaires) {
    List<Message> emailMessages = new ArrayList<>();
    if (messageSendingConditionsAreValid(appointment, appointmentResult, skipNotification)) {
      for (Template template : appointmentResult.getMessageTemplates()) {
        emailMessages.add(prepareAppointmentMail(template, appointment, oldAppointment,
                hasQuestionnaires));
      }
    }
    return emailMessages;
  }

  private boolean messageSendingConditionsAreValid(Appointment appointment,
          AppointmentResponseResult appointmentResult, boolean skipNotification) {
    // The checks short-circuit left to right, so the patient email permission check, which needs
    // the encrypted appointment's pseudo, runs only when there are templates, notification is not
    // skipped and the appointment is in time.
    return CollectionUtils.isNotEmpty(appointmentResult.getMessageTemplates())
            && !skipNotification && AppointmentUtils.isAppointmentInTime(appointment)
            && AppointmentNotificationUtils.isAllowedToSendPatientEmail(appointment.getPatient(),
    appointmentResult.getEncryptedAppointment().getPseudo(), shell);
  }

  public Message prepareAppointmentMail(@Nonnull Template template,
          @Nonnull Appointment appointment, @Nullable Appointment originAppointment,
          boolean hasQuestionnaires) {
    String originLocale = StringUtils.isNotEmpty(appointment.getOriginLanguage()) ? appointment
            .getOriginLanguage() : locale;
    Map<String, FillerEntry> fillerMap = createAppointmentFillerMap(appointment,
            originAppointment, hasQuestionnaires);
    // The message locale and the link country below both come from the appointment's origin
    // language.
    Message message = createMessageObject(template.getToken(), appointment, originLocale, fillerMap);
    // For ICS fillers the end is the start plus the duration in minutes, e.g. 10:00 with 30 gives
    // 10:30; without a duration only the start is set.
    if (template.getFiller().contains(NotificationParameters.ICS.name())) {
      message.setDateTime(appointment.dateTime());
      if (appointment.getTimeDuration() != null) {
        message.setEndDateTime(appointment.dateTime().plusMinutes(appointment.getTimeDuration()));
      }
    }

    if (template.getFiller().contains(NotificationParameters.LINK.name())) {
      // substring(3) takes the country from a locale such as "de_AT", giving "AT"; this relies on
      // a two-letter language followed by an underscore.
      String appointmentLink = getAppointmentsLink(shell, originLocale.substring(3),
              appointment.getId(), AppointmentURL.PATIENT_APPOINTMENT_DISPLAY, appointment);
      message.getTemplateFillers().put(MessagingTemplateVariable.LINK.getValue(),
              new FillerString(appointmentLink));
    }
    return message;
  }

  /**
   * Only the first appointment supplies the locale, recipient, institution and base fillers, so
   * the list must be non-empty or get(0) throws IndexOutOfBoundsException.
   */
  public Message prepareAppointmentChainMail(@Nonnull Template template,
          @Nonnull List<Appointment> appointments, List<Appointment> appointmentsWithQuestionnaires) {
    Appointment appointment = appointments.get(0);
    String locale = StringUtils.isNotEmpty(appointments.get(0).getOriginLanguage()) ? appointment
            .getOriginLanguage() : this.locale;
    Map<String, FillerEntry> fillerMap = createAppointmentChainFillerMap(appointments,
            appointmentsWithQuestionnaires);
    return createMessageObject(template.getToken(), appointment, locale,
            fillerMap);

  }

  /**
   * Later puts replace entries with the same key, so the PATIENT name set here replaces any
   * PATIENT entry that FillerHelper.mapPatientFillers may have produced.
   */
  private Map<String, FillerEntry> createAppointmentFillerMap(Appointment appointment,
          Appointment originAppointment, boolean hasQuestionnaires) {
    Map<String, FillerEntry> fillerMap = FillerHelper.mapPatientFillers(appointment.getPatient()
            .getPersonalData());
    fillerMap.put(NotificationParameters.PATIENT.name(),
            new FillerString(getPatientNameFromAppointment(appointment)));
    String[] localeParts = getLocaleParts(appointment);
    // The locale string must contain an underscore; a value such as "de" splits into one part, and
    // localeParts[1] then throws ArrayIndexOutOfBoundsException.
    Locale locale = new Locale(localeParts[0], localeParts[1]);
    fillerMap = mapAppointmentDatesFiller(fillerMap, appointment, originAppointment, locale);
    // The booking practice name comes from the logged-in participant, and it is added only for
    // brokered appointments booked by a practice user.
    if (StringUtils.isNotEmpty(appointment.getBrokerId())
            && loginState.getUserType() == UserType.PRACTICE) {
      fillerMap.put(NotificationParameters.BOOKING_PRACTICE.name(),
              new FillerString(loginState.getParticipantName()));
    }
    // A null pooled flag counts as not pooled, so the physician filler is set; pooled appointments
    // get only the flag and no physician.
    if (!Boolean.TRUE.equals(appointment.getPooled())) {
      fillerMap.put(NotificationParameters.PHYSICIAN.name(),
              new FillerString(appointment.getPhysician()));
    } else {
      fillerMap.put(MessagingTemplateVariable.POOLED_APPOINTMENT.getValue(),
              new FillerString(Boolean.TRUE.toString()));
    }
    if (StringUtils.isNotEmpty(appointment.getInstitutionNote())) {
      fillerMap.put(NotificationParameters.COMMENT.name(),
              new FillerString(DEFAULT_COMMENT_FILLER_STRING));
    }
    // The locum doctor filler is added only for appointments outside a chain; chained appointments
    // carry their locum name in each AppointmentFiller instead.
    if (StringUtils.isBlank(appointment.getChainGroupId())
            && StringUtils.isNotBlank(appointment.getLocumDoctorName())) {
      fillerMap.put(MessagingTemplateVariable.LOCUM_DOCTOR_NAME.getValue(),
              new FillerString(appointment.getLocumDoctorName()));
    }
    fillerMap = mapAppointmentLinkFiller(shell, fillerMap, appointment, localeParts[1], hasQuestionnaires);
    fillerMap = mapAdHocLinkFiller(shell, fillerMap, appointment, localeParts[1]);
    fillerMap = mapElViAccessCode(appointment, fillerMap);
    return fillerMap;
  }

  /**
   * Accepts a null map and then starts a new one; the redirect URL is added only when a non-blank
   * code is present as well.
   */
  public Map<String, FillerEntry> mapElViAccessCode(Appointment appointment,
          Map<String, FillerEntry> fillerMap) {
    fillerMap = initFillerMap(fillerMap);
    ElViAccessCode elViAccessCode = appointment.getElViAccessCode();
    if (elViAccessCode != null && StringUtils.isNotBlank(elViAccessCode.getCode())) {
      fillerMap.put(MessagingTemplateVariable.ELVI_TOKEN.getValue(),
              new FillerString(elViAccessCode.getCode()));
      if (StringUtils.isNotBlank(elViAccessCode.getRedirectUrl())) {
        fillerMap.put(MessagingTemplateVariable.ELVI_TOKEN_REDIRECT_URL.getValue(),
                new FillerString(elViAccessCode.getRedirectUrl()));
      }
    }
    return fillerMap;
  }

  private Map<String, FillerEntry> mapAppointmentDatesFiller(Map<String, FillerEntry> fillerMap,
          Appointment appointment, Appointment originAppointment, Locale locale) {
    fillerMap = initFillerMap(fillerMap);
    // Without a date, no date or time fillers are added at all.
    if (appointment.getDate() == null) return fillerMap;
    if (originAppointment == null) {
      fillerMap.put(NotificationParameters.DATE.name(),
              new FillerString(appointment.getDate().toString(ReminderTemplateUtil.getDateFormat(locale))));
      if (appointment.getTime() != null) {
        fillerMap.put(NotificationParameters.TIME.name(),
                new FillerString(appointment.getTime().toString(ReminderTemplateUtil.getTimeFormat(locale))));
      } else {
        // With no explicit time, the time offset is read as minutes past midnight, e.g. an offset
        // of 570 gives 570 * 60 * 1000 = 34,200,000 ms, which is 09:30.
        fillerMap.put(NotificationParameters.TIME.name(), new FillerString(LocalTime.fromMillisOfDay(
                appointment.getTimeOffset().intValue() * 60 * 1000)
                .toString(ReminderTemplateUtil.getTimeFormat(locale))));
      }
      fillerMap.put(MessagingTemplateVariable.DATE_TIME.getValue(),
              new FillerDateTime(appointment.dateTime()));
    } else {
      // Rescheduling branch: both appointments must have a date and a time. DATE_TIME holds the
      // old start and ADJUST_DATE_TIME holds the new one.
      fillerMap.put(NotificationParameters.NEWDATE.name(),
              new FillerString(appointment.getDate().toString(ReminderTemplateUtil.getDateFormat(locale))));
      fillerMap.put(NotificationParameters.NEWTIME.name(),
              new FillerString(appointment.getTime().toString(ReminderTemplateUtil.getTimeFormat(locale))));
      fillerMap.put(NotificationParameters.OLDDATE.name(),
              new FillerString(originAppointment.getDate().toString(ReminderTemplateUtil.getDateFormat(locale))));
      fillerMap.put(NotificationParameters.OLDTIME.name(),
              new FillerString(originAppointment.getTime().toString(ReminderTemplateUtil.getTimeFormat(locale))));
      fillerMap.put(MessagingTemplateVariable.ADJUST_DATE_TIME.getValue(),
              new FillerDateTime(appointment.dateTime()));
      fillerMap.put(MessagingTemplateVariable.DATE_TIME.getValue(),
              new FillerDateTime(originAppointment.dateTime()));
    }
    return fillerMap;
  }

  private Map<String, FillerEntry> mapAppointmentLinkFiller(Shell shell, Map<String, FillerEntry> fillerMap,
          Appointment appointment, String country, boolean hasQuestionnaires) {
    // The questionnaire link points to the single-appointment view, or to the chain view when a
    // chain group id is present.
    fillerMap = initFillerMap(fillerMap);
    if (hasQuestionnaires) {
      String appointmentsLink;
      if (StringUtils.isEmpty(appointment.getChainGroupId())) {
        appointmentsLink = getAppointmentsLink(shell, country,
                appointment.getId(), AppointmentURL.PATIENT_APPOINTMENT_DISPLAY, appointment);
      } else {
        appointmentsLink = getAppointmentsLink(shell, country, appointment.getChainGroupId(),
                AppointmentURL.CHAINED_APPOINTMENTS_DISPLAY, appointment);
      }
      fillerMap.put(MessagingTemplateVariable.QUESTIONNAIRE_DOCUMENTS_LINK.getValue(),
              new FillerString(appointmentsLink));
    }
    return fillerMap;
  }

  public  Map<String, FillerEntry> mapAdHocLinkFiller(Shell shell, Map<String, FillerEntry> fillerMap,
          Appointment appointment, String country) {
    fillerMap = initFillerMap(fillerMap);
    if (appointment.getAdHocToken() != null) {
      // Both links below use the same Base64-encoded token; one is the full display link and the
      // other is the short form.
      String adHocToken = CryptoEngine.toBase64(appointment.getAdHocToken(), true);
      String adHocLink = getAppointmentsLink(shell, country,
              adHocToken, AppointmentURL.AD_HOC_APPOINTMENT_DISPLAY, appointment);

      fillerMap.put(MessagingTemplateVariable.AD_HOC_APPOINTMENT_LINK.getValue(),
              new FillerString(adHocLink));

      String adHocShortLink = getAppointmentsLink(shell, country,
              adHocToken, AppointmentURL.AD_HOC_APPOINTMENT_SHORT, appointment);

      fillerMap.put(MessagingTemplateVariable.AD_HOC_APPOINTMENT_SHORT_LINK.getValue(),
              new FillerString(adHocShortLink));
    }
    return fillerMap;
  }

  /**
   * Lets the public mapping methods be called with a null map.
   */
  private Map<String, FillerEntry> initFillerMap(Map<String, FillerEntry> fillerMap) {
    if (fillerMap != null) {
      return fillerMap;
    }
    return new HashMap<>();
  }

  /**
   * Splits on underscores, e.g. "de_AT" gives ["de", "AT"], which are used as language and
   * country.
   */
  public String[] getLocaleParts(Appointment appointment) {
    String localeString =
            StringUtils.isNotEmpty(appointment.getOriginLanguage()) ? appointment.getOriginLanguage() : locale;
    return localeString.split("_");
  }

  public String getAppointmentsLink(Shell shell, String country, String id, AppointmentURL purpose, Appointment appointment) {
    String link = getAppointmentsUrl(shell, country, purpose.toString(), appointment);
    // Any other purpose throws BadArgumentException, but only after both backend calls in
    // getAppointmentsUrl have already been made. Valid purposes can still return null when the
    // placeholder or id is missing.
    switch (purpose) {
      case PATIENT_APPOINTMENT_DISPLAY:
        link = replaceAppointmentsLinkPlaceholder(link, APPOINTMENT_ID_PLACEHOLDER, id);
        break;
      case CHAINED_APPOINTMENTS_DISPLAY:
        link = replaceAppointmentsLinkPlaceholder(link, CHAIN_GROUP_ID_PLACEHOLDER, id);
        break;
      case AD_HOC_APPOINTMENT_SHORT:
      case AD_HOC_APPOINTMENT_DISPLAY:
        link = replaceAppointmentsLinkPlaceholder(link, AD_HOC_TOKEN_PLACEHOLDER, id);
        break;
      default:
        throw new BadArgumentException(
                "The purpose parameter is not valid.");
    }
    return link;
  }

  private String getAppointmentsUrl(Shell shell, String country, String purpose, Appointment appointment) {
    // Each call makes two fresh backend proxy calls: the country selects the customization that
    // supplies the server name, and the purpose selects the URL shape.
    String appId = ClickdocLocaleUtils.getClickdocAppIdForAppointment(shell, appointment);

    String serverName = shell.getBackendProxyFactory().createProxy("ServiceInformation",
            ServiceInformationService.class).getCustomization(country, null).getServerName();
    return shell.getBackendProxyFactory().createProxy("Messaging",
            TemplateService.class).createTokenUrl(null, null, serverName, null, appId, HTML_5, null,
            purpose);
  }

  private String replaceAppointmentsLinkPlaceholder(String link, String key, String value) {
    // Returns null rather than the unchanged link when the link or value is empty or the key is
    // absent; replace swaps every occurrence of the key.
    if (!StringUtils.isEmpty(link) && !StringUtils.isEmpty(value) && link
            .contains(key)) {
      return link.replace(key, value);
    }
    return null;
  }

  /**
   * Only patient fillers and the placeholder link are set here; the physician and comment flag are
   * added later, and no date fillers are added at all.
   */
  public MailingObject prepareQuestionnaireEmail(Template template, Appointment appointment) {
    Person patient = appointment.getPatient().getPersonalData();
    Map<String, FillerEntry> fillerMap = FillerHelper.mapPatientFillers(patient);
    // placeholder instead of the real questionnaire link
    fillerMap.put(MessagingTemplateVariable.LINK.getValue(), new FillerString(QUESTIONNAIRE_PLACEHOLDER));
    return prepareAppointmentEmail(template, appointment, fillerMap);
  }

  private MailingObject prepareAppointmentEmail(@Nonnull Template template,
          @Nonnull Appointment appointment, @Nonnull Map<String, FillerEntry> fillerMap) {
    Person patient = appointment.getPatient().getPersonalData();
    Person thirdPerson = appointment.getThirdPerson() != null ? appointment.getThirdPerson()
            .getPersonalData() : null;
    fillerMap.put(NotificationParameters.PHYSICIAN.name(),
            new FillerString(appointment.getPhysician()));
    // The recipient id and institution are set on the object that prepareMail returns, and the app
    // id is resolved per appointment as in createMessageObject.
    MailingObject mailingObject = prepareMail(template, patient, thirdPerson, fillerMap);
    mailingObject.setRecipientCgmId(appointment.getPatient().getCgmId());
    mailingObject.setInstitutionId(appointment.getInstitutionId());

    if (StringUtils.isNotEmpty(appointment.getInstitutionNote())) {
      fillerMap.put(NotificationParameters.COMMENT.name(),
              new FillerString(DEFAULT_COMMENT_FILLER_STRING));
    }
    if (template.getFiller().contains(NotificationParameters.ICS.name())) {
      mailingObject.setDateTime(appointment.dateTime());
      if (appointment.getTimeDuration() != null) {
        mailingObject.setEndDateTime(appointment.dateTime().plusMinutes(appointment
                .getTimeDuration()));
      }
    }
    mailingObject.setAppId(ClickdocLocaleUtils.getClickdocAppIdForAppointment(shell, appointment));
    return mailingObject;
  }

  /**
   * The PATIENT filler names the third person when one is present, but the mail is still addressed
   * to the patient's first EMAIL telecom under the patient's name. If the patient has no such
   * entry, the recipient stays unset.
   */
  private MailingObject prepareMail(@Nonnull Template template,
          @Nonnull Person patient, @Nullable Person thirdPerson,
          @Nonnull Map<String, FillerEntry> fillerMap) {
    MailingObject mailingObject = new MailingObject();
    mailingObject.setTemplateFillers(fillerMap);
    mailingObject.setToken(template.getToken());
    Person referredPatient = thirdPerson != null ? thirdPerson : patient;
    String fullReferredPatientName = getFullPatientName(referredPatient, true);
    fillerMap.put(NotificationParameters.PATIENT.name(), new FillerString(fullReferredPatientName));
    Telecom email = null;
    if (CollectionUtils.isNotEmpty(patient.getTelecoms())) {
      for (Telecom telecom : patient.getTelecoms()) {
        if ("EMAIL".equals(telecom.getType().getCode())) {
          email = telecom;
          break;
        }
      }
    }
    if (email != null) {
      EmailAddress emailAddress = new EmailAddress();
      String fullPatientName = getFullPatientName(patient, true);
      emailAddress.setName(fullPatientName);
      emailAddress.setAddress(email.getTelecomData());
      mailingObject.setRecipient(emailAddress);
    }
    return mailingObject;
  }

  /**
   * A third person's name is given without a salutation, and the patient's name with one; when
   * there is neither, the result is an empty string.
   */
  public  static String getPatientNameFromAppointment(Appointment appointment) {
    if (appointment.getThirdPerson() != null) {
      return getFullPatientName(appointment.getThirdPerson().getPersonalData(), false);
    } else if (appointment.getPatient() != null) {
      return getFullPatientName(appointment.getPatient().getPersonalData(), true);
    }
    return "";
  }

  /**
   * Empty parts are skipped, so no double spaces occur, and trim drops the trailing space. For
   * example, salutation "Ms", given name "Jane", no middle name and family name "Doe" give "Ms
   * Jane Doe".
   */
  private static String getFullPatientName(Person referredPatient, boolean includeSalutation) {
    List<String> nameParts = new ArrayList<>(6);
    Gender gender = referredPatient.getGender();
    if (includeSalutation && gender != null && StringUtils.isNotEmpty(gender.getSalutation()))
      nameParts.add(gender.getSalutation());
    String givenName = referredPatient.getGivenName();
    if (StringUtils.isNotEmpty(givenName)) nameParts.add(givenName);
    String middleName = referredPatient.getMiddleName();
    if (StringUtils.isNotEmpty(middleName)) nameParts.add(middleName);
    String familyName = referredPatient.getFamilyName();
    if (StringUtils.isNotEmpty(familyName)) nameParts.add(familyName);
    StringBuilder patientName = new StringBuilder();
    for (String namePart : nameParts) {
      patientName.append(namePart).append(WHITESPACE);
    }
    return patientName.toString().trim();
  }

  /**
   * With a CGM id, only the id is set and no email address is resolved; otherwise an address is
   * set only when the personal data has one. The mobile recipient is set in both cases and may be
   * null.
   */
  public void locateRecipient(Message message, Patient patient) {
    if (StringUtils.isEmpty(patient.getCgmId())) {
      // recipient needs to be obtained from patient
      if (AppointmentUtils.getEmailAddress(patient.getPersonalData()) != null) {
        message.setRecipient(new EmailAddress());
        message.getRecipient().setAddress(AppointmentUtils.getEmailAddress(patient.getPersonalData()));
      }
    } else {
      message.setRecipientCgmId(patient.getCgmId());
    }
    message.setMobileRecipient(AppointmentUtils.getMobilePhoneAddress(patient.getPersonalData()));
  }

  public MailingObject preparePrescriptionEmail(@Nonnull Person patient, @Nonnull Template template) {
    Map<String, FillerEntry> fillerMap = FillerHelper.mapPatientFillers(patient);
    return prepareMail(template, patient, null, fillerMap);
  }

  private Message createMessageObject(@Nonnull String templateToken,
          Appointment appointment, String originLocale,
          Map<String, FillerEntry> fillerMap) {
    Message message = new Message();
    message.setTemplateFillers(fillerMap);
    message.setToken(templateToken);
    message.setAppId(ClickdocLocaleUtils.getClickdocAppIdForAppointment(shell, appointment));
    message.setLocale(originLocale);
    message.setInstitutionId(appointment.getInstitutionId());
    // The recipient is always the appointment's patient, even when the appointment concerns a
    // third person.
    locateRecipient(message, appointment.getPatient());
    return message;
  }

  private Map<String, FillerEntry> createAppointmentChainFillerMap(
          List<Appointment> appointments, List<Appointment> appointmentsWithQuestionnaires) {
    // The base fillers come from the first appointment with no origin appointment, so DATE and
    // TIME describe the first date. The questionnaire link is added when any appointment has
    // questionnaires.
    Map<String, FillerEntry> fillerMap = createAppointmentFillerMap(appointments.get(0), null,
            CollectionUtils.isNotEmpty(appointmentsWithQuestionnaires));
    List<AppointmentFiller> appointmentFillers = new ArrayList<>();
    // Each appointment, including the first, adds one entry in list order with its start,
    // physician, pooled flag ("true" or null) and locum name.
    for (Appointment app : appointments) {
      appointmentFillers.add(new AppointmentFiller(app.dateTime(), app.getPhysician(),
              addPooledAppointment(app.getPooled()), app.getLocumDoctorName()));
    }
    fillerMap.put(MessagingTemplateVariable.APPOINTMENT_CHAIN_DATES.getValue(),
            FillerEntry.of(appointmentFillers));
    return fillerMap;
  }

  private String addPooledAppointment(Boolean isPooledAppointment) {
    if (isPooledAppointment != null && isPooledAppointment) {
      return Boolean.TRUE.toString();
    }
    return null;
  }

  /**
   * Precedence is extended name, then title/first/last name of the physician, then practice name,
   * then UNKNOWN_PHYSICIAN. A null practice yields null.
   */
  public static String getPhysicianName(Practice practice) {
    String physicianName = null;
    if (practice != null) {
      if (StringUtils.isNotBlank(practice.getExtendedName())) {
        physicianName = practice.getExtendedName();
      } else {
        String mergeName = buildExtendedNameFromTitleFirstLastName(practice);
        if (StringUtils.isNotBlank(mergeName)) {
          physicianName = mergeName;
        } else if (StringUtils.isNotBlank(practice.getName())) {
        	physicianName = practice.getName();
        } else {
          physicianName = UNKNOWN_PHYSICIAN;
        }
      }
    }
    return physicianName;
  }

  /**
   * Joins the non-blank parts with single spaces, e.g. title "Dr." with a blank first name and
   * last name "Doe" gives "Dr. Doe". Returns null when there is no physician or every part is
   * blank.
   */
  private static String buildExtendedNameFromTitleFirstLastName(@Nonnull Practice practice) {
    if (practice.getPhysician() != null) {
      StringBuilder extendedName = new StringBuilder();
      if (StringUtils.isNotBlank(practice.getPhysician().getTitle())) {
        extendedName.append(practice.getPhysician().getTitle());
      }
      if (StringUtils.isNotBlank(practice.getPhysician().getFirstName())) {
        if (extendedName.length() > 0) {
          extendedName.append(WHITESPACE);
        }
        extendedName.append(practice.getPhysician().getFirstName());
      }
      if (StringUtils.isNotBlank(practice.getPhysician().getLastName())) {
        if (extendedName.length() > 0) {
          extendedName.append(WHITESPACE);
        }
        extendedName.append(practice.getPhysician().getLastName());
      }
      if (extendedName.length() > 0) {
        return extendedName.toString();
      }
    }
    return null;
  }
}
