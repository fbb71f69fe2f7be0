/*
 * Client-side appointment service that sits between callers and the encrypted appointment backend.
 * It fetches encrypted appointment and appointment-wish records, decrypts them through the shell's
 * crypto service or a PayloadDecryptor with a matching key handler, and encrypts changes before
 * they go back. Many operations have a second "direct connection" path: it serialises an argument
 * array to JSON, sends it as a PushRequest to an institution and parses the PushResponse. After
 * writes, reminders are stored, questionnaires are looked up, and mails are prepared and sent
 * through MailPreparer and AppointmentMailSender. The shared Shell supplies login state (user
 * type, participant id, pseudonyms) and every other service, and practice-group children hand some
 * calls to the parent shell.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.appointment.AppointmentMailSender;
import com.jalmenex.life.appointment.AppointmentNotificationUtils;
import com.jalmenex.life.appointment.AppointmentQuestionnaireUtils;
import com.jalmenex.life.appointment.AppointmentUtils;
import com.jalmenex.life.appointment.api.AppointmentConfigService;
import com.jalmenex.life.appointment.dto.AppointmentChangeType;
import com.jalmenex.life.appointment.dto.AppointmentEncrypted;
import com.jalmenex.life.appointment.dto.AppointmentFilter;
import com.jalmenex.life.appointment.dto.AppointmentProposal;
import com.jalmenex.life.appointment.dto.AppointmentRequest;
import com.jalmenex.life.appointment.dto.AppointmentResponseResult;
import com.jalmenex.life.appointment.dto.AppointmentSearchResult;
import com.jalmenex.life.appointment.dto.AppointmentStatus;
import com.jalmenex.life.appointment.dto.AppointmentTypeSelection;
import com.jalmenex.life.appointment.dto.AppointmentWishCallcenter;
import com.jalmenex.life.appointment.dto.AppointmentWishEncrypted;
import com.jalmenex.life.appointment.dto.AppointmentWishFilter;
import com.jalmenex.life.appointment.dto.AppointmentWishResponseEncrypted;
import com.jalmenex.life.appointment.dto.AppointmentWishState;
import com.jalmenex.life.appointment.dto.AppointmentWishType;
import com.jalmenex.life.appointment.dto.AppointmentWishTypeFilter;
import com.jalmenex.life.appointment.dto.AuditlogAppointmentEncrypted;
import com.jalmenex.life.appointment.dto.Calendar;
import com.jalmenex.life.appointment.dto.CalendarView;
import com.jalmenex.life.appointment.dto.FindAppointmentsRequest;
import com.jalmenex.life.appointment.dto.InstitutionBookingConfig;
import com.jalmenex.life.appointment.dto.OnboardingAppointmentStatus;
import com.jalmenex.life.appointment.dto.Physician;
import com.jalmenex.life.appointment.dto.PhysicianInstitutionSearchRequest;
import com.jalmenex.life.appointment.dto.PhysicianSearchResult;
import com.jalmenex.life.appointment.dto.RequestAppointmentResponse;
import com.jalmenex.life.appointment.dto.SearchIntentResponse;
import com.jalmenex.life.appointment.dto.SearchParameter;
import com.jalmenex.life.appointment.dto.TimeLockSequence;
import com.jalmenex.life.appointment.dto.TimeLockSequenceFilter;
import com.jalmenex.life.appointment.exceptions.AppointmentNotFoundException;
import com.jalmenex.life.appointment.helper.BooleanHelper;
import com.jalmenex.life.appointment.helper.ProposalsCalculationHelper;
import com.jalmenex.life.catalogs.api.CatalogService;
import com.jalmenex.life.catalogs.dto.CatalogEntry;
import com.jalmenex.life.client.data.appointment.AdjustedAppointmentWrapper;
import com.jalmenex.life.client.data.appointment.Appointment;
import com.jalmenex.life.client.data.appointment.AppointmentRequestPair;
import com.jalmenex.life.client.data.appointment.AppointmentWish;
import com.jalmenex.life.client.data.appointment.AppointmentWishAcceptedResponse;
import com.jalmenex.life.client.data.appointment.AuditlogAppointment;
import com.jalmenex.life.client.data.appointment.Reminder;
import com.jalmenex.life.client.decorators.PracticeServiceAnalyzer;
import com.jalmenex.life.client.util.CollectionUtils;
import com.jalmenex.life.client.util.InstitutionKeyHandler;
import com.jalmenex.life.client.util.KeyHandler;
import com.jalmenex.life.client.util.MailPreparer;
import com.jalmenex.life.client.util.MappingHelper;
import com.jalmenex.life.client.util.Pair;
import com.jalmenex.life.client.util.PatientKeyHandler;
import com.jalmenex.life.client.util.PayloadDecryptor;
import com.jalmenex.life.client.util.StringUtils;
import com.jalmenex.life.client.util.adhoc.AdHocContext;
import com.jalmenex.life.client.util.adhoc.AdHocKeyHandler;
import com.jalmenex.life.client.util.adhoc.AdHocUtils;
import com.jalmenex.life.client.util.legacy.LegacyAppointment;
import com.jalmenex.life.client.util.legacy.detectors.AppointmentLegacyDetector;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.common.dto.SearchFilter;
import com.jalmenex.life.common.dto.SearchTerm;
import com.jalmenex.life.common.dto.SuggestionRequest;
import com.jalmenex.life.common.dto.SuggestionResponse;
import com.jalmenex.life.common.dto.UserType;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.common.exceptions.NotAuthorizedException;
import com.jalmenex.life.common.exceptions.NotLoggedInException;
import com.jalmenex.life.common.exceptions.NotYetImplementedException;
import com.jalmenex.life.common.exceptions.ServiceException;
import com.jalmenex.life.core.validation.LifePreconditions;
import com.jalmenex.life.jsonmapping.JsonMapper;
import com.jalmenex.life.jsonmapping.JsonMappingFactory;
import com.jalmenex.life.jsonmapping.TolerantJsonMapping;
import com.jalmenex.life.mdm.core.personal.Profile;
import com.jalmenex.life.messaging.api.NotificationService;
import com.jalmenex.life.messaging.dto.Message;
import com.jalmenex.life.messaging.dto.NotificationChannel;
import com.jalmenex.life.messaging.dto.PushRequest;
import com.jalmenex.life.messaging.dto.PushRequestType;
import com.jalmenex.life.messaging.dto.PushResponse;
import com.jalmenex.life.messaging.exceptions.DirectConnectionException;
import com.jalmenex.life.participant.api.InstitutionAdminService;
import com.jalmenex.life.participant.dto.InstitutionConfig;
import com.jalmenex.life.participant.dto.InstitutionConfigOption;
import com.jalmenex.life.pki.dto.Participant;
import com.jalmenex.life.practice.PracticeGroupShellUtil;
import com.jalmenex.life.practice.api.PracticeService;
import com.jalmenex.life.practice.dto.InstitutionSpecialisation;
import com.jalmenex.life.practice.dto.Practice;
import com.jalmenex.life.questionnaire.dto.QuestionnaireStatus;
import com.jalmenex.life.serviceinformation.api.ServiceInformationService;
import com.jalmenex.life.shared.cdm.Patient;
import com.jalmenex.life.shared.cdm.SearchLocation;
import com.jalmenex.life.shared.cdm.Telecom;
import com.compugroup.vitax.crypto.CryptoEngine;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements AppointmentService over the encrypted backend proxy given to the constructor and the
 * services reached through the shell. All fields are final and set once in the constructor, so
 * each result depends on the arguments and the shell's current login state.
 */
public class AppointmentServiceImpl
implements AppointmentService {
  private static final Logger log = LoggerFactory.getLogger(AppointmentServiceImpl.class);
  /**
   * Built over a Catalogs proxy in the constructor and passed to every decrypt and encrypt call
   * here, so that payloads can be read as LegacyAppointment where needed.
   */
  private final AppointmentLegacyDetector appointmentDetector;
  private final PayloadDecryptor payloadDecryptor;
  /**
   * Project name handed to every pseudonym lookup in this class. Patient-side queries send the
   * resulting pseudonym so the backend can select that patient's own records.
   */
  public static final String DSS_PROJECT = "AIS.eServices";
  private final Shell shell;
  /**
   * Backend that stores and returns encrypted records. Methods that must target a different shell,
   * such as a practice-group parent, create their own "Appointment" proxy from that shell instead
   * of using this field.
   */
  private final com.jalmenex.life.appointment.api.AppointmentService appointmentServiceEncrypted;
  private final MailPreparer mailPreparer;
  private final AppointmentMailSender appointmentMailSender;
  /**
   * Passed as an extra argument whenever a "Practice" proxy is created, in
   * createAppointmentWishForCallcenter and findSpecialisationsByCgmUids.
   */
  private final PracticeService practiceServiceAnalyzer;

  /**
   * The shell must be non-null and its backend proxy factory usable at construction time, because
   * the mail preparer, the legacy detector and the practice analyzer are all built from it here.
   */
  public AppointmentServiceImpl(Shell shell, com.jalmenex.life.appointment.api.AppointmentService appointmentServiceEncrypted, AppointmentMailSender appointmentMailSender) {
    this.shell = shell;
    this.appointmentServiceEncrypted = appointmentServiceEncrypted;
    this.mailPreparer = new MailPreparer(this.shell);
    this.appointmentDetector = new AppointmentLegacyDetector(this.shell.getBackendProxyFactory().createProxy("Catalogs", CatalogService.class));
    this.payloadDecryptor = new PayloadDecryptor();
    this.appointmentMailSender = appointmentMailSender;
    this.practiceServiceAnalyzer = new PracticeServiceAnalyzer(shell);
  }

  /**
   * Returns null, not an empty list, when the backend finds no appointments. When records exist
   * but none decrypt, the result is an empty list instead. For example, three records with one
   * that throws give a list of two.
   */
  @Nullable
  public List<Appointment> getMyAppointmentsList(@Nullable Collection<String> institutionIds, @Nullable LocalDate start, @Nullable LocalDate end, @Nullable ListPage page, boolean includeSelfCreated) {
    // The caller's own pseudonym limits the query to appointments stored for this user.
    byte[] pseudo = this.shell.getPseudonym(DSS_PROJECT);
    Collection<AppointmentEncrypted> dtos = this.appointmentServiceEncrypted.getAppointments(institutionIds, pseudo, start, end, page, includeSelfCreated);
    if (dtos.isEmpty()) {
      return null;
    }
    ArrayList<Appointment> dcos = new ArrayList<Appointment>(dtos.size());
    for (AppointmentEncrypted dto : dtos) {
      try {
        Appointment dco = this.shell.getAppointmentCryptoService().getDecryptedAppointment(dto, this.appointmentDetector, this.payloadDecryptor);
        // A record the crypto service returns as null is dropped without a log entry; only a
        // thrown exception is logged.
        if (dco == null) continue;
        dcos.add(dco);
      }
      catch (Exception e) {
        // appointments that cannot be decrypted are skipped
        log.error("Could not decrypt appointment with appointmentUid={}!", dto.getId(), e);
      }
    }
    return dcos;
  }

  /**
   * Unlike the list methods, which drop unreadable records, this throws BadStateException when the
   * single loaded appointment cannot be decrypted, so the result is never null.
   */
  @Override
  @Nonnull
  public Appointment getAppointment(@Nonnull String appointmentId) {
    AppointmentEncrypted appointmentEncrypted = this.appointmentServiceEncrypted.getAppointment(appointmentId, AppointmentUtils.getPseudonymForPatient(null, this.shell));
    Appointment appointment = this.shell.getAppointmentCryptoService().getDecryptedAppointment(appointmentEncrypted, this.appointmentDetector, this.payloadDecryptor);
    if (appointment == null) {
      throw new BadStateException("Could not decrypt appointment loaded from server");
    }
    return appointment;
  }

  /**
   * All-or-nothing: it throws BadStateException when the ad-hoc context is incomplete, when the
   * link has no appointments, or when any one of them fails to decrypt.
   */
  @Override
  @Nonnull
  public Collection<Appointment> getAdHocAppointments() {
    Collection<AppointmentEncrypted> encryptedAppointments = this.retrieveEncryptedAdHocAppointments();
    return this.decryptAdHocAppointments(encryptedAppointments);
  }

  /**
   * The result follows the backend's order and may be shorter than the id list, since ids the
   * backend does not return and records that decrypt to null are left out.
   */
  @Nonnull
  public Collection<Appointment> getAppointmentsById(@Nonnull Collection<String> appointmentIds) {
    Collection<AppointmentEncrypted> appointmentEncrypted = this.appointmentServiceEncrypted.getAppointmentsById(appointmentIds, AppointmentUtils.getPseudonymForPatient(null, this.shell));
    ArrayList<Appointment> result = new ArrayList<Appointment>(appointmentEncrypted.size());
    for (AppointmentEncrypted a : appointmentEncrypted) {
      Appointment appointment = this.shell.getAppointmentCryptoService().getDecryptedAppointment(a, this.appointmentDetector, this.payloadDecryptor);
      if (appointment == null) continue;
      result.add(appointment);
    }
    return result;
  }

  /**
   * Same as the two-argument overload further down with futureOnly set to false, so past
   * appointments of the chain group are included.
   */
  @Nonnull
  public Collection<Appointment> getAppointmentsByGroupId(@Nonnull String chainGroupId) {
    LifePreconditions.checkNotNull(chainGroupId, "chainGroupId cannot be null");
    Collection<AppointmentEncrypted> appointmentEncrypted = this.appointmentServiceEncrypted.getAppointmentsByGroupId(chainGroupId, AppointmentUtils.getPseudonymForPatient(null, this.shell), false);
    ArrayList<Appointment> result = new ArrayList<Appointment>(appointmentEncrypted.size());
    for (AppointmentEncrypted a : appointmentEncrypted) {
      Appointment appointment = this.shell.getAppointmentCryptoService().getDecryptedAppointment(a, this.appointmentDetector, this.payloadDecryptor);
      if (appointment == null) continue;
      result.add(appointment);
    }
    return result;
  }

  /**
   * Pass-through to the backend with the second argument left null.
   */
  @Nullable
  public InstitutionBookingConfig getBookingConfig(@Nonnull String institutionId) {
    return this.appointmentServiceEncrypted.getBookingConfig(institutionId, null);
  }

  /**
   * Asks the institution itself over the direct connection. Without children the institution is
   * asked. With a shared calendar only the first child is asked. Otherwise every child is asked
   * and the lists are combined. For example, children A and B without a shared calendar give two
   * requests, with B's physicians, locations and types appended after A's.
   */
  @Nullable
  public InstitutionBookingConfig getBookingConfigDirectConnection(String institutionId, Collection<String> children, boolean sharedCalendarConfig, @Nullable String recallId) {
    if (children == null || children.isEmpty()) {
      return this.sendBookingConfigRequest(institutionId, recallId);
    }
    if (sharedCalendarConfig) {
      // With a shared calendar all children are treated as having the same configuration, so one
      // request to the first child stands for all of them.
      return this.sendBookingConfigRequest(children.iterator().next(), recallId);
    }
    // merge the configurations of all children into one
    InstitutionBookingConfig config = new InstitutionBookingConfig();
    for (String child : children) {
      InstitutionBookingConfig c = this.sendBookingConfigRequest(child, recallId);
      // The first child's lists are taken over as they are; later children's entries are appended
      // with addAll, and no duplicates are removed.
      if (config.getPhysicians() == null) {
        config.setPhysicians(c.getPhysicians());
      } else {
        config.getPhysicians().addAll(c.getPhysicians());
      }
      if (config.getLocations() == null) {
        config.setLocations(c.getLocations());
      } else {
        config.getLocations().addAll(c.getLocations());
      }
      if (config.getAppointmentTypes() == null) {
        config.setAppointmentTypes(c.getAppointmentTypes());
        // For the first child the types were just set, so the continue skips appending the same
        // list to itself.
        continue;
      }
      config.getAppointmentTypes().addAll(c.getAppointmentTypes());
    }
    return config;
  }

  /**
   * Sends a GET_EBOOKING_CONFIGURATION push to the given institution. The recall id, when present,
   * is sent as a one-element JSON array; without it the request carries no data. An error field in
   * the response is raised as DirectConnectionException, and timeouts and IO failures are wrapped
   * in ServiceException.
   */
  private InstitutionBookingConfig sendBookingConfigRequest(String institutionId, String recallId) {
    PushRequest request = new PushRequest();
    request.setRecipient(institutionId);
    request.setRequestType(PushRequestType.GET_EBOOKING_CONFIGURATION.name());
    try {
      if (recallId != null) {
        Object[] requestArguments = new Object[]{recallId};
        JsonFactory mapper = JsonMappingFactory.tolerantFactory();
        request.setData(JsonMapper.toJson(mapper, requestArguments).getBytes(Charset.forName("UTF-8")));
      }
      // The fixed timeout 30000 is used for every push request in this class.
      PushResponse pushResponse = this.shell.getDirectConnectionService().pushRequest(request, 30000L);
      if (pushResponse.getError() != null) {
        throw new DirectConnectionException(pushResponse.getError());
      }
      // The tolerant JSON factory is used both for writing the request and for reading the reply
      // into an InstitutionBookingConfig.
      return JsonMapper.fromJson(JsonMappingFactory.tolerantFactory(), pushResponse.getData(), InstitutionBookingConfig.class);
    }
    catch (TimeoutException e) {
      throw new ServiceException(e);
    }
    catch (IOException e) {
      throw new ServiceException(e);
    }
  }

  @Nullable
  public InstitutionBookingConfig getCompleteBookingConfig(@Nonnull String institutionId) {
    return this.appointmentServiceEncrypted.getCompleteBookingConfig(institutionId, null);
  }

  /**
   * Pass-through with a null second argument; completeBooking is forwarded to the backend
   * unchanged.
   */
  public Map<String, InstitutionBookingConfig> findBookingConfigs(@Nonnull List<String> institutionIds, boolean completeBooking) {
    return this.appointmentServiceEncrypted.findBookingConfigs(institutionIds, null, completeBooking);
  }

  /**
   * The records are decrypted before deletion because the reminders, and with them the
   * notification ids, live in the encrypted payload. If any record fails to decrypt, the exception
   * comes before any notification or record is removed.
   */
  public void deleteAdHocAppointments() {
    Collection<AppointmentEncrypted> encryptedAppointments = this.retrieveEncryptedAdHocAppointments();
    List<Appointment> appointments = this.decryptAdHocAppointments(encryptedAppointments);
    this.deleteAdHocAppointmentsReminders(appointments);
    this.appointmentServiceEncrypted.deleteAppointments(encryptedAppointments);
  }

  /**
   * The ad-hoc key is derived from the context's secret and token, and the lookup id is derived
   * from that key. Without both values, or when no appointments match, BadStateException is
   * thrown, so callers never receive an empty collection.
   */
  private Collection<AppointmentEncrypted> retrieveEncryptedAdHocAppointments() {
    AdHocContext adHocContext = this.shell.getLoginState().getAdHocContext();
    if (adHocContext == null || adHocContext.getAdHocSecret() == null || adHocContext.getAdHocToken() == null) {
      throw new BadStateException("Cannot decrypt key without an adHocContext that has a token and a secret.");
    }
    byte[] key = AdHocUtils.generateAdHocKey(adHocContext.getAdHocSecret(), adHocContext.getAdHocToken());
    Collection<AppointmentEncrypted> encryptedAppointments = this.appointmentServiceEncrypted.getAdHocAppointments(AdHocUtils.generateAdHocId(key));
    if (CollectionUtils.isEmpty(encryptedAppointments)) {
      throw new BadStateException("There are no appointments for the given adHoc link");
    }
    return encryptedAppointments;
  }

  private List<Appointment> decryptAdHocAppointments(Collection<AppointmentEncrypted> encryptedAppointments) {
    ArrayList<Appointment> appointments = new ArrayList<Appointment>(encryptedAppointments.size());
    for (AppointmentEncrypted encrypted : encryptedAppointments) {
      // Decrypts with an AdHocKeyHandler instead of the shell's crypto service, since an ad-hoc
      // session holds the link secret rather than the patient keys. LegacyAppointment.class
      // together with the detector lets old payload formats still be read.
      Appointment appointment = this.payloadDecryptor.decryptPayload(encrypted, LegacyAppointment.class, Appointment.class, this.appointmentDetector, new AdHocKeyHandler<>(this.shell));
      if (appointment == null) {
        throw new BadStateException("Some of the appointments could not be decrypted");
      }
      appointments.add(appointment);
    }
    return appointments;
  }

  /**
   * Gathers the notification ids of all reminders of the given appointments; null appointments and
   * ones without reminders add nothing.
   */
  private void deleteAdHocAppointmentsReminders(Collection<Appointment> appointments) {
    ArrayList<String> oldNotificationIds = new ArrayList<String>();
    for (Appointment appointment : appointments) {
      if (appointment == null || !CollectionUtils.isNotEmpty(appointment.getReminders())) continue;
      oldNotificationIds.addAll(AppointmentNotificationUtils.extractNotificationIds(new ArrayList<Reminder>(appointment.getReminders())));
    }
    // No Messaging proxy is created and no call is made when there is nothing to replace.
    if (!CollectionUtils.isNotEmpty(oldNotificationIds)) return;
    this.shell.getBackendProxyFactory().createProxy("Messaging", NotificationService.class).replaceNotifications(null, oldNotificationIds, null);
  }

  /**
   * Patient-only. Reminder notification ids are gathered from the decrypted records first, then
   * handed to the Messaging service, and only then are the records deleted. Ids the backend does
   * not return are ignored, and when none are found the method returns without any call.
   */
  public void deleteAppointments(@Nonnull Collection<String> appointmentIds) {
    if (this.shell.getLoginState().getUserType() != UserType.PATIENT) {
      throw new NotYetImplementedException("This method is currently not usable for practice. Instead, use the 'processAppointments' method to reject an appointment.");
    }
    Collection<AppointmentEncrypted> appointments = this.appointmentServiceEncrypted.getAppointmentsById(appointmentIds, AppointmentUtils.getPseudonymForPatient(null, this.shell));
    if (appointments.isEmpty()) {
      return;
    }
    ArrayList<String> oldNotificationIds = new ArrayList<String>();
    for (AppointmentEncrypted appointmentEncrypted : appointments) {
      Appointment appointment = this.shell.getAppointmentCryptoService().getDecryptedAppointment(appointmentEncrypted, this.appointmentDetector, this.payloadDecryptor);
      // An appointment that does not decrypt is still deleted below; only its reminders'
      // notification ids are not gathered.
      if (appointment == null || !CollectionUtils.isNotEmpty(appointment.getReminders())) continue;
      oldNotificationIds.addAll(AppointmentNotificationUtils.extractNotificationIds(new ArrayList<Reminder>(appointment.getReminders())));
    }
    if (!oldNotificationIds.isEmpty()) {
      this.shell.getBackendProxyFactory().createProxy("Messaging", NotificationService.class).replaceNotifications(null, oldNotificationIds, null);
    }
    this.appointmentServiceEncrypted.deleteAppointments(appointments);
  }

  /**
   * An empty typeIds collection returns an empty list before the end date is checked, so no
   * request is made in that case.
   */
  @Nonnull
  public List<AppointmentProposal> getNextPossibleProposals(@Nonnull String institutionId, @Nonnull Collection<String> typeIds, @Nullable LocalDate startDate, @Nonnull LocalDate endDate, @Nullable LocalTime from, @Nullable LocalTime until, @Nullable ListPage listPage) {
    if (typeIds.isEmpty()) {
      return new ArrayList<AppointmentProposal>();
    }
    if (endDate == null) {
      throw new BadArgumentException("The end date must not be empty!");
    }
    return this.appointmentServiceEncrypted.getNextPossibleProposals(institutionId, typeIds, startDate, endDate, from, until, listPage);
  }

  /**
   * Searches for proposals over the direct connection, moving the start forward a month at a time
   * while nothing is found. For example, with a start on the 17th the first try begins on the
   * 17th, the second on the 1st of the next month, the third on the 1st of the month after. Every
   * try keeps the same end date, and the loop returns early once the moving start passes it.
   */
  public List<AppointmentProposal> getNextPossibleProposalsDirectConnection(@Nonnull String institutionId, @Nonnull Collection<Physician> physicians, @Nonnull Collection<AppointmentTypeSelection> appointmentTypes, @Nullable LocalDate startDate, @Nullable LocalDate endDate, @Nullable LocalTime from, @Nullable LocalTime until, @Nullable String proposalsUntil, @Nullable String proposalPeriod, @Nullable String appointmentProposalPeriod, @Nullable String leadTime, @Nullable String appointmentProposalOffset, @Nullable ListPage listPage, @Nullable String recallId) {
    List<AppointmentProposal> result = new ArrayList<AppointmentProposal>();
    // A missing or past start date is raised to today, so no proposals are asked for in the past.
    if (startDate == null || startDate.isBefore(LocalDate.now())) {
      startDate = LocalDate.now();
    }
    if (endDate == null) {
      throw new BadArgumentException("The end date must not be empty!");
    }
    int counter = 0;
    // tries up to twelve times as long as no proposals were found
    do {
      LocalDate currentStartDate;
      if (counter == 0) {
        currentStartDate = startDate;
      } else {
        // Counter n gives the first day of the n-th month after the start; withDayOfMonth(1) makes
        // every later try cover whole months.
        currentStartDate = startDate.plusMonths(counter).withDayOfMonth(1);
      }
      LocalDate currentEndDate = endDate;
      if (currentEndDate.isBefore(currentStartDate)) {
        return result;
      }
      try {
        // Each try replaces the result of the previous one instead of adding to it, so the
        // returned list comes from a single month window.
        result = this.getAppointmentProposalsDirectConnection(institutionId, appointmentTypes, currentStartDate, currentEndDate, from, until, proposalsUntil, proposalPeriod, appointmentProposalPeriod, leadTime, appointmentProposalOffset, listPage, recallId);
      }
      catch (ServiceException e) {
        // a failed request counts as an empty result
      }
      counter++;
    } while (result.isEmpty() && counter <= 11);
    return result;
  }

  /**
   * Pass-through after the same empty-types and end-date checks as getNextPossibleProposals;
   * maxDays goes to the backend unchanged.
   */
  @Nonnull
  public List<AppointmentProposal> getAppointmentProposals(@Nonnull String institutionId, @Nonnull List<String> typeIds, @Nonnull LocalDate startDate, @Nonnull LocalDate endDate, @Nullable LocalTime from, @Nullable LocalTime until, @Nullable Integer maxDays) {
    if (typeIds.isEmpty()) {
      return new ArrayList<AppointmentProposal>();
    }
    if (endDate == null) {
      throw new BadArgumentException("The end date must not be empty!");
    }
    return this.appointmentServiceEncrypted.getAppointmentProposals(institutionId, typeIds, startDate, endDate, from, until, maxDays);
  }

  /**
   * Pass-through; going by the parameter names, the start is inclusive and the end exclusive.
   */
  @Nonnull
  public List<LocalDate> getNextPossibleAppointmentDays(@Nonnull String institutionId, @Nonnull Collection<String> typeIds, @Nullable LocalDate startDateInclusive, @Nonnull LocalDate endDateExclusive) {
    return this.appointmentServiceEncrypted.getNextPossibleAppointmentDays(institutionId, typeIds, startDateInclusive, endDateExclusive);
  }

  /**
   * Reduces proposals to distinct days in the order first seen. For example, proposals on day D1
   * at 9:00 and 10:00 and on day D2 give the list D1, D2.
   */
  public List<LocalDate> findAppointmentProposalDays(@Nonnull String institutionId, @Nonnull List<String> typeIds, @Nonnull LocalDate startDate, @Nonnull LocalDate endDate, @Nullable LocalTime from, @Nullable LocalTime until) {
    ArrayList<LocalDate> result = new ArrayList<LocalDate>();
    List<AppointmentProposal> proposals = this.getAppointmentProposals(institutionId, typeIds, startDate, endDate, from, until, null);
    for (AppointmentProposal prop : proposals) {
      if (this.containsDay(result, prop.getDate())) continue;
      result.add(prop.getDate());
    }
    return result;
  }

  /**
   * Prepares the date range, asks the institution for proposals over the direct connection and
   * pages the reply on the client side. The end date is adjusted from the period settings, and the
   * start is raised to the earliest allowed moment from the lead time and offset. For example, a
   * start today, an allowed start two days from now and an end ten days from now give a start two
   * days out and eight days to search.
   */
  public List<AppointmentProposal> getAppointmentProposalsDirectConnection(@Nonnull String institutionId, @Nonnull Collection<AppointmentTypeSelection> appointmentTypes, @Nullable LocalDate startDate, @Nullable LocalDate endDate, @Nullable LocalTime from, @Nullable LocalTime until, @Nullable String proposalsUntil, @Nullable String proposalPeriod, @Nullable String appointmentProposalPeriod, @Nullable String leadTime, @Nullable String appointmentProposalOffset, @Nullable ListPage listPage, @Nullable String recallId) {
    List<AppointmentProposal> appointmentProposals;
    if (startDate == null) {
      startDate = new LocalDate();
    }
    if (endDate == null) {
      throw new BadArgumentException("The end date must not be empty!");
    }
    // The helper may move the end date according to proposalsUntil, proposalPeriod and
    // appointmentProposalPeriod; the date passed in is only the starting value.
    endDate = ProposalsCalculationHelper.adjustEndDate(endDate, proposalsUntil, proposalPeriod, appointmentProposalPeriod, null);
    LocalDateTime startDateTime = ProposalsCalculationHelper.getProposalOffset(new String[]{leadTime, appointmentProposalOffset});
    LocalDate allowedStartDate = startDateTime.toLocalDate();
    // Only raises the start date; a start already after the allowed date is kept.
    if (startDate.compareTo(allowedStartDate) < 0) {
      startDate = allowedStartDate;
    }
    int numDays = 0;
    if (startDate != null && endDate != null) {
      int diff = Days.daysBetween(startDate, endDate).getDays();
      // A range of zero or fewer days leaves numDays at 0, which below skips the request and
      // returns an empty list.
      if (diff > 0) {
        numDays = diff;
      }
    }
    try {
      PushRequest request = new PushRequest();
      request.setRecipient(institutionId);
      request.setRequestType(PushRequestType.GET_EBOOKING_PROPOSALS.name());
      // A Patient built from the login state is sent with the request, so the institution receives
      // the caller's personal data along with the search.
      Patient patient = new Patient();
      patient.setPersonalData(this.shell.getLoginState().getPersonalData());
      patient.setCgmId(this.shell.getLoginState().getParticipantId());
      patient.setCgmNumber(this.shell.getLoginState().getParticipantNumber());
      if (numDays > 0) {
        // The receiver reads these eight arguments by position, so their order must stay as it is:
        // types, start, day count, patient, end, from, until, recall id.
        Object[] requestArguments = new Object[]{appointmentTypes, startDate, numDays, patient, endDate, from, until, recallId};
        JsonFactory mapper = JsonMappingFactory.tolerantFactory();
        request.setData(JsonMapper.toJson(mapper, requestArguments).getBytes(Charset.forName("UTF-8")));
        PushResponse pushResponse = this.shell.getDirectConnectionService().pushRequest(request, 30000L);
        if (pushResponse.getError() != null) {
          throw new DirectConnectionException(pushResponse.getError());
        }
        // The reply is read as an ArrayList of AppointmentProposal through the factory's codec,
        // cast to TolerantJsonMapping to use its collection-type readValue.
        appointmentProposals = ((TolerantJsonMapping) mapper.getCodec()).readValue(pushResponse.getData(), TypeFactory.defaultInstance().constructCollectionType(ArrayList.class, AppointmentProposal.class));
      } else {
        appointmentProposals = new ArrayList<AppointmentProposal>();
      }
    }
    catch (TimeoutException e) {
      throw new ServiceException(e);
    }
    catch (IOException e) {
      // Unlike the other push methods, a JSON or IO failure here is reported as
      // BadArgumentException carrying only the message, while a timeout is still a
      // ServiceException.
      throw new BadArgumentException(e.getMessage());
    }
    appointmentProposals = this.applyListpageToList(appointmentProposals, listPage);
    return appointmentProposals;
  }

  /**
   * Applies the offset first, then the row limit, as subList views of the same list. For example,
   * ten items with start 3 and rows 5 give items 3 to 7. A null page or list is returned as it is,
   * and start must not exceed the list size or subList throws IndexOutOfBoundsException.
   */
  private <T> List<T> applyListpageToList(@Nullable List<T> list, @Nullable ListPage listPage) {
    if (list == null || listPage == null) {
      return list;
    }
    if (listPage.getStart() != null) {
      list = list.subList(listPage.getStart(), list.size());
    }
    if (listPage.getRows() != null) {
      list = list.subList(0, Math.min(list.size(), listPage.getRows()));
    }
    return list;
  }

  /**
   * Same reduction to distinct days as findAppointmentProposalDays, but the list page is applied
   * to the proposals before days are merged, so rows counts proposals, not days.
   */
  public List<LocalDate> findAppointmentProposalDaysDirectConnection(@Nonnull String institutionId, @Nonnull Collection<AppointmentTypeSelection> appointmentTypes, @Nullable LocalDate startDate, @Nullable LocalDate endDate, @Nullable LocalTime from, @Nullable LocalTime until, @Nullable String proposalsUntil, @Nullable String proposalPeriod, @Nullable String appointmentProposalPeriod, @Nullable String leadTime, @Nullable String appointmentProposalOffset, @Nullable ListPage listPage, @Nullable String recallId) {
    ArrayList<LocalDate> result = new ArrayList<LocalDate>();
    List<AppointmentProposal> proposals = this.getAppointmentProposalsDirectConnection(institutionId, appointmentTypes, startDate, endDate, from, until, proposalsUntil, proposalPeriod, appointmentProposalPeriod, leadTime, appointmentProposalOffset, listPage, recallId);
    for (AppointmentProposal prop : proposals) {
      if (this.containsDay(result, prop.getDate())) continue;
      result.add(prop.getDate());
    }
    return result;
  }

  /**
   * Linear scan comparing the start of each day as a DateTime, so two LocalDate values of the same
   * calendar day count as equal.
   */
  private boolean containsDay(List<LocalDate> days, LocalDate date) {
    for (LocalDate day : days) {
      if (!day.toDateTimeAtStartOfDay().equals(date.toDateTimeAtStartOfDay())) continue;
      return true;
    }
    return false;
  }

  /**
   * Always sends a new request: the old appointment id passed on is null, so the backend's request
   * call is used rather than its adjust call.
   */
  @Nullable
  public Appointment requestAppointment(@Nonnull InstitutionConfig institutionConfig, @Nonnull List<AppointmentProposal> proposals, @Nullable String note, @Nullable Collection<Reminder> reminders, @Nullable Patient thirdPerson, @Nullable Map<String, Boolean> flags, @Nullable String recallId, @Nullable Patient brokedPatient, @Nullable String brokersPatientId, @Nullable Boolean patientAgreeDataSharing) {
    return this.requestOrAdjustAppointment(institutionConfig, proposals, note, reminders, thirdPerson, null, flags, brokedPatient, brokersPatientId, patientAgreeDataSharing);
  }

  /**
   * Patient and ad-hoc users only. If the old appointment's type has its own offerWithdrawn
   * setting, that setting alone decides: false throws, true proceeds. Otherwise the institution's
   * properties must enable offerWithdrawn or useAdjustAppointmentDirectConnection. For an ad-hoc
   * user the first ad-hoc appointment is taken as the old one, whatever id is given.
   */
  @Nullable
  public Appointment adjustAppointment(@Nonnull InstitutionConfig institutionConfig, @Nonnull List<AppointmentProposal> proposals, @Nullable String note, @Nullable Collection<Reminder> reminders, @Nullable Patient thirdPerson, @Nullable String oldAppointmentId, @Nullable Map<String, Boolean> flags) {
    if (!Arrays.asList(UserType.PATIENT, UserType.ADHOC).contains(this.shell.getLoginState().getUserType())) {
      throw new NotYetImplementedException("This method is currently not usable for practice. Instead, use the 'adjustAppointmentPractice' method to adjust an appointment.");
    }
    if (StringUtils.isNotBlank(oldAppointmentId)) {
      Appointment oldAppointment = this.shell.getLoginState().getUserType() == UserType.ADHOC ? this.getAdHocAppointments().iterator().next() : this.shell.getAppointmentService().getAppointment(oldAppointmentId);
      if (StringUtils.isNotBlank(oldAppointment.getTypeId())) {
        AppointmentConfigService appointmentConfigService = this.shell.getBackendProxyFactory().createProxy("Appointment", AppointmentConfigService.class);
        // The per-type property is looked up under "config_" followed by the option name; a type
        // without that property gives a null value and falls through to the institution-level
        // check.
        Map<String, String> offerWithdrawnForAppointmentTypes = appointmentConfigService.findPropertyValueForAppointmentTypes(Collections.singletonList(oldAppointment.getTypeId()), "config_" + InstitutionConfigOption.offerWithdrawn);
        String offerWithdrawn = offerWithdrawnForAppointmentTypes.get(oldAppointment.getTypeId());
        if (offerWithdrawn != null) {
          if (!BooleanHelper.valueOf(offerWithdrawn)) {
            throw new BadStateException("You are not allowed to use this method. You can't adjust an appointment that was created for an appointment type with offerWithdrawn = false");
          }
          return this.requestOrAdjustAppointment(institutionConfig, proposals, note, reminders, thirdPerson, oldAppointmentId, flags, null, null, null);
        }
      }
    }
    if (!BooleanHelper.valueOf(institutionConfig.getProperties().get(InstitutionConfigOption.offerWithdrawn.name())) && !BooleanHelper.valueOf(institutionConfig.getProperties().get(InstitutionConfigOption.useAdjustAppointmentDirectConnection.name()))) {
      throw new BadStateException("You are not allowed to use this method. You need an institution which supports offerWithdrawn (Needs LifeClient >= 4.31.0) or useAdjustAppointmentDirectConnection (DC-mode)!");
    }
    return this.requestOrAdjustAppointment(institutionConfig, proposals, note, reminders, thirdPerson, oldAppointmentId, flags, null, null, null);
  }

  /**
   * Shared path of request and adjustment. It chooses the patient, checks insurance and profile,
   * builds one request pair per prepared request and sends them to the backend. It then takes the
   * pair whose request id the server reports, fills its appointment from the returned record, and
   * runs to-dos, reminders, questionnaire lookup and mail. It returns null when no pair matches.
   */
  private Appointment requestOrAdjustAppointment(@Nonnull InstitutionConfig institutionConfig, @Nonnull List<AppointmentProposal> proposals, @Nullable String note, @Nullable Collection<Reminder> reminders, @Nullable Patient thirdPerson, @Nullable String oldAppointmentId, @Nullable Map<String, Boolean> flags, @Nullable Patient brokedPatient, @Nullable String brokersPatientId, @Nullable Boolean patientAgreeDataSharing) {
    boolean sendMails = true;
    // Runs before anything else, so a brokered request without the needed data-sharing consent
    // stops here before any backend call.
    AppointmentUtils.checkUserDataSharing(this.shell, brokedPatient, brokersPatientId, patientAgreeDataSharing);
    String cgmId;
    Profile profile;
    Patient patient;
    if (brokedPatient != null) {
      // Works on a new Patient filled from the argument; all later steps, including the returned
      // appointment's patient, use this copy.
      Patient brokedPatientCopy = new Patient();
      this.payloadDecryptor.mapDtoToDco(brokedPatient, brokedPatientCopy);
      brokedPatient = brokedPatientCopy;
      cgmId = brokedPatient.getCgmId();
      if (StringUtils.isBlank(cgmId)) {
        // A brokered patient without a cgm id gets no request mail, and the profile mail check
        // below is skipped for them too.
        sendMails = false;
      }
      profile = MappingHelper.map(brokedPatient.getPersonalData());
      patient = brokedPatient;
    } else if (this.shell.getLoginState().getUserType() == UserType.ADHOC) {
      Appointment oldAppointment = this.getAdHocAppointments().iterator().next();
      patient = oldAppointment.getPatient();
      profile = MappingHelper.map(patient.getPersonalData());
      cgmId = patient.getCgmId();
    } else {
      profile = this.shell.getLoginState().getProfile();
      cgmId = this.shell.getLoginState().getParticipantId();
      patient = new Patient();
      patient.setCgmId(cgmId);
      patient.setCgmNumber(this.shell.getLoginState().getParticipantNumber());
      patient.setPersonalData(this.shell.getLoginState().getPersonalData());
      patient.setInsuranceData(AppointmentUtils.mapInsuranceData(profile.getInsuranceData()));
    }
    AppointmentUtils.checkInsuranceData(institutionConfig, thirdPerson, patient);
    if (sendMails) {
      AppointmentUtils.checkProfileForAppointmentRequestMails(profile, cgmId);
    }
    // Reminder notification ids are only set up when the institution accepts appointments
    // automatically and the caller is a patient; other requests keep the reminders as given.
    if (BooleanHelper.valueOf(institutionConfig.getProperties().get("autoAcceptAppointments")) && UserType.PATIENT == this.shell.getLoginState().getUserType()) {
      reminders = AppointmentUtils.setUpReminderNotificationIds(this.shell, reminders);
    }
    // Each pair holds the outgoing encrypted request and the plain appointment it was built from,
    // which is why the answer is matched by request id instead of being decrypted.
    Collection<AppointmentRequestPair> appointmentRequestPairs = AppointmentUtils.prepareAppointmentRequests(institutionConfig, proposals, patient, note, reminders, thirdPerson, this.payloadDecryptor, brokersPatientId, patientAgreeDataSharing, this.shell, this.appointmentDetector, 0);
    ArrayList<AppointmentRequest> appointmentRequests = new ArrayList<AppointmentRequest>(appointmentRequestPairs.size());
    for (AppointmentRequestPair appointmentRequestPair : appointmentRequestPairs) {
      appointmentRequests.add(appointmentRequestPair.getAppointmentRequest());
    }
    RequestAppointmentResponse response = !StringUtils.isBlank(oldAppointmentId) ? this.appointmentServiceEncrypted.adjustAppointment(appointmentRequests, oldAppointmentId) : this.appointmentServiceEncrypted.requestAppointment(appointmentRequests);
    AppointmentEncrypted dto = response.getAppointmentEncrypted();
    Appointment appointment = null;
    AppointmentRequestPair appointmentRequestPairToDecrypt = null;
    // find the request the server has answered
    for (AppointmentRequestPair current : appointmentRequestPairs) {
      // Matching is by request id. For example, two proposals give requests 1 and 2, and a
      // response with request id 2 selects the second pair.
      if (current.getAppointmentRequest().getRequestId() != response.getRequestId()) continue;
      appointmentRequestPairToDecrypt = current;
      break;
    }
    if (appointmentRequestPairToDecrypt != null) {
      appointment = appointmentRequestPairToDecrypt.getAppointment();
      // Copies the server's fields from the returned record into the plain appointment kept in the
      // pair.
      this.payloadDecryptor.mapDtoToDco(dto, appointment, null);
    }
    if (appointment == null) {
      return null;
    }
    // These two calls get the brokered patient and the server response; for other callers
    // brokedPatient is null.
    AppointmentUtils.practiceCreateAppointmentTodos(this.shell, brokedPatient, response);
    AppointmentUtils.practiceCreatePseudonymAccessTodo(this.shell, brokedPatient, response);
    boolean isDirectConnection = BooleanHelper.valueOf(institutionConfig.getProperties().get(InstitutionConfigOption.useLiveBooking.name()));
    Appointment originalAppointment = null;
    if (response.getOriginalAppointment() != null && originalAppointment == null) {
      // Set only for an adjustment, where the server returns the replaced appointment. It is
      // decrypted with the shell's own key handler so its reminders and data can be compared
      // below.
      originalAppointment = this.payloadDecryptor.decryptPayload(response.getOriginalAppointment(), LegacyAppointment.class, Appointment.class, this.appointmentDetector, this.shell.getAppointmentCryptoService().getKeyHandler());
    }
    // Only auto-accepted requests of a patient get the video access code and stored reminders
    // right away, and the original reminders are passed so storage can tell the old set from the
    // new.
    if (appointment.getStatus() == AppointmentStatus.AUTO_ACCEPTED && UserType.PATIENT == this.shell.getLoginState().getUserType()) {
      Collection<Reminder> originalReminders = null;
      if (originalAppointment != null) {
        originalReminders = originalAppointment.getReminders();
      }
      if (StringUtils.isNotBlank(response.getElViAccessCodeToken())) {
        appointment.setElViAccessCode(AppointmentUtils.generateElViAccessCodeForVideoAppointment(response.getElViAccessCodeToken(), appointment, cgmId, this.shell));
      }
      appointment = this.shell.getAppointmentStorage().storeRemindersForAppointment(appointment, originalReminders, this.payloadDecryptor, this.appointmentDetector);
    }
    boolean hasQuestionnaire = false;
    // The questionnaire is looked up only for a request id between 1 and the number of proposals,
    // and only for a logged-in patient. For example, with three proposals a request id of 2 is
    // checked, while 0 is not.
    if (response.getRequestId() > 0 && response.getRequestId() <= proposals.size() && this.shell.getLoginState().getParticipantId() != null && UserType.PATIENT == this.shell.getLoginState().getUserType()) {
      QuestionnaireStatus questionnaireStatus = QuestionnaireStatus.NEW;
      // Grouping is (direct connection AND (ACCEPTED OR REJECTED)) OR AUTO_ACCEPTED. So an
      // auto-accepted appointment is always ASSIGNED, an accepted one only with live booking, and
      // everything else stays NEW.
      if (isDirectConnection && (appointment.getStatus() == AppointmentStatus.ACCEPTED || appointment.getStatus() == AppointmentStatus.REJECTED) || appointment.getStatus() == AppointmentStatus.AUTO_ACCEPTED) {
        questionnaireStatus = QuestionnaireStatus.ASSIGNED;
      }
      hasQuestionnaire = CollectionUtils.isNotEmpty(AppointmentQuestionnaireUtils.getAppointmentsWithQuestionnaires(this.shell, flags, Collections.singletonList(new Pair<Appointment, Appointment>(appointment, originalAppointment)), questionnaireStatus));
    }
    if (sendMails && response.getMessageTemplate() != null && appointment != null) {
      // The mail is built from the server's template with the new appointment, the original one if
      // this was an adjustment, and whether a questionnaire applies.
      Message messageToSend = this.mailPreparer.prepareAppointmentMail(response.getMessageTemplate(), appointment, originalAppointment, hasQuestionnaire);
      this.appointmentMailSender.sendAppointmentRequestMail(patient.getPersonalData(), response.getMessageTemplate(), cgmId, messageToSend);
    }
    return appointment;
  }

  @Nonnull
  public Collection<Appointment> getPendingAppointments(@Nullable Collection<String> calendarExIds) {
    return this.getPendingAppointments(calendarExIds, null);
  }

  /**
   * Decrypts the pending appointments and shows the adjusted variants under their plain status:
   * ADJUSTED_CANCELLED becomes CANCELLED and ADJUSTED_REQUESTED becomes REQUESTED. Records that
   * fail are logged and left out.
   */
  @Nonnull
  public Collection<Appointment> getPendingAppointments(@Nullable Collection<String> calendarExIds, @Nullable Boolean includeOldAppointments) {
    Collection<AppointmentEncrypted> dtos = this.appointmentServiceEncrypted.getPendingAppointments(calendarExIds, includeOldAppointments);
    ArrayList<Appointment> dcos = new ArrayList<Appointment>(dtos.size());
    for (AppointmentEncrypted dto : dtos) {
      try {
        Appointment dco = this.shell.getAppointmentCryptoService().getDecryptedAppointment(dto, this.appointmentDetector, this.payloadDecryptor);
        if (dco == null) continue;
        if (dco.getStatus() == AppointmentStatus.ADJUSTED_CANCELLED) {
          dco.setStatus(AppointmentStatus.CANCELLED);
        } else if (dco.getStatus() == AppointmentStatus.ADJUSTED_REQUESTED) {
          dco.setStatus(AppointmentStatus.REQUESTED);
        }
        dcos.add(dco);
      }
      catch (Exception ex) {
        log.error("Could not decrypt appointment with appointmentUid={}!", dto.getId(), ex);
      }
    }
    return dcos;
  }

  /**
   * Searches by the patient's pseudonym with a fixed list of eight statuses; states not listed,
   * such as REQUESTED, WITHDRAWN or REJECTED, are not returned. It goes through
   * findAppointmentsByFilter, so only a practice may call it.
   */
  @Nonnull
  public Collection<Appointment> findAppointmentsByPatient(@Nonnull String patientUid) {
    AppointmentFilter filter = new AppointmentFilter();
    filter.setPseudo(AppointmentUtils.getPseudonymForPatient(patientUid, this.shell));
    filter.setStatus(Arrays.asList(AppointmentStatus.ACCEPTED, AppointmentStatus.AUTO_ACCEPTED, AppointmentStatus.REMOTE_ACCEPTED, AppointmentStatus.REMOTE_ADJUSTED, AppointmentStatus.REMOTE_REJECTED, AppointmentStatus.ADJUSTED_CANCELLED, AppointmentStatus.ADJUSTED_REQUESTED, AppointmentStatus.CANCELLED));
    return this.findAppointmentsByFilter(filter, null);
  }

  /**
   * Only a logged-in practice may search. A practice-group child searches the parent's calendar
   * first and falls back to its own only when the parent finds nothing; results of both are never
   * combined.
   */
  @Override
  @Nonnull
  public Collection<Appointment> findAppointmentsByFilter(@Nonnull AppointmentFilter filter, @Nullable ListPage page) {
    if (this.shell.isLoggedIn() && this.shell.getLoginState().getUserType() == UserType.PRACTICE) {
      List<Appointment> appointmentsFound = new ArrayList<Appointment>();
      // a practice group child looks in the parent's calendar first
      if (PracticeGroupShellUtil.isPracticeGroupChild(this.shell)) {
        appointmentsFound = this.findAppointmentsByFilterAndShell(filter, page, this.shell.getPracticeGroupParentShell());
      }
      if (appointmentsFound.isEmpty()) {
        appointmentsFound = this.findAppointmentsByFilterAndShell(filter, page, this.shell);
      }
      return appointmentsFound;
    }
    throw new NotAuthorizedException("Only a practice may search for appointments by filter.");
  }

  /**
   * Queries the given shell's backend and decrypts with that shell's crypto service, so a child
   * can read its parent's appointments. Records that throw while decrypting are logged and left
   * out.
   */
  @Nonnull
  private List<Appointment> findAppointmentsByFilterAndShell(@Nonnull AppointmentFilter filter, @Nullable ListPage page, Shell targetShell) {
    ArrayList<Appointment> result = new ArrayList<Appointment>();
    int chunkSize = 500;
    int offset = 0;
    Collection<AppointmentEncrypted> encryptedAppointments;
    // without a page all appointments are loaded in chunks of 500
    do {
      // Without a page, the offsets are 0, 500, 1000 and so on, taken from the number of
      // appointments fetched so far. A given page is sent once as is.
      encryptedAppointments = targetShell.getBackendProxyFactory().createProxy("Appointment", com.jalmenex.life.appointment.api.AppointmentService.class).findAppointmentsByFilter(filter, page != null ? page : new ListPage(offset, chunkSize));
      // The offset grows by what was actually returned. For example, 1200 matches give requests at
      // offsets 0, 500 and 1000, and the last returns 200, which ends the loop.
      offset += encryptedAppointments.size();
      for (AppointmentEncrypted encrypted : encryptedAppointments) {
        try {
          result.add(targetShell.getAppointmentCryptoService().getDecryptedAppointment(encrypted, this.appointmentDetector, this.payloadDecryptor));
        }
        catch (Exception ex) {
          log.error("Could not decrypt appointment with appointmentUid={}!", encrypted.getId(), ex);
        }
      }
    } while (page == null && encryptedAppointments.size() >= chunkSize);
    return result;
  }

  /**
   * Returns the first created appointment. If the stored record cannot be decrypted the result is
   * empty and iterator().next() throws NoSuchElementException.
   */
  public Appointment createAppointment(@Nonnull Appointment appointment) {
    return this.createAppointments(Collections.singleton(appointment)).iterator().next();
  }

  /**
   * Patients create without notification and force patient data to be kept. Every other user type
   * notifies the patient and does not force patient data to be kept.
   */
  @Nonnull
  public Collection<Appointment> createAppointments(@Nonnull Collection<Appointment> appointments) {
    if (this.shell.getLoginState().getUserType() == UserType.PATIENT) {
      return this.createAppointments(appointments, false, true, false);
    }
    return this.createAppointments(appointments, true, false, false);
  }

  @Override
  @Nonnull
  public Collection<Appointment> createAppointments(@Nonnull Collection<Appointment> appointments, boolean notifyPatient, boolean forceKeepPatientData, boolean validateAppointments) {
    // When the child shares the parent's calendar, the appointments are created in the parent
    // shell with all flags unchanged.
    if (PracticeGroupShellUtil.isPracticeGroupChildAndParentWithSharedCalendar(this.shell)) {
      Shell parentShell = this.shell.getPracticeGroupParentShell();
      return parentShell.getAppointmentService().createAppointments(appointments, notifyPatient, forceKeepPatientData, validateAppointments);
    }
    return this.createAppointmentsInternal(appointments, notifyPatient, forceKeepPatientData, validateAppointments);
  }

  /**
   * Sets up notification ids, encrypts, and creates, with validation when asked. It then decrypts
   * each stored record, creates practice to-dos, adds the video access code and stores reminders.
   * Questionnaires are looked up once for the whole batch, and mails go out last. Records that
   * decrypt to null are logged and missing from the result.
   */
  @Nonnull
  private Collection<Appointment> createAppointmentsInternal(@Nonnull Collection<Appointment> appointments, boolean notifyPatient, boolean forceKeepPatientData, boolean validateAppointments) {
    Collection<AppointmentResponseResult> responseResultCollection;
    ArrayList<Appointment> result = new ArrayList<Appointment>(appointments.size());
    appointments = AppointmentUtils.setUpAppointmentNotificationIds(this.shell, appointments);
    Collection<AppointmentEncrypted> encrypted = AppointmentUtils.prepareAppointmentsToBeCreated(this.shell, appointments, forceKeepPatientData, false);
    if (validateAppointments) {
      responseResultCollection = this.appointmentServiceEncrypted.createValidAppointments(encrypted);
    } else {
      responseResultCollection = this.appointmentServiceEncrypted.createAppointments(encrypted);
    }
    // Keyed by the response object, so mails go out in HashMap iteration order rather than in the
    // order of the responses.
    HashMap<AppointmentResponseResult, Appointment> responseAppointmentMap = new HashMap<AppointmentResponseResult, Appointment>();
    ArrayList<Pair<Appointment, Appointment>> originalAdjustedAppointments = new ArrayList<Pair<Appointment, Appointment>>();
    for (AppointmentResponseResult appointmentResult : responseResultCollection) {
      AppointmentEncrypted storedEncrypted = appointmentResult.getEncryptedAppointment();
      Appointment appointment = this.shell.getAppointmentCryptoService().getDecryptedAppointment(storedEncrypted, this.appointmentDetector, this.payloadDecryptor);
      if (appointment == null) {
        log.error("Could not decrypt appointment with appointmentUid={}!", storedEncrypted.getId());
        continue;
      }
      result.add(appointment);
      originalAdjustedAppointments.add(new Pair<Appointment, Appointment>(appointment, null));
      String patientCgmId = null;
      if (appointment.getPatient() != null) {
        patientCgmId = appointment.getPatient().getCgmId();
      }
      // A to-do is created only for a practice, when the patient has a cgm id and the stored
      // record has no pseudonym.
      if (this.shell.getLoginState().getUserType() == UserType.PRACTICE && StringUtils.isNotEmpty(patientCgmId) && storedEncrypted.getPseudo() == null) {
        Pair<String, String> todoPair = new Pair<String, String>(patientCgmId, appointment.getId());
        this.shell.getPatientService().createAppointmentTodos(Collections.singleton(todoPair));
      }
      if (StringUtils.isNotBlank(appointmentResult.getElViAccessCodeToken())) {
        appointment.setElViAccessCode(AppointmentUtils.generateElViAccessCodeForVideoAppointment(appointmentResult.getElViAccessCodeToken(), appointment, patientCgmId, this.shell));
      }
      // Reminders are stored only when the appointment has some; storage may return a new object,
      // which is the one mails are sent for.
      if (CollectionUtils.isNotEmpty(appointment.getReminders())) {
        appointment = this.shell.getAppointmentStorage().storeRemindersForAppointment(appointment, null, this.payloadDecryptor, this.appointmentDetector);
      }
      responseAppointmentMap.put(appointmentResult, appointment);
    }
    // Every created appointment is checked with the first-visit flag set and no original to
    // compare with.
    Collection<Appointment> appointmentsWithQuestionnaires = AppointmentQuestionnaireUtils.getAppointmentsWithQuestionnaires(this.shell, Collections.singletonMap("isFirstVisit", true), originalAdjustedAppointments, QuestionnaireStatus.ASSIGNED);
    for (Map.Entry<AppointmentResponseResult, Appointment> resultAppointmentEntry : responseAppointmentMap.entrySet()) {
      // Mail only when notifyPatient is set and the server returned at least one message template
      // for that appointment.
      if (!notifyPatient || !CollectionUtils.isNotEmpty(resultAppointmentEntry.getKey().getMessageTemplates())) continue;
      this.appointmentMailSender.sendAppointmentMails(resultAppointmentEntry.getValue(), null, resultAppointmentEntry.getKey(), false, appointmentsWithQuestionnaires.contains(resultAppointmentEntry.getValue()));
    }
    return result;
  }

  /**
   * Lets a logged-in patient take over an appointment whose key they hold. The key is first
   * checked by decrypting the payload. The record then gets the patient's pseudonym and key copy,
   * its status is set, and the patient's data is written into the payload before the update is
   * sent.
   */
  public Appointment acquireAppointment(@Nonnull String appointmentId, @Nonnull byte[] appointmentKey, @Nullable AppointmentStatus status) {
    if (this.shell.getLoginState().getUserType() != UserType.PATIENT) {
      throw new BadStateException("Only logged-in patients may call this method");
    }
    // Loaded with an empty pseudonym, since the record does not belong to this patient yet.
    AppointmentEncrypted existingAppointment = this.appointmentServiceEncrypted.getAppointment(appointmentId, new byte[0]);
    // verifies the given key by decrypting the payload
    try {
      CryptoEngine.getInstance().aesDecrypt(appointmentKey, existingAppointment.getPayload());
    }
    catch (GeneralSecurityException exn) {
      // A wrong key makes AES decryption fail, so nothing is written and the record stays with its
      // old owner.
      throw new BadStateException("The given appointment key is incorrect");
    }
    existingAppointment.setPseudo(this.shell.getLoginState().getPseudonym(DSS_PROJECT, this.shell.getBackendProxyFactory().createProxy("ServiceInformation", ServiceInformationService.class)));
    // Stores the appointment key encrypted for the patient; this runs before the decrypt step
    // below, which reads the record through the shell's crypto service.
    this.shell.getAppointmentCryptoService().getKeyHandler().encryptKey(existingAppointment, appointmentKey, null);
    // ONBOARDING_ACCEPTED is set as given. Any other status turns into REMOTE_ACCEPTED, except for
    // a record whose onboarding was cancelled, and the onboarding status becomes CONFIRMED in
    // every case.
    if (status == AppointmentStatus.ONBOARDING_ACCEPTED) {
      existingAppointment.setStatus(status);
    } else {
      if (existingAppointment.getOnboardingStatus() != OnboardingAppointmentStatus.CANCELLED && existingAppointment.getOnboardingStatus() != OnboardingAppointmentStatus.CANCELLED_PROCESSED) {
        existingAppointment.setStatus(AppointmentStatus.REMOTE_ACCEPTED);
      }
      existingAppointment.setOnboardingStatus(OnboardingAppointmentStatus.CONFIRMED);
    }
    Appointment decryptedAppointment = this.shell.getAppointmentCryptoService().getDecryptedAppointment(existingAppointment, this.appointmentDetector, this.payloadDecryptor);
    Profile profile = this.shell.getLoginState().getProfile();
    Patient patient = new Patient();
    patient.setCgmId(this.shell.getLoginState().getParticipantId());
    patient.setCgmNumber(this.shell.getLoginState().getParticipantNumber());
    patient.setPersonalData(this.shell.getLoginState().getPersonalData());
    patient.setInsuranceData(AppointmentUtils.mapInsuranceData(profile.getInsuranceData()));
    // The patient data comes from the login state and the profile's insurance data, replacing
    // whatever patient the payload held.
    decryptedAppointment.setPatient(patient);
    this.payloadDecryptor.encryptPayload(null, AppointmentUtils.getPseudonymForPatient(null, this.shell), decryptedAppointment, existingAppointment, this.appointmentDetector, this.shell.getAppointmentCryptoService().getKeyHandler());
    AppointmentEncrypted saved = this.appointmentServiceEncrypted.updateAppointment(Collections.singletonList(existingAppointment)).iterator().next();
    return this.shell.getAppointmentCryptoService().getDecryptedAppointment(saved, this.appointmentDetector, this.payloadDecryptor);
  }

  /**
   * Patient-only update of an existing appointment. The institution must match the stored one,
   * compared ignoring case. If the stored appointment has a patient with a cgm id, the new one
   * must carry the same cgm id. The old reminders are passed to storage along with the new
   * appointment.
   */
  @Nullable
  public Appointment updateAppointment(@Nonnull Appointment appointment) {
    if (this.shell.getLoginState().getUserType() != UserType.PATIENT) {
      throw new BadStateException("You must be logged in as a patient to call this method");
    }
    if (appointment.getId() == null) {
      throw new BadArgumentException("Missing appointment ID");
    }
    AppointmentEncrypted appointmentEncrypted = this.appointmentServiceEncrypted.getAppointment(appointment.getId(), AppointmentUtils.getPseudonymForPatient(null, this.shell));
    if (!StringUtils.equalsIgnoreCase(appointmentEncrypted.getInstitutionId(), appointment.getInstitutionId())) {
      throw new BadStateException("You cannot edit an appointment that was previously associated with an institution");
    }
    Appointment oldAppointment = this.shell.getAppointmentCryptoService().getDecryptedAppointment(appointmentEncrypted, this.appointmentDetector, this.payloadDecryptor);
    if (oldAppointment == null) {
      throw new BadStateException("Could not decrypt appointment");
    }
    if (this.hasPatientCgmId(oldAppointment) && (appointment.getPatient() == null || !StringUtils.equalsIgnoreCase(oldAppointment.getPatient().getCgmId(), appointment.getPatient().getCgmId()))) {
      throw new BadArgumentException("You cannot change the patient!");
    }
    AppointmentEncrypted encrypted = this.shell.getAppointmentStorage().storeAppointmentWithReminders(appointment, oldAppointment.getReminders(), this.payloadDecryptor, this.appointmentDetector);
    return this.shell.getAppointmentCryptoService().getDecryptedAppointment(encrypted, this.appointmentDetector, this.payloadDecryptor);
  }

  /**
   * Practice-only bulk update used by synchronizeAppointments. It encrypts with update set and
   * forceKeepPatientData off, sends through a new "Appointment" proxy, and decrypts what comes
   * back.
   */
  private Collection<Appointment> updateAppointments(@Nonnull Collection<Appointment> appointments) {
    if (this.shell.getLoginState().getUserType() != UserType.PRACTICE) {
      throw new BadStateException("You must be logged in as a practice to call this method!");
    }
    Collection<AppointmentEncrypted> encrypted = this.shell.getBackendProxyFactory().createProxy("Appointment", com.jalmenex.life.appointment.api.AppointmentService.class).updateAppointment(this.encryptAppointments(appointments, false, true));
    return this.decryptAppointments(encrypted);
  }

  /**
   * One entry per input record, in input order, holding whatever the crypto service returns for
   * it.
   */
  private Collection<Appointment> decryptAppointments(Collection<AppointmentEncrypted> appointmentEncryptedCollection) {
    LinkedList<Appointment> result = new LinkedList<Appointment>();
    for (AppointmentEncrypted encrypted : appointmentEncryptedCollection) {
      result.add(this.shell.getAppointmentCryptoService().getDecryptedAppointment(encrypted, this.appointmentDetector, this.payloadDecryptor));
    }
    return result;
  }

  public long countAppointmentsAuditlog(@Nonnull Collection<SearchFilter> searchFilters) {
    return this.appointmentServiceEncrypted.countAppointmentsAuditlog(searchFilters);
  }

  /**
   * Each audit entry keeps its metadata and gets its appointment decrypted; pagination goes to the
   * backend as it is.
   */
  public Collection<AuditlogAppointment> searchAppointmentsAuditlog(@Nonnull Collection<SearchFilter> searchFilters, @Nullable Integer pagination) {
    Collection<AuditlogAppointmentEncrypted> auditlogEntries = this.appointmentServiceEncrypted.searchAppointmentsAuditlog(searchFilters, pagination);
    LinkedList<AuditlogAppointment> results = new LinkedList<AuditlogAppointment>();
    for (AuditlogAppointmentEncrypted entry : auditlogEntries) {
      AuditlogAppointment auditlogAppointment = new AuditlogAppointment();
      auditlogAppointment.setAuditlogMetaData(entry.getAuditlogMetaData());
      auditlogAppointment.setAppointment(this.shell.getAppointmentCryptoService().getDecryptedAppointment(entry.getAppointmentEncrypted(), this.appointmentDetector, this.payloadDecryptor));
      results.add(auditlogAppointment);
    }
    return results;
  }

  /**
   * A practice-group child asks the parent first and counts its own appointments only when the
   * parent reports 0. For example, a parent count of 12 is returned as it is, while 0 leads to the
   * child's own count.
   */
  @Override
  public long countAppointmentsByFilter(@Nonnull AppointmentFilter filter) {
    long appointmentCount = 0L;
    if (PracticeGroupShellUtil.isPracticeGroupChild(this.shell)) {
      appointmentCount = this.shell.getPracticeGroupParentShell().getAppointmentService().countAppointmentsByFilter(filter);
    }
    if (appointmentCount == 0L) {
      appointmentCount = this.appointmentServiceEncrypted.countAppointmentsByFilter(filter);
    }
    return appointmentCount;
  }

  /**
   * When the child shares the parent's calendar, processing is done by the parent shell's service.
   */
  @Override
  public Collection<Appointment> processAppointments(@Nonnull Collection<Appointment> appointments, @Nonnull AppointmentStatus status, boolean skipNotification) {
    if (PracticeGroupShellUtil.isPracticeGroupChildAndParentWithSharedCalendar(this.shell)) {
      Shell parentShell = this.shell.getPracticeGroupParentShell();
      return parentShell.getAppointmentService().processAppointments(appointments, status, skipNotification);
    }
    return this.processAppointmentsInternal(appointments, status, skipNotification);
  }

  /**
   * Loads the originals, and takes their reminders before processOriginalAppointment applies the
   * new status. It then encrypts and sends the originals and works through the results. Old
   * reminder notifications are deleted only after every result has been handled, and all prepared
   * messages are sent in one batch at the end.
   */
  private Collection<Appointment> processAppointmentsInternal(@Nonnull Collection<Appointment> appointments, @Nonnull AppointmentStatus status, boolean skipNotification) {
    Collection<Appointment> originalAppointments = AppointmentUtils.loadOriginalAppointments(this.shell, appointments, AppointmentUtils.getAppointmentIds(appointments));
    List<Reminder> oldReminders = AppointmentUtils.getExistingReminders(originalAppointments);
    originalAppointments = AppointmentUtils.processOriginalAppointment(this.shell, appointments, originalAppointments, status);
    Collection<AppointmentEncrypted> encrypted = this.encryptAppointments(originalAppointments, false, true);
    Collection<AppointmentResponseResult> appointmentResponseResults = this.appointmentServiceEncrypted.processAppointment(encrypted, skipNotification);
    ArrayList<Appointment> validAppointments = new ArrayList<Appointment>(appointments.size());
    ArrayList<Message> resultMessages = new ArrayList<Message>();
    for (AppointmentResponseResult appointmentResult : appointmentResponseResults) {
      Appointment storedAppointment = this.shell.getAppointmentCryptoService().getDecryptedAppointment(appointmentResult.getEncryptedAppointment(), this.appointmentDetector, this.payloadDecryptor);
      // Mails are prepared when the appointment has no broker or its patient has a cgm id;
      // brokered appointments without one are still returned, just without reminders or mails.
      boolean sendMails = storedAppointment != null && (StringUtils.isEmpty(storedAppointment.getBrokerId()) || this.hasPatientCgmId(storedAppointment));
      if (sendMails) {
        if (StringUtils.isNotBlank(appointmentResult.getElViAccessCodeToken())) {
          String patientCgmId = null;
          if (storedAppointment.getPatient() != null) {
            patientCgmId = storedAppointment.getPatient().getCgmId();
          }
          storedAppointment.setElViAccessCode(AppointmentUtils.generateElViAccessCodeForVideoAppointment(appointmentResult.getElViAccessCodeToken(), storedAppointment, patientCgmId, this.shell));
        }
        storedAppointment = this.shell.getAppointmentStorage().storeRemindersForAppointment(storedAppointment, null, this.payloadDecryptor, this.appointmentDetector);
        // If reminder storage returns null the appointment is left out of the result and gets no
        // mail.
        if (storedAppointment == null) continue;
        boolean hasQuestionnaire = false;
        // The questionnaire step runs only when the patient has the appointment feature, as
        // checked by AppointmentUtils.
        if (AppointmentUtils.hasAppointmentFeature(storedAppointment.getPatient(), this.shell)) {
          Collection<Appointment> appointmentQuestionnaires = AppointmentQuestionnaireUtils.processQuestionnaireForAppointments(this.shell, Collections.singletonList(storedAppointment));
          hasQuestionnaire = CollectionUtils.isNotEmpty(appointmentQuestionnaires);
        }
        resultMessages.addAll(this.mailPreparer.prepareAppointmentMails(storedAppointment, null, appointmentResult, skipNotification, hasQuestionnaire));
      }
      validAppointments.add(storedAppointment);
    }
    this.shell.getAppointmentNotificationService().deleteNotifications(oldReminders);
    this.appointmentMailSender.sendMessages(resultMessages);
    return validAppointments;
  }

  /**
   * Sends the encrypted appointment as a one-element argument array with request type
   * ADJUST_APPOINTMENT. The recipient is the practice's own participant id, and the returned
   * record is decrypted.
   */
  public Appointment adjustAppointmentPracticeDirectConnection(@Nonnull Appointment adjustedAppointment) {
    AppointmentEncrypted remoteAdjustedAppointment;
    PushRequest request = new PushRequest();
    String institutionId = this.shell.getLoginState().getParticipantId();
    request.setRecipient(institutionId);
    request.setRequestType(PushRequestType.ADJUST_APPOINTMENT.name());
    try {
      AppointmentEncrypted appointmentEncrypted = this.encryptAppointments(Collections.singleton(adjustedAppointment), false, true).iterator().next();
      Object[] requestArguments = new Object[]{appointmentEncrypted};
      JsonFactory mapper = JsonMappingFactory.tolerantFactory();
      request.setData(JsonMapper.toJson(mapper, requestArguments).getBytes(Charset.forName("UTF-8")));
      PushResponse pushResponse = this.shell.getDirectConnectionService().pushRequest(request, 30000L);
      if (pushResponse.getError() != null) {
        throw new DirectConnectionException(pushResponse.getError());
      }
      remoteAdjustedAppointment = JsonMapper.fromJson(JsonMappingFactory.tolerantFactory(), pushResponse.getData(), AppointmentEncrypted.class);
    }
    catch (TimeoutException e) {
      throw new ServiceException(e);
    }
    catch (IOException e) {
      throw new ServiceException(e);
    }
    return this.decryptAppointments(Collections.singletonList(remoteAdjustedAppointment)).iterator().next();
  }

  /**
   * Asks the practice's own institution for the appointments of one calendar between the two
   * dates. The calendar's exId goes into a single AppointmentTypeSelection, and the last two
   * arguments are sent as null.
   */
  public Collection<Appointment> getAppointmentsDirectConnection(@Nonnull Calendar calendar, LocalDate from, LocalDate until) {
    PushRequest request = new PushRequest();
    String institutionId = this.shell.getLoginState().getParticipantId();
    request.setRecipient(institutionId);
    request.setRequestType(PushRequestType.GET_APPOINTMENTS.name());
    try {
      AppointmentTypeSelection data = new AppointmentTypeSelection();
      data.setPhysicianExId(calendar.getExId());
      // Argument order is: array of selections, from, until, then two nulls; the receiver reads
      // them by position.
      Object[] requestArguments = new Object[]{new Object[]{data}, from, until, null, null};
      JsonFactory mapper = JsonMappingFactory.tolerantFactory();
      request.setData(JsonMapper.toJson(mapper, requestArguments).getBytes(Charset.forName("UTF-8")));
      PushResponse pushResponse = this.shell.getDirectConnectionService().pushRequest(request, 30000L);
      if (pushResponse.getError() != null) {
        throw new DirectConnectionException(pushResponse.getError());
      }
      List<AppointmentEncrypted> appointments = Arrays.asList(JsonMapper.fromJson(JsonMappingFactory.tolerantFactory(), pushResponse.getData(), AppointmentEncrypted[].class));
      return this.decryptAppointments(appointments);
    }
    catch (TimeoutException e) {
      throw new ServiceException(e);
    }
    catch (IOException e) {
      throw new ServiceException(e);
    }
  }

  /**
   * Books through the direct connection: one AppointmentRequest with the encrypted appointment and
   * its type id, wrapped in an argument array. The created record is decrypted before it is
   * returned.
   */
  public Appointment createAppointmentDirectConnection(@Nonnull Appointment appointment) {
    AppointmentEncrypted remoteCreatedAppointment;
    PushRequest request = new PushRequest();
    String institutionId = this.shell.getLoginState().getParticipantId();
    request.setRecipient(institutionId);
    request.setRequestType(PushRequestType.BOOK_APPOINTMENT.name());
    try {
      AppointmentEncrypted appointmentEncrypted = this.encryptAppointments(Collections.singleton(appointment), false, true).iterator().next();
      AppointmentRequest data = new AppointmentRequest();
      data.setAppointment(appointmentEncrypted);
      data.setAppointmentTypeId(appointment.getTypeId());
      Object[] requestArguments = new Object[]{new Object[]{data}};
      JsonFactory mapper = JsonMappingFactory.tolerantFactory();
      request.setData(JsonMapper.toJson(mapper, requestArguments).getBytes(Charset.forName("UTF-8")));
      PushResponse pushResponse = this.shell.getDirectConnectionService().pushRequest(request, 30000L);
      if (pushResponse.getError() != null) {
        throw new DirectConnectionException(pushResponse.getError());
      }
      remoteCreatedAppointment = JsonMapper.fromJson(JsonMappingFactory.tolerantFactory(), pushResponse.getData(), AppointmentEncrypted.class);
    }
    catch (TimeoutException e) {
      throw new ServiceException(e);
    }
    catch (IOException e) {
      throw new ServiceException(e);
    }
    return this.decryptAppointments(Collections.singletonList(remoteCreatedAppointment)).iterator().next();
  }

  /**
   * Same request as getAppointmentsDirectConnection, but calendar, its exId and both dates are
   * checked first, and the records are returned still encrypted.
   */
  public List<AppointmentEncrypted> getEncryptedAppointmentsDirectConnection(@Nonnull Calendar calendar, @Nonnull LocalDate from, @Nonnull LocalDate until) {
    LifePreconditions.checkNotNull(calendar, "Calendar cannot be null.");
    LifePreconditions.checkNotNull(calendar.getExId(), "exId in Calendar must be set.");
    LifePreconditions.checkNotNull(from, "Please define a period of time.");
    LifePreconditions.checkNotNull(until, "Please define a period of time.");
    PushRequest request = new PushRequest();
    request.setRecipient(this.shell.getLoginState().getParticipantId());
    request.setRequestType(PushRequestType.GET_APPOINTMENTS.toString());
    AppointmentTypeSelection data = new AppointmentTypeSelection();
    data.setPhysicianExId(calendar.getExId());
    try {
      Object[] requestArguments = new Object[]{new Object[]{data}, from, until, null, null};
      JsonFactory mapper = JsonMappingFactory.tolerantFactory();
      request.setData(JsonMapper.toJson(mapper, requestArguments).getBytes(Charset.forName("UTF-8")));
      PushResponse pushResponse = this.shell.getDirectConnectionService().pushRequest(request, 30000L);
      if (pushResponse.getError() != null) {
        throw new DirectConnectionException(pushResponse.getError());
      }
      return Arrays.asList(JsonMapper.fromJson(JsonMappingFactory.tolerantFactory(), pushResponse.getData(), AppointmentEncrypted[].class));
    }
    catch (TimeoutException e) {
      throw new ServiceException(e);
    }
    catch (IOException e) {
      throw new ServiceException(e);
    }
  }

  /**
   * Serialises the Appointment object itself, not an argument array and not an encrypted record as
   * the other push requests do. It returns normally only when the response carries no error.
   */
  public void deleteAppointmentDirectConnection(@Nonnull Appointment appointment) {
    LifePreconditions.checkNotNull(appointment, "The appointment cannot be null.");
    PushRequest request = new PushRequest();
    request.setRecipient(this.shell.getLoginState().getParticipantId());
    request.setRequestType(PushRequestType.CANCEL_APPOINTMENT.toString());
    try {
      JsonFactory mapper = JsonMappingFactory.tolerantFactory();
      request.setData(JsonMapper.toJson(mapper, appointment).getBytes(Charset.forName("UTF-8")));
      PushResponse pushResponse = this.shell.getDirectConnectionService().pushRequest(request, 30000L);
      if (pushResponse.getError() != null) {
        throw new DirectConnectionException(pushResponse.getError());
      }
      return;
    }
    catch (TimeoutException e) {
      throw new ServiceException(e);
    }
    catch (IOException e) {
      throw new ServiceException(e);
    }
  }

  /**
   * When the child shares the parent's calendar, the adjustment is made by the parent shell's
   * service.
   */
  @Override
  public Appointment adjustAppointmentPractice(@Nonnull Appointment appointment, boolean skipNotification) {
    if (PracticeGroupShellUtil.isPracticeGroupChildAndParentWithSharedCalendar(this.shell)) {
      Shell parentShell = this.shell.getPracticeGroupParentShell();
      return parentShell.getAppointmentService().adjustAppointmentPractice(appointment, skipNotification);
    }
    return this.adjustAppointmentPracticeInternal(appointment, skipNotification);
  }

  /**
   * Practice-only adjustment of one appointment. It loads the stored original by id, works out
   * what changed, and sends the change only when there is one or the patient withdrew it. With no
   * change and no withdrawal there is no server call, and the appointment derived from the stored
   * original is returned as it is.
   */
  private Appointment adjustAppointmentPracticeInternal(@Nonnull Appointment appointment, boolean skipNotification) {
    if (this.shell.getLoginState().getUserType() != UserType.PRACTICE) {
      throw new NotYetImplementedException("This method is currently not usable for patient. Instead, use the 'adjustedAppointment' method to adjust an appointment.");
    }
    AdjustedAppointmentWrapper wrapper = AppointmentUtils.initWrapperWithToAdjustAppointment(appointment);
    AppointmentFilter filter = new AppointmentFilter();
    filter.setIds(Collections.singletonList(appointment.getId()));
    Collection<AppointmentEncrypted> originalAppointments = this.appointmentServiceEncrypted.findAppointmentsByFilter(filter, null);
    if (CollectionUtils.isEmpty(originalAppointments)) {
      throw new AppointmentNotFoundException("Appointment with id '" + appointment.getId() + "' not found.");
    }
    AppointmentEncrypted originalAppointment = originalAppointments.iterator().next();
    Appointment original = this.shell.getAppointmentCryptoService().getDecryptedAppointment(originalAppointment, this.appointmentDetector, this.payloadDecryptor);
    // adjusted starts from the stored original and is the object that gets changed and encrypted,
    // while original stays as the before-state for change detection, questionnaires and mails.
    Appointment adjusted = AppointmentUtils.getAppointmentJsonMapper(original);
    if (original == null) {
      log.error("Could not decrypt appointment with id: [{}]", originalAppointment.getId());
      return null;
    }
    // Runs before any change, so an original in a status AppointmentUtils does not allow stops the
    // adjustment here.
    AppointmentUtils.validateAppointmentStatus(original);
    wrapper.setOriginalAppointment(original);
    wrapper.setChangeTypes(AppointmentUtils.updateAppointmentChangeType(adjusted, appointment, this.shell));
    wrapper.setDateOrTimeHasChanged(AppointmentUtils.checkIfDateOrTimeHasChanged(original, appointment));
    wrapper.setLocationHasChanged(AppointmentUtils.checkIfLocationHasChanged(original, appointment));
    if (originalAppointment.getStatus() == AppointmentStatus.WITHDRAWN || CollectionUtils.isNotEmpty(wrapper.getChangeTypes())) {
      // an appointment withdrawn by the patient is cancelled without notification
      if (originalAppointment.getStatus() == AppointmentStatus.WITHDRAWN) {
        adjusted.setStatus(AppointmentStatus.CANCELLED);
        skipNotification = true;
      }
      // Writes status, reminders and payload into the loaded encrypted record, which is then sent
      // as the record to adjust.
      this.setupAppointmentToUpdate(appointment, originalAppointment, adjusted, wrapper.getChangeTypes());
      HashMap<String, AppointmentChangeType> changeTypeMap = new HashMap<String, AppointmentChangeType>(1);
      AppointmentUtils.populateMapBaseOnChangeTypeWithAppointmentId(changeTypeMap, original, wrapper.getChangeTypes());
      Collection<AppointmentResponseResult> appointmentResponseResults = this.appointmentServiceEncrypted.adjustAppointmentPractice(Collections.singleton(originalAppointment), changeTypeMap);
      boolean hasQuestionnaire = CollectionUtils.isNotEmpty(AppointmentQuestionnaireUtils.getAppointmentsWithQuestionnaires(this.shell, Collections.singletonMap("isFirstVisit", true), Collections.singletonList(new Pair<Appointment, Appointment>(adjusted, original)), QuestionnaireStatus.ASSIGNED));
      wrapper.setHasQuestionnaires(hasQuestionnaire);
      adjusted = this.processAdjustedAppointmentResult(appointmentResponseResults.iterator().next(), wrapper, skipNotification);
    }
    return adjusted;
  }

  /**
   * Practice-only batch version of adjustAppointmentPractice. Each input gets a wrapper keyed by
   * id, every id must be found, and only appointments that changed or were withdrawn are sent. If
   * any one is withdrawn, skipNotification becomes true for every result of this call, since it is
   * a single variable.
   */
  @Nonnull
  public Collection<Appointment> adjustAppointmentsPractice(@Nonnull Collection<Appointment> adjustedAppointments, boolean skipNotification) {
    LifePreconditions.checkUserType(this.shell.getLoginState().getUserType(), UserType.PRACTICE, "This method should only be called by a practice.");
    LifePreconditions.checkNotNullOrEmpty(adjustedAppointments, "at least one appointment must be provided for adjustAppointmentsPractice.");
    ArrayList<Appointment> result = new ArrayList<Appointment>(adjustedAppointments.size());
    ArrayList<AppointmentEncrypted> appointmentEncryptedToAdjust = new ArrayList<AppointmentEncrypted>(adjustedAppointments.size());
    HashMap<String, AdjustedAppointmentWrapper> appointmentWrappers = new HashMap<String, AdjustedAppointmentWrapper>();
    for (Appointment adjustedAppointment : adjustedAppointments) {
      appointmentWrappers.put(adjustedAppointment.getId(), AppointmentUtils.initWrapperWithToAdjustAppointment(adjustedAppointment));
    }
    AppointmentFilter filter = new AppointmentFilter();
    filter.setIds(appointmentWrappers.keySet());
    Collection<AppointmentEncrypted> appointments = this.appointmentServiceEncrypted.findAppointmentsByFilter(filter, null);
    // Ids are keyed in a HashMap, so a duplicated input id is asked for once. For example, two
    // inputs with the same id find one record against a size of two, and the call throws.
    if (CollectionUtils.isEmpty(appointments) || appointments.size() != adjustedAppointments.size()) {
      throw new AppointmentNotFoundException("Some of the appointments from adjustAppointmentsPractice were not found.");
    }
    ArrayList<Pair<Appointment, Appointment>> originalAdjustedAppointments = new ArrayList<Pair<Appointment, Appointment>>();
    HashMap<String, AppointmentChangeType> changeTypeMap = new HashMap<String, AppointmentChangeType>(adjustedAppointments.size());
    for (AppointmentEncrypted appointmentEncrypted : appointments) {
      Appointment originalAppointment = this.shell.getAppointmentCryptoService().getDecryptedAppointment(appointmentEncrypted, this.appointmentDetector, this.payloadDecryptor);
      Appointment adjustedAppointmentDco = AppointmentUtils.getAppointmentJsonMapper(originalAppointment);
      // Pairs are added for every loaded appointment, changed or not, so the questionnaire lookup
      // below covers the whole batch.
      originalAdjustedAppointments.add(new Pair<Appointment, Appointment>(adjustedAppointmentDco, originalAppointment));
      if (originalAppointment == null) {
        log.error("Could not decrypt appointment with appointmentUid={}!", appointmentEncrypted.getId());
        continue;
      }
      AppointmentUtils.validateAppointmentStatus(originalAppointment);
      appointmentWrappers.get(adjustedAppointmentDco.getId()).setOriginalAppointment(originalAppointment);
      appointmentWrappers.get(adjustedAppointmentDco.getId()).setChangeTypes(AppointmentUtils.updateAppointmentChangeType(adjustedAppointmentDco, appointmentWrappers.get(adjustedAppointmentDco.getId()).getToAdjustAppointment(), this.shell));
      appointmentWrappers.get(adjustedAppointmentDco.getId()).setDateOrTimeHasChanged(AppointmentUtils.checkIfDateOrTimeHasChanged(originalAppointment, appointmentWrappers.get(adjustedAppointmentDco.getId()).getToAdjustAppointment()));
      appointmentWrappers.get(adjustedAppointmentDco.getId()).setLocationHasChanged(AppointmentUtils.checkIfLocationHasChanged(originalAppointment, appointmentWrappers.get(adjustedAppointmentDco.getId()).getToAdjustAppointment()));
      // Skips appointments that are neither withdrawn nor changed; they are not sent and are not
      // in the result.
      if (appointmentEncrypted.getStatus() != AppointmentStatus.WITHDRAWN && !CollectionUtils.isNotEmpty(appointmentWrappers.get(adjustedAppointmentDco.getId()).getChangeTypes())) continue;
      if (appointmentEncrypted.getStatus() == AppointmentStatus.WITHDRAWN) {
        adjustedAppointmentDco.setStatus(AppointmentStatus.CANCELLED);
        skipNotification = true;
      }
      this.setupAppointmentToUpdate(appointmentWrappers.get(adjustedAppointmentDco.getId()).getToAdjustAppointment(), appointmentEncrypted, adjustedAppointmentDco, appointmentWrappers.get(adjustedAppointmentDco.getId()).getChangeTypes());
      AppointmentUtils.populateMapBaseOnChangeTypeWithAppointmentId(changeTypeMap, originalAppointment, appointmentWrappers.get(adjustedAppointmentDco.getId()).getChangeTypes());
      appointmentEncryptedToAdjust.add(appointmentEncrypted);
    }
    Collection<Appointment> appointmentsWithQuestionnaires = AppointmentQuestionnaireUtils.getAppointmentsWithQuestionnaires(this.shell, Collections.singletonMap("isFirstVisit", true), originalAdjustedAppointments, QuestionnaireStatus.ASSIGNED);
    for (Appointment appointmentWithQuestionnaire : appointmentsWithQuestionnaires) {
      appointmentWrappers.get(appointmentWithQuestionnaire.getId()).setHasQuestionnaires(true);
    }
    // Only the collected changed or withdrawn records are sent, with the change types keyed by
    // appointment id.
    Collection<AppointmentResponseResult> appointmentResponseResults = this.appointmentServiceEncrypted.adjustAppointmentPractice(appointmentEncryptedToAdjust, changeTypeMap);
    for (AppointmentResponseResult appointmentResponseResult : appointmentResponseResults) {
      Appointment adjustedAppointment = this.processAdjustedAppointmentResult(appointmentResponseResult, appointmentWrappers.get(appointmentResponseResult.getEncryptedAppointment().getId()), skipNotification);
      if (adjustedAppointment == null) continue;
      result.add(adjustedAppointment);
    }
    return result;
  }

  /**
   * Prepares an encrypted record for an adjustment and does nothing when there are no change
   * types. It copies a given status and onboarding status and picks the pseudonym. It sets up
   * reminder ids when reminders changed, then encrypts the payload into the record in place. For a
   * practice it also sets the encrypted owner id and patient exId hash.
   */
  private void setupAppointmentToUpdate(Appointment toAdjustAppointmentDco, AppointmentEncrypted originalAppointmentEncrypted, Appointment appointmentDcoToAdjust, Set<AppointmentChangeType> changesType) {
    Participant participantDto;
    if (!CollectionUtils.isNotEmpty(changesType)) {
      return;
    }
    if (toAdjustAppointmentDco.getStatus() != null) {
      appointmentDcoToAdjust.setStatus(toAdjustAppointmentDco.getStatus());
    }
    if (toAdjustAppointmentDco.getOnboardingStatus() != null) {
      appointmentDcoToAdjust.setOnboardingStatus(toAdjustAppointmentDco.getOnboardingStatus());
    }
    participantDto = null;
    if (this.hasPatientCgmId(appointmentDcoToAdjust)) {
      participantDto = this.shell.getRawParticipantService().getParticipant(appointmentDcoToAdjust.getPatient().getCgmId());
    }
    // Keeps the record's existing pseudonym unless the patient has a cgm id known to the
    // participant service, in which case that patient's cached pseudonym is used.
    byte[] pseudonym = originalAppointmentEncrypted.getPseudo();
    if (participantDto != null) {
      pseudonym = this.shell.getLoginState().getPatientPseudonymsCache(DSS_PROJECT, participantDto.getId(), this.shell.getBackendProxyFactory().createProxy("ServiceInformation", ServiceInformationService.class), this.shell.getBackendProxyFactory().createProxy("Participant", InstitutionAdminService.class));
    }
    if (changesType.contains(AppointmentChangeType.REMINDER_CHANGED)) {
      appointmentDcoToAdjust.setReminders(AppointmentUtils.setUpReminderNotificationIds(this.shell, toAdjustAppointmentDco.getReminders()));
    }
    this.payloadDecryptor.encryptPayload(participantDto, pseudonym, appointmentDcoToAdjust, originalAppointmentEncrypted, this.appointmentDetector, this.shell.getAppointmentCryptoService().getKeyHandler());
    if (this.shell.getLoginState().getUserType() == UserType.PRACTICE && appointmentDcoToAdjust.getOwnerId() != null && !appointmentDcoToAdjust.getOwnerId().isEmpty()) {
      originalAppointmentEncrypted.setOwnerIdEncrypted(this.shell.getAppointmentCryptoService().getOwnerIdEncrypted(appointmentDcoToAdjust.getOwnerId()));
    }
    if (this.shell.getLoginState().getUserType() == UserType.PRACTICE && appointmentDcoToAdjust.getPatientExId() != null && !appointmentDcoToAdjust.getPatientExId().isEmpty()) {
      originalAppointmentEncrypted.setPatientExIdHashEncrypted(this.shell.getAppointmentCryptoService().getPatientExIdHashEncrypted(appointmentDcoToAdjust.getPatientExId()));
    }
  }

  /**
   * Turns one backend result into the returned appointment. It decrypts, adds the video access
   * code and stores changed reminders against the original set. It returns null when decryption
   * fails.
   */
  private Appointment processAdjustedAppointmentResult(AppointmentResponseResult appointmentResponseResult, AdjustedAppointmentWrapper wrapper, boolean skipNotification) {
    Appointment adjustedAppointment = this.shell.getAppointmentCryptoService().getDecryptedAppointment(appointmentResponseResult.getEncryptedAppointment(), this.appointmentDetector, this.payloadDecryptor);
    if (adjustedAppointment == null) {
      return null;
    }
    if (StringUtils.isNotBlank(appointmentResponseResult.getElViAccessCodeToken())) {
      String patientCgmId = null;
      if (adjustedAppointment.getPatient() != null) {
        patientCgmId = adjustedAppointment.getPatient().getCgmId();
      }
      adjustedAppointment.setElViAccessCode(AppointmentUtils.generateElViAccessCodeForVideoAppointment(appointmentResponseResult.getElViAccessCodeToken(), adjustedAppointment, patientCgmId, this.shell));
    }
    if (wrapper.getChangeTypes().contains(AppointmentChangeType.REMINDER_CHANGED)) {
      adjustedAppointment = this.shell.getAppointmentStorage().storeRemindersForAppointment(adjustedAppointment, wrapper.getOriginalAppointment().getReminders(), this.payloadDecryptor, this.appointmentDetector);
    }
    // Mail goes out only when a questionnaire applies or the patient, added patient, documents or
    // type changed. For example, a change of time alone without a questionnaire sends no mail from
    // here.
    if (wrapper.getHasQuestionnaires() || CollectionUtils.containsAnyOf(wrapper.getChangeTypes(), Arrays.asList(AppointmentChangeType.PATIENT, AppointmentChangeType.PATIENT_ADDED, AppointmentChangeType.DOCUMENTS_ADDED, AppointmentChangeType.APPOINTMENT_TYPE_CHANGED))) {
      this.appointmentMailSender.sendAppointmentAdjustedMail(adjustedAppointment, appointmentResponseResult, wrapper, skipNotification);
    }
    return adjustedAppointment;
  }

  /**
   * True only when the appointment has a patient whose cgm id is non-empty.
   */
  private boolean hasPatientCgmId(Appointment toAdjust) {
    return toAdjust.getPatient() != null && StringUtils.isNotEmpty(toAdjust.getPatient().getCgmId());
  }

  @Nonnull
  public PhysicianSearchResult searchPhysicians(@Nullable String country, @Nullable SearchLocation location, @Nullable Collection<SearchTerm> terms, @Nullable Collection<SearchFilter> filters, @Nullable Collection<SearchParameter> parameters, @Nullable Collection<String> fields, @Nullable ListPage page) {
    return this.appointmentServiceEncrypted.searchPhysicians(country, location, terms, filters, parameters, fields, page);
  }

  @Nonnull
  public AppointmentSearchResult searchAppointments(@Nullable String country, @Nullable SearchLocation location, @Nullable Collection<SearchTerm> terms, @Nullable Collection<SearchFilter> filters, @Nullable Collection<SearchParameter> parameters, @Nullable Collection<String> fields, @Nullable ListPage page) {
    return this.appointmentServiceEncrypted.searchAppointments(country, location, terms, filters, parameters, fields, page);
  }

  @Nonnull
  public PhysicianSearchResult searchPhysiciansAndInstitutions(@Nonnull PhysicianInstitutionSearchRequest request) {
    // Fails fast on a null request instead of sending it to the backend.
    LifePreconditions.checkNotNull(request, "request must be provided in order to get a search result for physicians and institutions");
    return this.appointmentServiceEncrypted.searchPhysiciansAndInstitutions(request);
  }

  @Nonnull
  public CalendarView findFirstAvailableSlots(@Nonnull FindAppointmentsRequest findAppointmentsRequest) {
    LifePreconditions.checkNotNull(findAppointmentsRequest, "filter must be provided in order to get appointment proposals");
    return this.appointmentServiceEncrypted.findFirstAvailableSlots(findAppointmentsRequest);
  }

  @Nonnull
  public Map<String, CalendarView> findAvailableAppointmentSlots(@Nonnull FindAppointmentsRequest findAppointmentsRequest) {
    LifePreconditions.checkNotNull(findAppointmentsRequest, "filter must be provided in order to get appointment proposals");
    return this.appointmentServiceEncrypted.findAvailableAppointmentSlots(findAppointmentsRequest);
  }

  /**
   * Delegates to the shell's crypto service with the last argument null. update is true for
   * records that already exist and false for new ones, as the callers here use it.
   */
  public Collection<AppointmentEncrypted> encryptAppointments(Collection<Appointment> appointments, boolean forceKeepPatientData, boolean update) {
    return this.shell.getAppointmentCryptoService().encryptAppointments(appointments, forceKeepPatientData, update, null);
  }

  @Nonnull
  public Collection<Practice> findPhysiciansByIds(@Nonnull Collection<String> ids) {
    return this.appointmentServiceEncrypted.findPhysiciansByIds(ids);
  }

  @Override
  @Nullable
  public Practice findPhysician(@Nonnull String physicianId) {
    return this.appointmentServiceEncrypted.findPhysician(physicianId);
  }

  public byte[] getPatientExIdHashEncrypted(String patientExId) {
    return this.shell.getAppointmentCryptoService().getPatientExIdHashEncrypted(patientExId);
  }

  private byte[] getOwnerIdEncrypted(String ownerId) {
    return this.shell.getAppointmentCryptoService().getOwnerIdEncrypted(ownerId);
  }

  @Override
  public List<Physician> findPhysiciansByInstitutionAndExId(Map<String, Collection<String>> institutionPhysicianExIds) {
    return this.appointmentServiceEncrypted.findPhysiciansByInstitutionAndExId(institutionPhysicianExIds);
  }

  public SearchIntentResponse suggestSearchIntent(@Nullable String country, @Nullable String query) {
    return this.appointmentServiceEncrypted.suggestSearchIntent(country, query);
  }

  /**
   * Country is required, and at least one of text and location must be non-empty.
   */
  public SearchIntentResponse suggestAutocomplete(@Nonnull String country, @Nullable String text, @Nullable String location) {
    LifePreconditions.checkNotNullOrEmpty(country, "Country must be provided!");
    if (StringUtils.isEmpty(text) && StringUtils.isEmpty(location)) {
      throw new BadArgumentException("Either text or location must be provided!");
    }
    return this.appointmentServiceEncrypted.suggestAutocomplete(country, text, location);
  }

  public List<SuggestionResponse> findSuggestions(String country, SearchLocation location, SuggestionRequest suggestionRequest, Collection<SearchFilter> filters) {
    return this.appointmentServiceEncrypted.findSuggestions(country, location, suggestionRequest, filters);
  }

  public List<SuggestionResponse> findSpecificSuggestions(String country, SuggestionRequest suggestionRequest, Collection<SearchFilter> filters) {
    return this.appointmentServiceEncrypted.findSpecificSuggestions(country, suggestionRequest, filters);
  }

  /**
   * The backend takes country before the request, unlike this method's parameter order.
   */
  public List<SuggestionResponse> findSpecificSuggestionsByLocation(@Nonnull SuggestionRequest suggestionRequest, @Nullable String country, @Nullable Collection<SearchFilter> filters, @Nullable SearchLocation location) {
    LifePreconditions.checkNotNullOrEmpty(suggestionRequest, "suggestionRequest must be provided");
    return this.appointmentServiceEncrypted.findSpecificSuggestionsByLocation(country, suggestionRequest, filters, location);
  }

  public List<SuggestionResponse> findOnefieldSuggestions(@Nullable String country, @Nonnull String text, @Nullable SearchLocation location) {
    return this.appointmentServiceEncrypted.findOnefieldSuggestions(country, text, location);
  }

  public boolean collect(Map<String, Object> payload) {
    return this.appointmentServiceEncrypted.collect(payload);
  }

  /**
   * With exactly one call-center practice, the wish is mapped onto that practice and created as a
   * regular wish, which requires a patient login. With none or several, the backend's own
   * call-center method is used, and several are logged with the first one's country code.
   */
  public void createAppointmentWishForCallcenter(@Nonnull AppointmentWishCallcenter appointmentWish) {
    Collection<Practice> callCenterPractice = this.shell.getBackendProxyFactory().createProxy("Practice", PracticeService.class, this.shell.getHttp(), false, this.practiceServiceAnalyzer).findCallCenterPractice();
    if (callCenterPractice.size() == 1) {
      AppointmentWish appointmentWishDeCallCenter = MappingHelper.mapAppointmentWish(appointmentWish, callCenterPractice.iterator().next());
      this.createOrUpdateAppointmentWishes(Collections.singleton(appointmentWishDeCallCenter));
    } else {
      if (callCenterPractice.size() > 1) {
        log.error("More than one CallCenter-Practice was found for {}", callCenterPractice.iterator().next().getAddress().getCountry().getCode());
      }
      this.appointmentServiceEncrypted.createAppointmentWishForCallcenter(appointmentWish);
    }
  }

  /**
   * Splits the wishes into new ones (no id) and updates, and checks roles: only patients may
   * create and only practices may update. New wishes are encrypted for their institution under the
   * patient's pseudonym. Updates are fetched, changed and encrypted again with the institution
   * key. Rejected updates and all new wishes trigger mails.
   */
  @Nonnull
  public Collection<AppointmentWish> createOrUpdateAppointmentWishes(@Nonnull Collection<AppointmentWish> appointmentWishes) {
    HashSet<AppointmentWish> result = new HashSet<AppointmentWish>();
    HashSet<AppointmentWish> newAppointmentWishes = new HashSet<AppointmentWish>();
    HashMap<String, AppointmentWish> appointmentWishUpdates = new HashMap<String, AppointmentWish>();
    Collection<AppointmentWishEncrypted> newAppointmentWishesEncrypted = new HashSet<AppointmentWishEncrypted>();
    Collection<AppointmentWishEncrypted> updatedAppointmentWishesEncrypted = new HashSet<AppointmentWishEncrypted>();
    UserType userType = this.shell.getLoginState().getUserType();
    for (AppointmentWish appointmentWish : appointmentWishes) {
      String institutionId = appointmentWish.getInstitutionId();
      String physicianId = appointmentWish.getPhysicianId();
      // Checked before anything is sent, so one wish without an institution or physician id stops
      // the whole call.
      if (institutionId == null || institutionId.isEmpty() || physicianId == null || physicianId.isEmpty()) {
        throw new ServiceException("Every appointment-wish must have an institutionId and a physicianId.");
      }
      String appointmentWishId = appointmentWish.getId();
      if (StringUtils.isEmpty(appointmentWishId)) {
        // A new wish always starts as NEW; a patient's wish also gets the patient data from the
        // login state, and any physician note is cleared.
        appointmentWish.setState(AppointmentWishState.NEW);
        if (UserType.PATIENT == userType) {
          Patient patient = new Patient();
          patient.setCgmId(this.shell.getLoginState().getParticipantId());
          patient.setCgmNumber(this.shell.getLoginState().getParticipantNumber());
          patient.setPersonalData(this.shell.getLoginState().getPersonalData());
          patient.setInsuranceData(AppointmentUtils.mapInsuranceData(this.shell.getLoginState().getProfile().getInsuranceData()));
          appointmentWish.setPatient(patient);
          appointmentWish.setPhysicianNote(null);
        }
        newAppointmentWishes.add(appointmentWish);
        continue;
      }
      appointmentWishUpdates.put(appointmentWishId, appointmentWish);
    }
    // Checked after the loop, so a patient passing any update, or a practice passing any new wish,
    // fails the whole call.
    if (!newAppointmentWishes.isEmpty() && UserType.PATIENT != userType) {
      throw new ServiceException("Only patients are allowed to create new appointment-wishes.");
    }
    if (!appointmentWishUpdates.isEmpty() && UserType.PRACTICE != userType) {
      throw new ServiceException("Only practices are allowed to update existing appointment-wishes.");
    }
    byte[] pseudo = this.shell.getPseudonym(DSS_PROJECT);
    for (AppointmentWish newAppointmentWish : newAppointmentWishes) {
      AppointmentWishEncrypted appointmentWishEncrypted = new AppointmentWishEncrypted();
      Participant institution = this.shell.getRawParticipantService().getParticipant(newAppointmentWish.getInstitutionId());
      this.payloadDecryptor.encryptPayload(institution, pseudo, newAppointmentWish, appointmentWishEncrypted, null, new PatientKeyHandler(this.shell));
      newAppointmentWishesEncrypted.add(appointmentWishEncrypted);
    }
    if (!appointmentWishUpdates.isEmpty()) {
      Collection<AppointmentWishEncrypted> existingAppointmentWishesEncrypted = new HashSet<AppointmentWishEncrypted>();
      ListPage listPage = new ListPage(0, 500);
      Collection<AppointmentWishEncrypted> foundAppointmentWishes;
      // loads the existing wishes page by page
      do {
        // Pages through the existing wishes by id in steps of 500. For example, 1200 ids give
        // pages of 500, 500 and 200, and the short last page ends the loop.
        foundAppointmentWishes = this.appointmentServiceEncrypted.findAppointmentWishesByIds(appointmentWishUpdates.keySet(), listPage);
        if (CollectionUtils.isNotEmpty(foundAppointmentWishes)) {
          existingAppointmentWishesEncrypted.addAll(foundAppointmentWishes);
          listPage.setStart(existingAppointmentWishesEncrypted.size());
        }
      } while (CollectionUtils.isNotEmpty(foundAppointmentWishes) && foundAppointmentWishes.size() >= listPage.getRows());
      if (CollectionUtils.isNotEmpty(existingAppointmentWishesEncrypted)) {
        for (AppointmentWishEncrypted encrypted : existingAppointmentWishesEncrypted) {
          AppointmentWish existingAppointmentWish = this.getDecryptedAppointmentWish(encrypted);
          if (existingAppointmentWish != null) {
            AppointmentWish appointmentWishUpdate = appointmentWishUpdates.get(existingAppointmentWish.getId());
            // A practice update changes only the state and, when non-blank, the physician note;
            // everything else comes from the stored wish.
            existingAppointmentWish.setState(appointmentWishUpdate.getState());
            if (StringUtils.isNotBlank(appointmentWishUpdate.getPhysicianNote())) {
              existingAppointmentWish.setPhysicianNote(appointmentWishUpdate.getPhysicianNote());
            }
            Participant institution = this.shell.getRawParticipantService().getParticipant(appointmentWishUpdate.getInstitutionId());
            this.payloadDecryptor.encryptPayload(institution, encrypted.getPseudo(), existingAppointmentWish, encrypted, null, new InstitutionKeyHandler(this.shell));
          }
          // A record that fails to decrypt is still sent back, unchanged.
          updatedAppointmentWishesEncrypted.add(encrypted);
        }
      }
      if (CollectionUtils.isNotEmpty(updatedAppointmentWishesEncrypted)) {
        Collection<AppointmentWishResponseEncrypted> updatedAppointmentWishesEncryptedWithEmailTemplates = this.appointmentServiceEncrypted.updateAppointmentWishes(updatedAppointmentWishesEncrypted);
        for (AppointmentWishResponseEncrypted updatedAppointmentWishResponse : updatedAppointmentWishesEncryptedWithEmailTemplates) {
          AppointmentWish updatedAppointmentWish = this.getDecryptedAppointmentWish(updatedAppointmentWishResponse.getAppointmentWishEncrypted());
          // Only wishes that come back REJECTED trigger a mail on update.
          if (updatedAppointmentWish != null && AppointmentWishState.REJECTED.equals(updatedAppointmentWish.getState())) {
            this.appointmentMailSender.sendAppointmentWishMails(updatedAppointmentWish, updatedAppointmentWishResponse.getMailTokenId());
          }
          result.add(updatedAppointmentWish);
        }
      }
    }
    if (CollectionUtils.isNotEmpty(newAppointmentWishesEncrypted)) {
      Collection<AppointmentWishResponseEncrypted> wrappedNewAppointmentWishesEncrypted = this.appointmentServiceEncrypted.createAppointmentWishes(newAppointmentWishesEncrypted);
      for (AppointmentWishResponseEncrypted wrappedNewAppointmentWish : wrappedNewAppointmentWishesEncrypted) {
        AppointmentWish newAppointmentWish = this.getDecryptedAppointmentWish(wrappedNewAppointmentWish.getAppointmentWishEncrypted());
        if (newAppointmentWish == null) continue;
        result.add(newAppointmentWish);
        this.appointmentMailSender.sendAppointmentWishMails(newAppointmentWish, wrappedNewAppointmentWish.getMailTokenId());
      }
    }
    return result;
  }

  /**
   * Accepts a wish, optionally with a new appointment that is set up with notification ids and
   * encrypted as a new record. If the backend returns a created appointment, it is decrypted, its
   * reminders are stored and appointment mails are sent. Otherwise, when a mail token comes back,
   * the wish mails are sent instead.
   */
  @Nonnull
  public AppointmentWishAcceptedResponse acceptAppointmentWish(@Nonnull String appointmentWishId, @Nullable Appointment appointment) {
    AppointmentEncrypted appointmentEncrypted = null;
    if (appointment != null) {
      appointment = AppointmentUtils.setUpAppointmentNotificationIds(this.shell, Collections.singletonList(appointment)).iterator().next();
      appointmentEncrypted = this.encryptAppointments(Collections.singleton(appointment), false, false).iterator().next();
    }
    AppointmentWishResponseEncrypted responseEncrypted = this.shell.getBackendProxyFactory().createProxy("Appointment", com.jalmenex.life.appointment.api.AppointmentService.class).acceptAppointmentWish(appointmentWishId, appointmentEncrypted);
    AppointmentWishAcceptedResponse response = new AppointmentWishAcceptedResponse();
    response.setAppointmentWish(this.getDecryptedAppointmentWish(responseEncrypted.getAppointmentWishEncrypted()));
    if (responseEncrypted.getAppointmentResponseResult() != null) {
      appointment = this.shell.getAppointmentCryptoService().getDecryptedAppointment(responseEncrypted.getAppointmentResponseResult().getEncryptedAppointment(), this.appointmentDetector, this.payloadDecryptor);
      // The response keeps the freshly decrypted appointment; the object returned by reminder
      // storage is only used for the questionnaire check and mails.
      response.setAppointment(appointment);
      appointment = this.shell.getAppointmentStorage().storeRemindersForAppointment(appointment, null, this.payloadDecryptor, this.appointmentDetector);
      boolean hasQuestionnaire = CollectionUtils.isNotEmpty(AppointmentQuestionnaireUtils.getAppointmentsWithQuestionnaires(this.shell, Collections.singletonMap("isFirstVisit", true), Collections.singletonList(new Pair<Appointment, Appointment>(appointment, null)), QuestionnaireStatus.ASSIGNED));
      this.appointmentMailSender.sendAppointmentMails(appointment, null, responseEncrypted.getAppointmentResponseResult(), false, hasQuestionnaire);
    } else if (responseEncrypted.getMailTokenId() != null) {
      this.appointmentMailSender.sendAppointmentWishMails(response.getAppointmentWish(), responseEncrypted.getMailTokenId());
    }
    return response;
  }

  /**
   * Patients see only wishes under their own pseudonym; other users pass no pseudonyms. It returns
   * null when nothing is found, and a set otherwise, from which wishes that fail to decrypt are
   * left out.
   */
  @Nullable
  public Collection<AppointmentWish> findAppointmentWishes(@Nonnull Collection<String> institutionIds, @Nullable DateTime since, @Nullable ListPage page) {
    UserType userType = this.shell.getLoginState().getUserType();
    Set<byte[]> pseudonyms = UserType.PATIENT == userType ? Collections.singleton(this.shell.getPseudonym(DSS_PROJECT)) : null;
    Collection<AppointmentWishEncrypted> appointmentsEncrypted = this.appointmentServiceEncrypted.findAppointmentWishesByInstitutions(institutionIds, since, pseudonyms, page);
    Collection<AppointmentWish> appointmentWishes = null;
    if (CollectionUtils.isNotEmpty(appointmentsEncrypted)) {
      appointmentWishes = new HashSet<AppointmentWish>();
      for (AppointmentWishEncrypted appointmentWishEncrypted : appointmentsEncrypted) {
        try {
          AppointmentWish appointmentWish = this.getDecryptedAppointmentWish(appointmentWishEncrypted);
          appointmentWishes.add(appointmentWish);
        }
        catch (Exception ex) {
          log.error("Could not decrypt appointment wish with Id={}!", appointmentWishEncrypted.getId(), ex);
        }
      }
    }
    return appointmentWishes;
  }

  /**
   * Role strings decide the query: "patient" is checked first and uses the pseudonym, "practice"
   * uses the practice's own id, and any other role gets NotAuthorizedException. The result is
   * never null.
   */
  @Nonnull
  public Collection<AppointmentWish> getAppointmentWishes(@Nullable ListPage page) {
    Collection<AppointmentWishEncrypted> appointmentsEncrypted;
    if (this.shell.getLoginState().getRoles().contains("patient")) {
      byte[] pseudonym = this.shell.getPseudonym(DSS_PROJECT);
      appointmentsEncrypted = this.appointmentServiceEncrypted.findAppointmentWishesForPseudonym(pseudonym, page);
    } else {
      if (!this.shell.getLoginState().getRoles().contains("practice")) throw new NotAuthorizedException();
      String cgmId = this.shell.getLoginState().getParticipantId();
      appointmentsEncrypted = this.appointmentServiceEncrypted.findAppointmentWishesByInstitutions(Collections.singleton(cgmId), null, null, page);
    }
    LinkedList<AppointmentWish> appointmentWishes = new LinkedList<AppointmentWish>();
    if (CollectionUtils.isNotEmpty(appointmentsEncrypted)) {
      for (AppointmentWishEncrypted appointmentWishEncrypted : appointmentsEncrypted) {
        try {
          AppointmentWish appointmentWish = this.getDecryptedAppointmentWish(appointmentWishEncrypted);
          appointmentWishes.add(appointmentWish);
        }
        catch (Exception ex) {
          log.error("Could not decrypt appointment wish with Id={}!", appointmentWishEncrypted.getId(), ex);
        }
      }
    }
    return appointmentWishes;
  }

  public long countAppointmentWishesByFilter(@Nonnull AppointmentWishFilter filter) {
    return this.appointmentServiceEncrypted.countAppointmentWishesByFilter(filter);
  }

  /**
   * Decrypts the found wishes in backend order and logs and skips those that fail; an empty
   * backend result gives an empty list.
   */
  @Nullable
  public Collection<AppointmentWish> findAppointmentWishesByFilter(@Nonnull AppointmentWishFilter filter, @Nullable ListPage page) {
    Collection<AppointmentWishEncrypted> encryptedAppointmentWishes = this.appointmentServiceEncrypted.findAppointmentWishesByFilter(filter, page);
    ArrayList<AppointmentWish> appointmentWishes = new ArrayList<AppointmentWish>(encryptedAppointmentWishes.size());
    for (AppointmentWishEncrypted encrypted : encryptedAppointmentWishes) {
      try {
        AppointmentWish appointmentWish = this.getDecryptedAppointmentWish(encrypted);
        appointmentWishes.add(appointmentWish);
      }
      catch (Exception ex) {
        log.error("Could not decrypt appointment wish with Id={}!", encrypted.getId(), ex);
      }
    }
    return appointmentWishes;
  }

  /**
   * Finds this institution's wishes from the last 90 days that have no institution-symmetric key
   * copy yet. It decrypts each wish key with the institution key handler, encrypts it with the
   * login's private symmetric key and stores the result. It returns the backend's count, or 0
   * without any update call when none are found.
   */
  public int encryptAppointmentWishesSymmetrically() throws GeneralSecurityException {
    AppointmentWishFilter filter = new AppointmentWishFilter();
    filter.setHasSymmetricKeyInstitution(false);
    filter.setCgmUids(Collections.singleton(this.shell.getLoginState().getParticipantId()));
    filter.setCreatedOnAfter(DateTime.now().minusDays(90));
    Collection<AppointmentWishEncrypted> appointmentWishes = new HashSet<AppointmentWishEncrypted>();
    ListPage listPage = new ListPage(0, 500);
    do {
      Collection<AppointmentWishEncrypted> foundAppointmentWishes = this.appointmentServiceEncrypted.findAppointmentWishesByFilter(filter, listPage);
      appointmentWishes.addAll(foundAppointmentWishes);
      listPage.setStart(appointmentWishes.size());
      // Stops after a page shorter than 500. For example, pages of 500 and then 120 end the loop
      // after the second request.
      if (foundAppointmentWishes.size() < listPage.getRows()) break;
    } while (true);
    if (!CollectionUtils.isNotEmpty(appointmentWishes)) return 0;
    CryptoEngine crypto = CryptoEngine.getSoftwareCrypt();
    // the wish key is additionally stored encrypted with the institution's symmetric key
    for (AppointmentWishEncrypted appointmentWish : appointmentWishes) {
      byte[] appointmentWishKey = new InstitutionKeyHandler<AppointmentWishEncrypted>(this.shell).decryptKey(appointmentWish);
      appointmentWish.setSymmetricKeyInstitution(crypto.aesEncrypt(this.shell.getLoginState().getPrivateSymRC(), new byte[][]{appointmentWishKey}));
    }
    return this.appointmentServiceEncrypted.updateAppointmentWishesKey(appointmentWishes);
  }

  /**
   * Practice-only sync of one calendar's date range with an outside list. It validates the input,
   * loads the server's appointments in the range and matches them by id or else by exId. It then
   * decides what to create and update, and does this in batches of 300. Server appointments left
   * unmatched are changed as well.
   */
  public Collection<Appointment> synchronizeAppointments(@Nullable LocalDate from, @Nonnull LocalDate until, @Nonnull Collection<Appointment> toSync, @Nonnull String calendarExId) {
    if (this.shell.getLoginState().isParticipantLoggedIn() && this.shell.getLoginState().getUserType() == UserType.PRACTICE) {
      if (from == null) {
        from = LocalDate.now();
      }
      // Errors are gathered in a set so each message appears once, and all of them are thrown
      // together as one BadArgumentException.
      HashSet<String> errors = new HashSet<String>();
      if (from.isBefore(LocalDate.now())) {
        errors.add("From must be today or in the future!");
      }
      if (until.isBefore(from)) {
        errors.add("Until must be after or at the same day as from.");
      }
      for (Appointment appointment : toSync) {
        if (StringUtils.isBlank(appointment.getId()) && StringUtils.isBlank(appointment.getExId())) {
          errors.add("Some appointments are missing an id or exId.");
        }
        if (appointment.getDate() == null) {
          errors.add("Some appointments are missing a date.");
        }
        if (appointment.getTimeOffset() == null) {
          errors.add("Some appointments are missing a timeOffset.");
        }
        if (appointment.getTimeDuration() == null) {
          errors.add("Some appointments are missing a duration.");
        }
        if (appointment.getCalendarExId() == null) {
          // A missing calendarExId is filled into the caller's appointment before the check, so
          // only a conflicting value fails.
          appointment.setCalendarExId(calendarExId);
        }
        if (!StringUtils.equals(appointment.getCalendarExId(), calendarExId)) {
          errors.add(String.format("Some appointments do not match calendarExId %s.", calendarExId));
        }
        // Each date must satisfy from ≤ date < until. For example, from Monday and until Wednesday
        // accept Monday and Tuesday but reject Wednesday.
        if (from.isAfter(appointment.getDate()) || !until.isAfter(appointment.getDate())) {
          errors.add("Some appointments are out of the specified date range (mind that until is exclusive).");
        }
        if (!CollectionUtils.isNotEmpty(appointment.getReminders())) continue;
        for (Reminder reminder : appointment.getReminders()) {
          // A reminder channel must match a NotificationChannel name exactly, with case.
          if (StringUtils.isEmpty(reminder.getChannel()) || Arrays.stream(NotificationChannel.values()).noneMatch(c -> c.name().equals(reminder.getChannel()))) {
            errors.add(String.format("Some appointments have an illegal channel for a reminder: %s.", StringUtils.isEmpty(reminder.getChannel()) ? "empty" : reminder.getChannel()));
          }
          if (reminder.getUnit() != null) continue;
          errors.add("Some reminders are missing a unit.");
        }
      }
      if (CollectionUtils.isNotEmpty(errors)) {
        StringBuilder errorString = new StringBuilder();
        for (String error : errors) {
          errorString.append(error).append("\n");
        }
        throw new BadArgumentException(errorString.toString());
      }
      ListPage listPage = new ListPage(0, 100);
      AppointmentFilter filter = new AppointmentFilter();
      filter.setCalendarExIds(Collections.singleton(calendarExId));
      filter.setDateLaterThanOrEqual(from);
      filter.setDateEarlierThan(until);
      HashMap<String, Appointment> idPool = new HashMap<String, Appointment>();
      HashMap<String, Appointment> exIdPool = new HashMap<String, Appointment>();
      log.info("Querying the life server for appointments...");
      // Loads the range in pages of 100. For example, 250 appointments give pages of 100, 100 and
      // 50, and the page shorter than 100 ends the loop.
      do {
        Collection<Appointment> found;
        if ((found = this.findAppointmentsByFilter(filter, listPage)) == null) {
          found = Collections.emptySet();
        }
        listPage.setStart(listPage.getStart() + found.size());
        for (Appointment appointment : found) {
          idPool.put(appointment.getId(), appointment);
          if (StringUtils.isNotBlank(appointment.getExId())) {
            exIdPool.put(appointment.getExId(), appointment);
          }
        }
        if (found.size() != listPage.getRows()) break;
      } while (true);
      log.info("Found {} appointments on the server.", idPool.size());
      LinkedList<Appointment> toCreate = new LinkedList<Appointment>();
      LinkedList<Appointment> toUpdate = new LinkedList<Appointment>();
      for (Appointment fromOther : toSync) {
        Appointment fromLife;
        if (StringUtils.isNotBlank(fromOther.getId())) {
          fromLife = idPool.get(fromOther.getId());
        } else {
          fromLife = exIdPool.get(fromOther.getExId());
        }
        // A match takes the server id and encryption key. If the patient withdrew the appointment,
        // the server copy is set to CANCELLED and updated. Otherwise the incoming appointment is
        // updated only when AppointmentUtils finds changes.
        if (fromLife != null) {
          fromOther.setId(fromLife.getId());
          fromOther.setEncryptionKey(fromLife.getEncryptionKey());
          if (AppointmentStatus.WITHDRAWN.equals(fromLife.getStatus())) {
            log.info("Setting status of appointment {} to {} because it was withdrawn on the server  (probably by a patient).", fromLife.getId(), AppointmentStatus.CANCELLED);
            fromLife.setStatus(AppointmentStatus.CANCELLED);
            toUpdate.add(fromLife);
          } else {
            Set<AppointmentChangeType> updateChange = AppointmentUtils.updateAppointmentChangeType(fromLife, fromOther, this.shell);
            if (CollectionUtils.isNotEmpty(updateChange)) {
              toUpdate.add(fromOther);
            } else {
              log.info("Appointment {} has not changed on the server, it will be ignored.", fromLife.getId());
            }
          }
          // Removing matched entries leaves only unmatched server appointments in idPool, which
          // the leftover loop below works through.
          idPool.remove(fromLife.getId());
          exIdPool.remove(fromLife.getExId());
          continue;
        }
        // not within the loaded range, so look it up directly
        if (StringUtils.isNotEmpty(fromOther.getId())) {
          // An id not found in the loaded range is read directly; getAppointment throws when the
          // record cannot be decrypted.
          fromLife = this.getAppointment(fromOther.getId());
        } else {
          filter = new AppointmentFilter();
          filter.setCalendarExIds(Collections.singleton(calendarExId));
          filter.setExIds(Collections.singleton(fromOther.getExId()));
          Collection<Appointment> appointmentsByFilter = this.findAppointmentsByFilter(filter, null);
          if (CollectionUtils.isEmpty(appointmentsByFilter)) {
            log.info("Could not find appointment with exId {} on the server, it will be created.", fromOther.getExId());
            toCreate.add(fromOther);
            continue;
          }
          fromLife = appointmentsByFilter.iterator().next();
        }
        Set<AppointmentChangeType> updateChange = AppointmentUtils.updateAppointmentChangeType(fromLife, fromOther, this.shell);
        // A rejected or orphaned server appointment is reset to REQUESTED, and an INTERNAL change
        // is added so it is updated even when nothing else differs.
        if (AppointmentStatus.REJECTED.equals(fromLife.getStatus()) || AppointmentStatus.ORPHANED.equals(fromLife.getStatus())) {
          log.info("Appointment {} was rejected or orphaned on the server, it will be reset to {}.", fromLife.getId(), AppointmentStatus.REQUESTED);
          fromLife.setStatus(AppointmentStatus.REQUESTED);
          if (CollectionUtils.isEmpty(updateChange)) {
            updateChange = Collections.singleton(AppointmentChangeType.INTERNAL);
          }
        }
        if (CollectionUtils.isNotEmpty(updateChange)) {
          // For these directly looked-up appointments the server copy is what gets updated, not
          // the incoming one.
          toUpdate.add(fromLife);
          continue;
        }
        log.info("Appointment {} has not changed on the server, it will be ignored.", fromLife.getId());
      }
      // server appointments that were not matched by any item of toSync
      for (Appointment oldAppointment : idPool.values()) {
        // Only ACCEPTED leftovers are changed: with a patient they go back to REQUESTED and lose
        // their reminders, and without a patient they become ORPHANED.
        if (AppointmentStatus.ACCEPTED != oldAppointment.getStatus()) {
          log.info("Ignoring appointment {} from server because it has different state than \"{}\" and could not be matched to an appointment from the arguments.", oldAppointment.getId(), AppointmentStatus.ACCEPTED);
          continue;
        }
        if (oldAppointment.getPatient() != null) {
          log.info("Setting state of appointment {} to {} because it was accepted but no item of the toSync parameter.", oldAppointment.getId(), AppointmentStatus.REQUESTED);
          oldAppointment.setStatus(AppointmentStatus.REQUESTED);
          toUpdate.add(oldAppointment);
          oldAppointment.setReminders(null);
          continue;
        }
        log.info("Setting state of appointment {} to {} because it has no patient context and was no item of the toSync parameter. Its exId will be set to an empty String.", oldAppointment.getId(), AppointmentStatus.ORPHANED);
        oldAppointment.setStatus(AppointmentStatus.ORPHANED);
        toUpdate.add(oldAppointment);
      }
      int maxRecSize = 300;
      LinkedList<Appointment> synced = new LinkedList<Appointment>();
      // Works in slices of 300. For example, 650 to create give slices 0–300, 300–600 and 600–650,
      // logged as 0%, 46% and 92%.
      for (int start = 0; start < toCreate.size(); start += maxRecSize) {
        int end = Math.min(start + maxRecSize, toCreate.size());
        log.info("Creating new appointments... {}%.", start * 100 / toCreate.size());
        // New appointments are created without patient notification and without forced patient
        // data or validation.
        Collection<Appointment> appointments = this.createAppointments(toCreate.subList(start, end), false, false, false);
        synced.addAll(appointments);
      }
      log.info("Creating new appointments... done.");
      for (int start = 0; start < toUpdate.size(); start += maxRecSize) {
        int end = Math.min(start + maxRecSize, toUpdate.size());
        log.info("Updating existing appointments... {}%.", start * 100 / toUpdate.size());
        Collection<Appointment> appointments = this.updateAppointments(toUpdate.subList(start, end));
        synced.addAll(appointments);
      }
      log.info("Updating existing appointments... done.");
      log.info("Synchronization  complete.");
      return synced;
    }
    throw new NotLoggedInException();
  }

  /**
   * Chooses the key handler by user type: patient keys for patients and institution keys for
   * practices. Any other type throws ServiceException, which the callers that catch exceptions log
   * as a failed decryption.
   */
  private AppointmentWish getDecryptedAppointmentWish(AppointmentWishEncrypted encrypted) {
    KeyHandler<AppointmentWishEncrypted> keyHandler;
    UserType userType = this.shell.getLoginState().getUserType();
    if (UserType.PATIENT == userType) {
      keyHandler = new PatientKeyHandler<AppointmentWishEncrypted>(this.shell);
    } else {
      if (UserType.PRACTICE != userType) throw new ServiceException("User must be a PATIENT or PRACTICE but was " + userType);
      keyHandler = new InstitutionKeyHandler<AppointmentWishEncrypted>(this.shell);
    }
    return this.payloadDecryptor.decryptPayload(encrypted, null, AppointmentWish.class, null, keyHandler);
  }

  @Nonnull
  public SuggestionResponse getTopSpecialisations(@Nullable String city, @Nullable String letter, @Nullable String country) {
    return this.appointmentServiceEncrypted.getTopSpecialisations(city, letter, country);
  }

  @Nonnull
  public SuggestionResponse getTopCities(@Nullable String specialisation, @Nullable String letter, @Nullable String country) {
    return this.appointmentServiceEncrypted.getTopCities(specialisation, letter, country);
  }

  @Nonnull
  public SuggestionResponse getTopPostcodes(@Nullable String specialisation, @Nullable String letter, @Nullable String country) {
    return this.appointmentServiceEncrypted.getTopPostcodes(specialisation, letter, country);
  }

  @Override
  public long countPendingAppointments(@Nullable Collection<String> calendarExIds, @Nullable Boolean includeOldAppointments) {
    return this.appointmentServiceEncrypted.countPendingAppointments(calendarExIds, includeOldAppointments);
  }

  /**
   * At least one of institutionIds and physicianIds must be non-empty before the backend is
   * called.
   */
  @Nonnull
  public Collection<TimeLockSequence> findTimeLockSequencesByFilter(@Nonnull TimeLockSequenceFilter filter, @Nullable ListPage page) {
    LifePreconditions.checkNotNull(filter, "filter must be provided for findTimeLockSequencesByFilter");
    if (CollectionUtils.isEmpty(filter.getInstitutionIds()) && CollectionUtils.isEmpty(filter.getPhysicianIds())) {
      throw new BadArgumentException("institutionIds/physicianIds must be provided in the TimeLockSequenceFilter");
    }
    return this.appointmentServiceEncrypted.findTimeLockSequencesByFilter(filter, page);
  }

  /**
   * Practice-only. It needs the appointment's id, encryption key, patient with personal data, a
   * token and a mobile number. The SMS invitation carries the appointment id and the
   * Base64-encoded key as metadata, together with the patient's cgm id.
   */
  public void sendAppointmentInvitation(@Nonnull Appointment appointment, @Nonnull String token) {
    LifePreconditions.checkUserType(this.shell.getLoginState().getUserType(), UserType.PRACTICE, "This method should only be called by a practice.");
    LifePreconditions.checkNotNullOrEmpty(appointment, "appointment must be provided for sendAppointmentInvitation");
    LifePreconditions.checkNotNullOrEmpty(appointment.getId(), "appointment id must be provided for sendAppointmentInvitation");
    LifePreconditions.checkNotNullOrEmpty(appointment.getEncryptionKey(), "appointment encryption key must be provided for sendAppointmentInvitation");
    LifePreconditions.checkNotNullOrEmpty(appointment.getPatient(), "patient must be provided for sendAppointmentInvitation");
    LifePreconditions.checkNotNullOrEmpty(appointment.getPatient().getPersonalData(), "personalData must be provided for sendAppointmentInvitation");
    LifePreconditions.checkNotNullOrEmpty(token, "token must be provided for sendAppointmentInvitation");
    String destination = this.getPhoneNumberFromAppointment(appointment);
    LifePreconditions.checkNotNullOrEmpty(destination, "phone number must be provided for sendAppointmentInvitation");
    HashMap<String, String> metaData = new HashMap<String, String>();
    metaData.put("ONBOARDING_APPOINTMENT_ID", appointment.getId());
    metaData.put("ONBOARDING_APPOINTMENT_KEY", CryptoEngine.toBase64(appointment.getEncryptionKey()));
    this.shell.getAccountService().sendInvitationWithCgmIdBySms(destination, "CLICKDOC", appointment.getPatient().getCgmId(), token, metaData);
  }

  /**
   * Takes the mobile-phone telecom whose type code matches ignoring case; when there are several,
   * the last one wins, and null means none was found.
   */
  private String getPhoneNumberFromAppointment(@Nonnull Appointment appointment) {
    String destination = null;
    if (appointment.getPatient().getPersonalData().getTelecoms() != null) {
      for (Telecom telecom : appointment.getPatient().getPersonalData().getTelecoms()) {
        if (!telecom.getType().getCode().equalsIgnoreCase("PHONE_MOBILE") || telecom.getTelecomData() == null) continue;
        destination = telecom.getTelecomData();
      }
    }
    return destination;
  }

  @Override
  public String getServiceName() {
    return "LegacyAppointmentService";
  }

  @Nonnull
  public Collection<AppointmentWishType> findAppointmentWishTypes(@Nullable AppointmentWishTypeFilter filter) {
    return this.appointmentServiceEncrypted.findAppointmentWishTypes(filter);
  }

  @Nonnull
  public Collection<InstitutionSpecialisation> findSpecialisationsByCgmUids(@Nonnull Collection<String> institutionIds) {
    // Looks up the institutions' specialisations, loads every catalog they refer to, and attaches
    // the matching catalog entry to each specialisation.
    LifePreconditions.checkNotNullOrEmpty(institutionIds, "institutionIds must be provided for findSpecialisationsByCgmUids");
    ArrayList<CatalogEntry> catalogSpecialisations = new ArrayList<CatalogEntry>();
    Collection<InstitutionSpecialisation> institutionSpecialisations = this.shell.getBackendProxyFactory().createProxy("Practice", PracticeService.class, this.shell.getHttp(), false, this.practiceServiceAnalyzer).findSpecialisationsByCgmUids(institutionIds);
    Set<String> catalogIds = new HashSet<String>();
    for (InstitutionSpecialisation specialisation : institutionSpecialisations) {
      // The catalog id is the entry id's part before the first underscore plus "_Id". For example,
      // an entry id "X_123" gives catalog "X_Id", and the set makes each catalog load once.
      catalogIds.add(specialisation.getCatalogEntryId().split("_")[0] + "_Id");
    }
    for (String catalogId : catalogIds) {
      CatalogService catalogService = this.shell.getBackendProxyFactory().createProxy("Catalogs", CatalogService.class);
      Collection<CatalogEntry> specializations = catalogService.getAllEntriesWithLocale(catalogId, null, null, null);
      catalogSpecialisations.addAll(specializations);
    }
    this.addSpecialisationNameFromCatalog(catalogSpecialisations, institutionSpecialisations);
    return institutionSpecialisations;
  }

  /**
   * Attaches to each specialisation the catalog entry with exactly the same id; if several match,
   * the last one wins, and with no catalog entries nothing changes.
   */
  private void addSpecialisationNameFromCatalog(Collection<CatalogEntry> catalogEntries, Collection<InstitutionSpecialisation> specialisationsCode) {
    if (CollectionUtils.isNotEmpty(catalogEntries)) {
      for (InstitutionSpecialisation specialisation : specialisationsCode) {
        for (CatalogEntry catalogEntry : catalogEntries) {
          if (!StringUtils.equals(specialisation.getCatalogEntryId(), catalogEntry.getId())) continue;
          specialisation.setCatalogEntry(catalogEntry);
        }
      }
    }
  }

  /**
   * Like the one-argument form, but futureOnly is passed to the backend; records that decrypt to
   * null are left out.
   */
  @Override
  @Nonnull
  public Collection<Appointment> getAppointmentsByGroupId(@Nonnull String chainGroupId, boolean futureOnly) {
    LifePreconditions.checkNotNull(chainGroupId, "chainGroupId cannot be null");
    Collection<AppointmentEncrypted> appointmentEncrypted = this.appointmentServiceEncrypted.getAppointmentsByGroupId(chainGroupId, AppointmentUtils.getPseudonymForPatient(null, this.shell), futureOnly);
    ArrayList<Appointment> result = new ArrayList<Appointment>(appointmentEncrypted.size());
    for (AppointmentEncrypted a : appointmentEncrypted) {
      Appointment appointment = this.shell.getAppointmentCryptoService().getDecryptedAppointment(a, this.appointmentDetector, this.payloadDecryptor);
      if (appointment == null) continue;
      result.add(appointment);
    }
    return result;
  }
}
