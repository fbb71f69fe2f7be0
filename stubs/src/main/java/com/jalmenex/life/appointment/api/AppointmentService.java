// Stand-in for the platform's API: appointment backend service.
package com.jalmenex.life.appointment.api;

import com.jalmenex.life.appointment.dto.AppointmentChangeType;
import com.jalmenex.life.appointment.dto.AppointmentEncrypted;
import com.jalmenex.life.appointment.dto.AppointmentFilter;
import com.jalmenex.life.appointment.dto.AppointmentPaymentDetails;
import com.jalmenex.life.appointment.dto.AppointmentProposal;
import com.jalmenex.life.appointment.dto.AppointmentRequest;
import com.jalmenex.life.appointment.dto.AppointmentResponseResult;
import com.jalmenex.life.appointment.dto.AppointmentSearchResult;
import com.jalmenex.life.appointment.dto.AppointmentWishCallcenter;
import com.jalmenex.life.appointment.dto.AppointmentWishEncrypted;
import com.jalmenex.life.appointment.dto.AppointmentWishFilter;
import com.jalmenex.life.appointment.dto.AppointmentWishResponseEncrypted;
import com.jalmenex.life.appointment.dto.AppointmentWishType;
import com.jalmenex.life.appointment.dto.AppointmentWishTypeFilter;
import com.jalmenex.life.appointment.dto.AuditlogAppointmentEncrypted;
import com.jalmenex.life.appointment.dto.CalendarView;
import com.jalmenex.life.appointment.dto.FindAppointmentsRequest;
import com.jalmenex.life.appointment.dto.InstitutionBookingConfig;
import com.jalmenex.life.appointment.dto.Physician;
import com.jalmenex.life.appointment.dto.PhysicianInstitutionSearchRequest;
import com.jalmenex.life.appointment.dto.PhysicianSearchResult;
import com.jalmenex.life.appointment.dto.RequestAppointmentResponse;
import com.jalmenex.life.appointment.dto.SearchIntentResponse;
import com.jalmenex.life.appointment.dto.SearchParameter;
import com.jalmenex.life.appointment.dto.TimeLockSequence;
import com.jalmenex.life.appointment.dto.TimeLockSequenceFilter;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.common.dto.SearchFilter;
import com.jalmenex.life.common.dto.SearchTerm;
import com.jalmenex.life.common.dto.SuggestionRequest;
import com.jalmenex.life.common.dto.SuggestionResponse;
import com.jalmenex.life.onlinepayment.dto.response.AccountAuthorizationResponse;
import com.jalmenex.life.onlinepayment.dto.response.PaymentIntentResponse;
import com.jalmenex.life.practice.dto.Practice;
import com.jalmenex.life.shared.cdm.SearchLocation;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public interface AppointmentService {
    Collection<AppointmentEncrypted> getAppointments(Collection<String> institutionIds, byte[] pseudonym, LocalDate start, LocalDate end, ListPage page, boolean includeSelfCreated);

    AppointmentEncrypted getAppointment(String appointmentId, byte[] pseudonym);

    Collection<AppointmentEncrypted> getAppointmentsById(Collection<String> appointmentIds, byte[] pseudonym);

    Collection<AppointmentEncrypted> getAppointmentsByGroupId(String chainGroupId, byte[] pseudonym, boolean futureOnly);

    Collection<AppointmentEncrypted> getAdHocAppointments(byte[] adHocId);

    Collection<AppointmentEncrypted> getPendingAppointments(Collection<String> calendarExIds, Boolean includeOldAppointments);

    long countPendingAppointments(Collection<String> calendarExIds, Boolean includeOldAppointments);

    Collection<AppointmentEncrypted> findAppointmentsByFilter(AppointmentFilter filter, ListPage page);

    long countAppointmentsByFilter(AppointmentFilter filter);

    InstitutionBookingConfig getBookingConfig(String institutionId, String recallId);

    InstitutionBookingConfig getCompleteBookingConfig(String institutionId, String recallId);

    Map<String, InstitutionBookingConfig> findBookingConfigs(List<String> institutionIds, String recallId, boolean completeBooking);

    List<AppointmentProposal> getNextPossibleProposals(String institutionId, Collection<String> typeIds, LocalDate startDate, LocalDate endDate, LocalTime from, LocalTime until, ListPage page);

    List<AppointmentProposal> getAppointmentProposals(String institutionId, List<String> typeIds, LocalDate startDate, LocalDate endDate, LocalTime from, LocalTime until, Integer maxDays);

    List<LocalDate> getNextPossibleAppointmentDays(String institutionId, Collection<String> typeIds, LocalDate startDateInclusive, LocalDate endDateExclusive);

    CalendarView findFirstAvailableSlots(FindAppointmentsRequest request);

    Map<String, CalendarView> findAvailableAppointmentSlots(FindAppointmentsRequest request);

    Collection<TimeLockSequence> findTimeLockSequencesByFilter(TimeLockSequenceFilter filter, ListPage page);

    RequestAppointmentResponse requestAppointment(List<AppointmentRequest> requests);

    RequestAppointmentResponse adjustAppointment(List<AppointmentRequest> requests, String oldAppointmentId);

    Collection<AppointmentResponseResult> createAppointments(Collection<AppointmentEncrypted> appointments);

    Collection<AppointmentResponseResult> createValidAppointments(Collection<AppointmentEncrypted> appointments);

    Collection<AppointmentEncrypted> updateAppointment(Collection<AppointmentEncrypted> appointments);

    Collection<AppointmentEncrypted> updateAppointmentSymmetricKeyInstitution(Collection<AppointmentEncrypted> appointments);

    Collection<AppointmentResponseResult> processAppointment(Collection<AppointmentEncrypted> appointments, boolean skipNotification);

    Collection<AppointmentResponseResult> adjustAppointmentPractice(Collection<AppointmentEncrypted> appointments, Map<String, AppointmentChangeType> changeTypes);

    void deleteAppointments(Collection<AppointmentEncrypted> appointments);

    long countAppointmentsAuditlog(Collection<SearchFilter> searchFilters);

    Collection<AuditlogAppointmentEncrypted> searchAppointmentsAuditlog(Collection<SearchFilter> searchFilters, Integer pagination);

    PhysicianSearchResult searchPhysicians(String country, SearchLocation location, Collection<SearchTerm> terms, Collection<SearchFilter> filters, Collection<SearchParameter> parameters, Collection<String> fields, ListPage page);

    AppointmentSearchResult searchAppointments(String country, SearchLocation location, Collection<SearchTerm> terms, Collection<SearchFilter> filters, Collection<SearchParameter> parameters, Collection<String> fields, ListPage page);

    PhysicianSearchResult searchPhysiciansAndInstitutions(PhysicianInstitutionSearchRequest request);

    Collection<Practice> findPhysiciansByIds(Collection<String> ids);

    Practice findPhysician(String physicianId);

    List<Physician> findPhysiciansByInstitutionAndExId(Map<String, Collection<String>> institutionPhysicianExIds);

    SearchIntentResponse suggestSearchIntent(String country, String query);

    SearchIntentResponse suggestAutocomplete(String country, String text, String location);

    List<SuggestionResponse> findSuggestions(String country, SearchLocation location, SuggestionRequest request, Collection<SearchFilter> filters);

    List<SuggestionResponse> findSpecificSuggestions(String country, SuggestionRequest request, Collection<SearchFilter> filters);

    List<SuggestionResponse> findSpecificSuggestionsByLocation(String country, SuggestionRequest request, Collection<SearchFilter> filters, SearchLocation location);

    List<SuggestionResponse> findOnefieldSuggestions(String country, String text, SearchLocation location);

    SuggestionResponse getTopSpecialisations(String city, String letter, String country);

    SuggestionResponse getTopCities(String specialisation, String letter, String country);

    SuggestionResponse getTopPostcodes(String specialisation, String letter, String country);

    boolean collect(Map<String, Object> payload);

    void createAppointmentWishForCallcenter(AppointmentWishCallcenter appointmentWish);

    Collection<AppointmentWishResponseEncrypted> createAppointmentWishes(Collection<AppointmentWishEncrypted> appointmentWishes);

    Collection<AppointmentWishResponseEncrypted> updateAppointmentWishes(Collection<AppointmentWishEncrypted> appointmentWishes);

    int updateAppointmentWishesKey(Collection<AppointmentWishEncrypted> appointmentWishes);

    AppointmentWishResponseEncrypted acceptAppointmentWish(String appointmentWishId, AppointmentEncrypted appointment);

    Collection<AppointmentWishEncrypted> findAppointmentWishesByIds(Set<String> ids, ListPage page);

    Collection<AppointmentWishEncrypted> findAppointmentWishesByInstitutions(Collection<String> institutionIds, DateTime since, Set<byte[]> pseudonyms, ListPage page);

    Collection<AppointmentWishEncrypted> findAppointmentWishesForPseudonym(byte[] pseudonym, ListPage page);

    long countAppointmentWishesByFilter(AppointmentWishFilter filter);

    Collection<AppointmentWishEncrypted> findAppointmentWishesByFilter(AppointmentWishFilter filter, ListPage page);

    Collection<AppointmentWishType> findAppointmentWishTypes(AppointmentWishTypeFilter filter);

    AccountAuthorizationResponse authorizeStripeConnect(String physicianId);

    String disconnectStripeAccount(String physicianId);

    PaymentIntentResponse requestOnlinePayment(AppointmentPaymentDetails paymentDetails);

    PaymentIntentResponse cancelOnlinePayment(AppointmentPaymentDetails paymentDetails);
}
