// Stand-in for the platform's backend: Appointment AppointmentService (appointments, wishes, booking configs, proposals).
package standin.appointment;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.jalmenex.life.appointment.api.AppointmentService;
import com.jalmenex.life.appointment.dto.AppointmentChangeType;
import com.jalmenex.life.appointment.dto.AppointmentEncrypted;
import com.jalmenex.life.appointment.dto.AppointmentFilter;
import com.jalmenex.life.appointment.dto.AppointmentProposal;
import com.jalmenex.life.appointment.dto.AppointmentRequest;
import com.jalmenex.life.appointment.dto.AppointmentResponseResult;
import com.jalmenex.life.appointment.dto.AppointmentStatus;
import com.jalmenex.life.appointment.dto.AppointmentWishEncrypted;
import com.jalmenex.life.appointment.dto.AppointmentWishFilter;
import com.jalmenex.life.appointment.dto.AppointmentWishResponseEncrypted;
import com.jalmenex.life.appointment.dto.AppointmentWishState;
import com.jalmenex.life.appointment.dto.AuditlogAppointmentEncrypted;
import com.jalmenex.life.appointment.dto.AuditlogMetaData;
import com.jalmenex.life.appointment.dto.InstitutionBookingConfig;
import com.jalmenex.life.appointment.dto.AppointmentSearchResult;
import com.jalmenex.life.appointment.dto.AppointmentWishCallcenter;
import com.jalmenex.life.appointment.dto.AppointmentWishType;
import com.jalmenex.life.appointment.dto.AppointmentWishTypeFilter;
import com.jalmenex.life.appointment.dto.CalendarView;
import com.jalmenex.life.appointment.dto.FindAppointmentsRequest;
import com.jalmenex.life.appointment.dto.SearchIntentResponse;
import com.jalmenex.life.appointment.dto.TimeLockSequence;
import com.jalmenex.life.appointment.dto.TimeLockSequenceFilter;
import com.jalmenex.life.appointment.dto.Physician;
import com.jalmenex.life.appointment.dto.PhysicianInstitutionSearchRequest;
import com.jalmenex.life.appointment.dto.PhysicianSearchResult;
import com.jalmenex.life.appointment.dto.SearchParameter;
import com.jalmenex.life.common.dto.SearchTerm;
import com.jalmenex.life.common.dto.SuggestionRequest;
import com.jalmenex.life.common.dto.SuggestionResponse;
import com.jalmenex.life.practice.dto.Practice;
import com.jalmenex.life.shared.cdm.SearchLocation;
import standin.practice.PracticeServiceStandIn;
import com.jalmenex.life.appointment.dto.RequestAppointmentResponse;
import com.jalmenex.life.appointment.exceptions.AppointmentNotFoundException;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.communication.dto.Template;
import com.jalmenex.life.common.dto.SearchFilter;
import com.jalmenex.life.common.dto.UserType;
import com.jalmenex.life.common.exceptions.NotAuthorizedException;
import com.jalmenex.life.participant.dto.InstitutionConfig;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import standin.StandIn;
import standin.messaging.TemplateServiceStandIn;
import standin.participant.InstitutionAdminServiceStandIn;
import standin.security.AccountServiceStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AppointmentServiceStandIn extends StandIn<AppointmentService> {

    static final ObjectMapper JSON = new ObjectMapper().registerModule(new JodaModule())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    /** Statuses that wait for the practice's answer. */
    static final Set<AppointmentStatus> PENDING = Set.of(AppointmentStatus.REQUESTED,
            AppointmentStatus.ADJUSTED_REQUESTED, AppointmentStatus.ADJUSTED_CANCELLED, AppointmentStatus.WITHDRAWN);

    final Map<String, AppointmentEncrypted> appointments = new LinkedHashMap<>();
    private final List<AuditlogAppointmentEncrypted> auditlog = new CopyOnWriteArrayList<>();
    private final Map<String, AppointmentWishEncrypted> wishes = new LinkedHashMap<>();
    private final Map<String, InstitutionBookingConfig> bookingConfigs = new LinkedHashMap<>();
    private final Map<String, List<AppointmentProposal>> offered = new LinkedHashMap<>();

    // ---- what a practice sets up on the platform (booking configuration and the slots its calendar offers)

    public synchronized void setBookingConfig(String institutionId, InstitutionBookingConfig config) {
        bookingConfigs.put(institutionId, config);
    }

    public synchronized void offerProposals(String institutionId, List<AppointmentProposal> proposals) {
        offered.computeIfAbsent(institutionId, k -> new ArrayList<>()).addAll(proposals);
    }

    synchronized List<InstitutionBookingConfig> bookingConfigs() {
        return new ArrayList<>(bookingConfigs.values());
    }

    synchronized List<AppointmentProposal> offered() {
        return offered.values().stream().flatMap(List::stream).toList();
    }

    // ---- shared helpers

    static <T> T copy(T value) {
        return value == null ? null : JSON.convertValue(value, JSON.constructType(value.getClass()));
    }

    /** Copies the non-null properties of update onto stored: what an update doesn't send is kept. */
    static void merge(Object stored, Object update) {
        try {
            JSON.readerForUpdating(stored).readValue((JsonNode) JSON.valueToTree(update));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Who calls, null for nobody (an ad-hoc link). */
    String caller() {
        return session().participantId;
    }

    UserType myType() {
        AccountServiceStandIn.Account account = server.standIn(AccountServiceStandIn.class).account(caller());
        return account == null ? null : account.userType;
    }

    /** Who calls; NotLoggedInException for nobody. */
    String self() {
        return server.standIn(AccountServiceStandIn.class).current().participant.getId();
    }

    void requireLogin() {
        self();
    }

    static boolean hasPseudo(byte[] pseudo) {
        return pseudo != null && pseudo.length > 0;
    }

    /** A practice sees its institution's and its brokered appointments; others those of the pseudonym they send. */
    boolean readable(AppointmentEncrypted a, byte[] pseudo) {
        String me = caller();
        if (me != null && (me.equals(a.getInstitutionId()) || me.equals(a.getBrokerId()) || me.equals(a.getCreatedBy()))) {
            return true;
        }
        return hasPseudo(pseudo) && Arrays.equals(pseudo, a.getPseudo());
    }

    /** The practice of the appointment, or the patient whose pseudonym it carries (or any, when it has none yet). */
    boolean writable(AppointmentEncrypted stored, AppointmentEncrypted update) {
        return readable(stored, update.getPseudo()) || stored.getPseudo() == null
                || (update.getAdHocId() != null && Arrays.equals(update.getAdHocId(), stored.getAdHocId()));
    }

    synchronized AppointmentEncrypted stored(String id) {
        AppointmentEncrypted a = id == null ? null : appointments.get(id);
        if (a == null) {
            throw new AppointmentNotFoundException("no appointment " + id);
        }
        return a;
    }

    /** Copies of that page of the items. */
    static <T> List<T> page(Stream<T> items, ListPage page) {
        if (page != null && page.getStart() != null) {
            items = items.skip(page.getStart());
        }
        if (page != null && page.getRows() != null) {
            items = items.limit(page.getRows());
        }
        return items.map(AppointmentServiceStandIn::copy).collect(Collectors.toList());
    }

    synchronized List<AppointmentEncrypted> select(Predicate<AppointmentEncrypted> filter, ListPage page) {
        return page(appointments.values().stream().filter(filter), page);
    }

    /** Keeps a new appointment: a random id, the institution of a creating practice, who created it. */
    synchronized AppointmentEncrypted create(AppointmentEncrypted a, AppointmentStatus defaultStatus) {
        a.setId(UUID.randomUUID().toString());
        if (myType() == UserType.PRACTICE && a.getBrokerId() == null) {
            a.setInstitutionId(self());
        }
        a.setCreatedBy(caller());
        // an empty pseudonym is none: the SDK then leaves the patient a to-do to add it
        a.setPseudo(hasPseudo(a.getPseudo()) ? a.getPseudo() : null);
        if (a.getStatus() == null) {
            a.setStatus(defaultStatus);
        }
        appointments.put(a.getId(), a);
        log(a);
        return copy(a);
    }

    synchronized AppointmentEncrypted update(AppointmentEncrypted update) {
        AppointmentEncrypted stored = stored(update.getId());
        if (!writable(stored, update)) {
            throw new NotAuthorizedException("not allowed to change appointment " + update.getId());
        }
        update.setInstitutionId(null);
        update.setCreatedBy(null);
        update.setPseudo(hasPseudo(update.getPseudo()) ? update.getPseudo() : null);
        merge(stored, update);
        log(stored);
        return copy(stored);
    }

    private void log(AppointmentEncrypted a) {
        AuditlogAppointmentEncrypted entry = new AuditlogAppointmentEncrypted();
        entry.setAuditlogMetaData(new AuditlogMetaData());
        entry.setAppointmentEncrypted(copy(a));
        auditlog.add(entry);
    }

    static AppointmentResponseResult result(AppointmentEncrypted a) {
        AppointmentResponseResult r = new AppointmentResponseResult();
        r.setEncryptedAppointment(a);
        return r;
    }

    /** The platform's mail template for that purpose (the SDK mails the patient with it). */
    Template template(String purpose) {
        return server.standIn(TemplateServiceStandIn.class).template(purpose);
    }

    AppointmentResponseResult result(AppointmentEncrypted a, String mailPurpose) {
        AppointmentResponseResult r = result(a);
        r.setMessageTemplates(mailPurpose == null ? null : List.of(template(mailPurpose)));
        return r;
    }

    boolean autoAccepts(String institutionId) {
        InstitutionConfig config = server.standIn(InstitutionAdminServiceStandIn.class).getInstitutionConfig(institutionId);
        return "true".equalsIgnoreCase(config.getProperties().get("autoAcceptAppointments"));
    }

    /**
     * Takes the first request: keeps its appointment (REQUESTED, or AUTO_ACCEPTED where the institution auto-accepts).
     * Guests and ad-hoc links book without a login.
     */
    RequestAppointmentResponse book(AppointmentRequest request, AppointmentEncrypted original) {
        AppointmentEncrypted a = request.getAppointment();
        boolean auto = autoAccepts(a.getInstitutionId());
        a.setStatus(auto ? AppointmentStatus.AUTO_ACCEPTED
                : original != null ? AppointmentStatus.ADJUSTED_REQUESTED : AppointmentStatus.REQUESTED);
        AppointmentEncrypted stored = create(a, AppointmentStatus.REQUESTED);
        RequestAppointmentResponse response = new RequestAppointmentResponse();
        response.setRequestId(request.getRequestId());
        response.setAppointmentEncrypted(stored);
        response.setOriginalAppointment(original);
        response.setMessageTemplate(template("appointment request"));
        return response;
    }

    // ---- reading

    public Collection<AppointmentEncrypted> getAppointments(Collection<String> institutionIds, byte[] pseudonym,
            LocalDate start, LocalDate end, ListPage page, boolean includeSelfCreated) {
        requireLogin();
        return select(a -> readable(a, pseudonym)
                && (institutionIds == null || institutionIds.isEmpty() || institutionIds.contains(a.getInstitutionId()))
                && (includeSelfCreated || a.getInstitutionId() != null)
                && inRange(a.getDate(), start, end == null ? null : end.plusDays(1)), page);
    }

    static boolean inRange(LocalDate date, LocalDate from, LocalDate before) {
        return (from == null || (date != null && !date.isBefore(from)))
                && (before == null || (date != null && date.isBefore(before)));
    }

    public AppointmentEncrypted getAppointment(String appointmentId, byte[] pseudonym) {
        requireLogin();
        AppointmentEncrypted a = stored(appointmentId);
        // an empty pseudonym asks for an appointment by id alone (onboarding: the caller proves the key)
        if (hasPseudo(pseudonym) && !readable(a, pseudonym)) {
            throw new AppointmentNotFoundException("no appointment " + appointmentId);
        }
        return copy(a);
    }

    public Collection<AppointmentEncrypted> getAppointmentsById(Collection<String> appointmentIds, byte[] pseudonym) {
        requireLogin();
        return select(a -> appointmentIds.contains(a.getId()) && readable(a, pseudonym), null);
    }

    public Collection<AppointmentEncrypted> getAppointmentsByGroupId(String chainGroupId, byte[] pseudonym,
            boolean futureOnly) {
        requireLogin();
        return select(a -> chainGroupId.equals(a.getChainGroupId()) && readable(a, pseudonym)
                && (!futureOnly || inRange(a.getDate(), LocalDate.now(), null)), null);
    }

    public Collection<AppointmentEncrypted> getAdHocAppointments(byte[] adHocId) {
        return select(a -> a.getAdHocId() != null && Arrays.equals(a.getAdHocId(), adHocId), null);
    }

    public Collection<AppointmentEncrypted> getPendingAppointments(Collection<String> calendarExIds,
            Boolean includeOldAppointments) {
        return select(pending(calendarExIds, includeOldAppointments), null);
    }

    public long countPendingAppointments(Collection<String> calendarExIds, Boolean includeOldAppointments) {
        return getPendingAppointments(calendarExIds, includeOldAppointments).size();
    }

    private Predicate<AppointmentEncrypted> pending(Collection<String> calendarExIds, Boolean includeOld) {
        requireLogin();
        return a -> self().equals(a.getInstitutionId()) && PENDING.contains(a.getStatus())
                && (calendarExIds == null || calendarExIds.isEmpty() || calendarExIds.contains(a.getCalendarExId()))
                && (Boolean.TRUE.equals(includeOld) || inRange(a.getDate(), LocalDate.now(), null));
    }

    public Collection<AppointmentEncrypted> findAppointmentsByFilter(AppointmentFilter filter, ListPage page) {
        return select(matches(filter), page);
    }

    public long countAppointmentsByFilter(AppointmentFilter filter) {
        return select(matches(filter), null).size();
    }

    private Predicate<AppointmentEncrypted> matches(AppointmentFilter f) {
        if (myType() != UserType.PRACTICE) {
            throw new NotAuthorizedException("only a practice may search appointments");
        }
        return a -> self().equals(a.getInstitutionId())
                && (f.getIds() == null || f.getIds().contains(a.getId()))
                && (f.getExIds() == null || f.getExIds().contains(a.getExId()))
                && (f.getCalendarExIds() == null || f.getCalendarExIds().contains(a.getCalendarExId()))
                && (f.getStatus() == null || f.getStatus().contains(a.getStatus()))
                && inRange(a.getDate(), f.getDateLaterThanOrEqual(), f.getDateEarlierThan())
                && (f.getHasSymmetricKeyInstitution() == null
                        || f.getHasSymmetricKeyInstitution() == (a.getSymmetricKeyInstitution() != null))
                && (f.getOwnerIdEncrypted() == null || Arrays.equals(f.getOwnerIdEncrypted(), a.getOwnerIdEncrypted()))
                && (!hasPseudo(f.getPseudo()) || Arrays.equals(f.getPseudo(), a.getPseudo()));
    }

    // ---- booking configuration and proposals

    public synchronized InstitutionBookingConfig getBookingConfig(String institutionId, String recallId) {
        return bookingConfigs.get(institutionId);
    }

    public InstitutionBookingConfig getCompleteBookingConfig(String institutionId, String recallId) {
        return getBookingConfig(institutionId, recallId);
    }

    public synchronized Map<String, InstitutionBookingConfig> findBookingConfigs(List<String> institutionIds,
            String recallId, boolean completeBooking) {
        Map<String, InstitutionBookingConfig> result = new LinkedHashMap<>();
        institutionIds.stream().filter(bookingConfigs::containsKey).forEach(id -> result.put(id, bookingConfigs.get(id)));
        return result;
    }

    /** The offered slots of those types in the date range and time window that no live appointment takes. */
    synchronized List<AppointmentProposal> free(String institutionId, Collection<String> typeIds, LocalDate start,
            LocalDate endExclusive, LocalTime from, LocalTime until) {
        return offered.getOrDefault(institutionId, List.of()).stream()
                .filter(p -> typeIds == null || typeIds.contains(p.getType().getId()))
                .filter(p -> inRange(p.getDate(), start, endExclusive))
                .filter(p -> (from == null || !p.getTime().isBefore(from)) && (until == null || !p.getTime().isAfter(until)))
                .filter(p -> appointments.values().stream().noneMatch(a -> taken(a, institutionId, p)))
                .sorted(Comparator.comparing(AppointmentProposal::getDate).thenComparing(AppointmentProposal::getTime))
                .map(AppointmentServiceStandIn::copy).collect(Collectors.toList());
    }

    private static boolean taken(AppointmentEncrypted a, String institutionId, AppointmentProposal p) {
        return institutionId.equals(a.getInstitutionId()) && p.getDate().equals(a.getDate())
                && Objects.equals(p.getTimeOffset(), a.getTimeOffset())
                && !Set.of(AppointmentStatus.REJECTED, AppointmentStatus.REMOTE_REJECTED, AppointmentStatus.CANCELLED,
                        AppointmentStatus.ADJUSTED_CANCELLED, AppointmentStatus.WITHDRAWN).contains(a.getStatus());
    }

    public List<AppointmentProposal> getNextPossibleProposals(String institutionId, Collection<String> typeIds,
            LocalDate startDate, LocalDate endDate, LocalTime from, LocalTime until, ListPage page) {
        List<AppointmentProposal> all = free(institutionId, typeIds, startDate, endDate.plusDays(1), from, until);
        int first = page == null || page.getStart() == null ? 0 : Math.min(page.getStart(), all.size());
        int rows = page == null || page.getRows() == null ? all.size() : page.getRows();
        return new ArrayList<>(all.subList(first, Math.min(all.size(), first + rows)));
    }

    public List<AppointmentProposal> getAppointmentProposals(String institutionId, List<String> typeIds,
            LocalDate startDate, LocalDate endDate, LocalTime from, LocalTime until, Integer maxDays) {
        List<AppointmentProposal> all = free(institutionId, typeIds, startDate, endDate.plusDays(1), from, until);
        List<LocalDate> days = all.stream().map(AppointmentProposal::getDate).distinct()
                .limit(maxDays == null ? Long.MAX_VALUE : maxDays).toList();
        return all.stream().filter(p -> days.contains(p.getDate())).collect(Collectors.toList());
    }

    public List<LocalDate> getNextPossibleAppointmentDays(String institutionId, Collection<String> typeIds,
            LocalDate startDateInclusive, LocalDate endDateExclusive) {
        return free(institutionId, typeIds, startDateInclusive, endDateExclusive, null, null).stream()
                .map(AppointmentProposal::getDate).distinct().collect(Collectors.toList());
    }

    // ---- a patient books, re-books, edits and deletes

    public RequestAppointmentResponse requestAppointment(List<AppointmentRequest> requests) {
        return book(requests.get(0), null);
    }

    public synchronized RequestAppointmentResponse adjustAppointment(List<AppointmentRequest> requests,
            String oldAppointmentId) {
        AppointmentEncrypted old = stored(oldAppointmentId);
        if (!writable(old, requests.get(0).getAppointment())) {
            throw new NotAuthorizedException("not allowed to change appointment " + oldAppointmentId);
        }
        AppointmentEncrypted original = copy(old);
        old.setStatus(AppointmentStatus.ADJUSTED_CANCELLED);
        log(old);
        return book(requests.get(0), original);
    }

    public Collection<AppointmentEncrypted> updateAppointment(Collection<AppointmentEncrypted> appointments) {
        requireLogin();
        return appointments.stream().map(this::update).collect(Collectors.toList());
    }

    public Collection<AppointmentEncrypted> updateAppointmentSymmetricKeyInstitution(
            Collection<AppointmentEncrypted> appointments) {
        return updateAppointment(appointments.stream().map(a -> {
            AppointmentEncrypted key = new AppointmentEncrypted();
            key.setId(a.getId());
            key.setSymmetricKeyInstitution(a.getSymmetricKeyInstitution());
            return key;
        }).toList());
    }

    public synchronized void deleteAppointments(Collection<AppointmentEncrypted> toDelete) {
        for (AppointmentEncrypted a : toDelete) {
            if (writable(stored(a.getId()), a)) {
                appointments.remove(a.getId());
            }
        }
    }

    // ---- a practice creates, processes and adjusts

    public Collection<AppointmentResponseResult> createAppointments(Collection<AppointmentEncrypted> appointments) {
        requireLogin();
        return appointments.stream().map(a -> result(create(a, AppointmentStatus.ACCEPTED), "appointment created"))
                .collect(Collectors.toList());
    }

    public Collection<AppointmentResponseResult> createValidAppointments(Collection<AppointmentEncrypted> appointments) {
        return createAppointments(appointments);
    }

    public Collection<AppointmentResponseResult> processAppointment(Collection<AppointmentEncrypted> appointments,
            boolean skipNotification) {
        return updateAppointment(appointments).stream()
                .map(a -> result(a, skipNotification ? null : "appointment " + a.getStatus())).collect(Collectors.toList());
    }

    public Collection<AppointmentResponseResult> adjustAppointmentPractice(Collection<AppointmentEncrypted> appointments,
            Map<String, AppointmentChangeType> changeTypes) {
        return processAppointment(appointments, false);
    }

    // ---- audit log: every state an appointment was kept in, for its practice

    public long countAppointmentsAuditlog(Collection<SearchFilter> searchFilters) {
        return searchAppointmentsAuditlog(searchFilters, null).size();
    }

    public Collection<AuditlogAppointmentEncrypted> searchAppointmentsAuditlog(Collection<SearchFilter> searchFilters,
            Integer pagination) {
        requireLogin();
        String me = self();
        return auditlog.stream().filter(e -> me.equals(e.getAppointmentEncrypted().getInstitutionId())
                && searchFilters.stream().allMatch(f -> matches(f, JSON.valueToTree(e.getAppointmentEncrypted()))))
                .collect(Collectors.toList());
    }

    /** The appointment's field of that name is one of the values, or within from..to (as text). */
    private static boolean matches(SearchFilter f, JsonNode appointment) {
        String value = appointment.path(f.getField()).asText(null);
        return value != null && (f.getValues() == null || f.getValues().contains(value))
                && (f.getFrom() == null || value.compareTo(f.getFrom()) >= 0)
                && (f.getTo() == null || value.compareTo(f.getTo()) <= 0);
    }

    // ---- appointment wishes

    public synchronized Collection<AppointmentWishResponseEncrypted> createAppointmentWishes(
            Collection<AppointmentWishEncrypted> appointmentWishes) {
        requireLogin();
        List<AppointmentWishResponseEncrypted> result = new ArrayList<>();
        for (AppointmentWishEncrypted w : appointmentWishes) {
            w.setId(UUID.randomUUID().toString());
            w.setState(w.getState() == null ? AppointmentWishState.NEW : w.getState());
            w.setCreatedOn(DateTime.now());
            w.setModifiedOn(w.getCreatedOn());
            wishes.put(w.getId(), w);
            result.add(wishResponse(w));
        }
        return result;
    }

    private static AppointmentWishResponseEncrypted wishResponse(AppointmentWishEncrypted w) {
        AppointmentWishResponseEncrypted r = new AppointmentWishResponseEncrypted();
        r.setAppointmentWishEncrypted(copy(w));
        return r;
    }

    private boolean wishReadable(AppointmentWishEncrypted w) {
        return self().equals(w.getInstitutionId()) || self().equals(w.getRequestedInstitutionId());
    }

    private synchronized AppointmentWishEncrypted wish(String id) {
        AppointmentWishEncrypted w = wishes.get(id);
        if (w == null) {
            throw new AppointmentNotFoundException("no appointment wish " + id);
        }
        return w;
    }

    public synchronized Collection<AppointmentWishResponseEncrypted> updateAppointmentWishes(
            Collection<AppointmentWishEncrypted> appointmentWishes) {
        List<AppointmentWishResponseEncrypted> result = new ArrayList<>();
        for (AppointmentWishEncrypted update : appointmentWishes) {
            AppointmentWishEncrypted stored = wish(update.getId());
            if (!wishReadable(stored)) {
                throw new NotAuthorizedException("not allowed to change appointment wish " + update.getId());
            }
            update.setInstitutionId(null);
            update.setCreatedOn(null);
            merge(stored, update);
            stored.setModifiedOn(DateTime.now());
            result.add(wishResponse(stored));
        }
        return result;
    }

    public int updateAppointmentWishesKey(Collection<AppointmentWishEncrypted> appointmentWishes) {
        List<AppointmentWishEncrypted> keys = appointmentWishes.stream().map(w -> {
            AppointmentWishEncrypted key = new AppointmentWishEncrypted();
            key.setId(w.getId());
            key.setSymmetricKeyInstitution(w.getSymmetricKeyInstitution());
            return key;
        }).toList();
        return updateAppointmentWishes(keys).size();
    }

    public synchronized AppointmentWishResponseEncrypted acceptAppointmentWish(String appointmentWishId,
            AppointmentEncrypted appointment) {
        AppointmentWishEncrypted w = wish(appointmentWishId);
        if (!wishReadable(w)) {
            throw new NotAuthorizedException("not allowed to accept appointment wish " + appointmentWishId);
        }
        w.setState(AppointmentWishState.ACCEPTED);
        w.setModifiedOn(DateTime.now());
        AppointmentWishResponseEncrypted r = wishResponse(w);
        r.setAppointmentResponseResult(result(create(appointment, AppointmentStatus.ACCEPTED)));
        return r;
    }

    private synchronized List<AppointmentWishEncrypted> selectWishes(Predicate<AppointmentWishEncrypted> filter,
            ListPage page) {
        requireLogin();
        return page(wishes.values().stream().filter(filter), page);
    }

    public Collection<AppointmentWishEncrypted> findAppointmentWishesByIds(Set<String> ids, ListPage page) {
        return selectWishes(w -> ids.contains(w.getId()) && wishReadable(w), page);
    }

    public Collection<AppointmentWishEncrypted> findAppointmentWishesByInstitutions(Collection<String> institutionIds,
            DateTime since, Set<byte[]> pseudonyms, ListPage page) {
        boolean byPseudonym = pseudonyms != null && !pseudonyms.isEmpty();
        return selectWishes(w -> (byPseudonym ? pseudonyms.stream().anyMatch(p -> Arrays.equals(p, w.getPseudo()))
                        : wishReadable(w))
                && (institutionIds == null || institutionIds.contains(w.getInstitutionId()))
                && (since == null || !w.getModifiedOn().isBefore(since)), page);
    }

    public Collection<AppointmentWishEncrypted> findAppointmentWishesForPseudonym(byte[] pseudonym, ListPage page) {
        return selectWishes(w -> hasPseudo(pseudonym) && Arrays.equals(pseudonym, w.getPseudo()), page);
    }

    public long countAppointmentWishesByFilter(AppointmentWishFilter filter) {
        return findAppointmentWishesByFilter(filter, null).size();
    }

    public Collection<AppointmentWishEncrypted> findAppointmentWishesByFilter(AppointmentWishFilter f, ListPage page) {
        return selectWishes(w -> wishReadable(w)
                && (f.getCgmUids() == null || f.getCgmUids().contains(w.getInstitutionId()))
                && (f.getCreatedOnAfter() == null || w.getCreatedOn().isAfter(f.getCreatedOnAfter()))
                && (f.getHasSymmetricKeyInstitution() == null
                        || f.getHasSymmetricKeyInstitution() == (w.getSymmetricKeyInstitution() != null)), page);
    }

    // ---- directory and search: the physicians are the practices registered (of the booking configs); nothing indexed

    public Practice findPhysician(String physicianId) {
        return server.standIn(PracticeServiceStandIn.class).practice(physicianId);
    }

    public Collection<Practice> findPhysiciansByIds(Collection<String> ids) {
        return ids.stream().map(this::findPhysician).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /** The physicians of those institutions' booking configs (the stand-in's physicians carry no ex ids: all of them). */
    public synchronized List<Physician> findPhysiciansByInstitutionAndExId(
            Map<String, Collection<String>> institutionPhysicianExIds) {
        return institutionPhysicianExIds.keySet().stream().map(bookingConfigs::get)
                .filter(c -> c != null && c.getPhysicians() != null).flatMap(c -> c.getPhysicians().stream())
                .collect(Collectors.toList());
    }

    public PhysicianSearchResult searchPhysicians(String country, SearchLocation location, Collection<SearchTerm> terms,
            Collection<SearchFilter> filters, Collection<SearchParameter> parameters, Collection<String> fields,
            ListPage page) {
        return new PhysicianSearchResult();
    }

    public AppointmentSearchResult searchAppointments(String country, SearchLocation location,
            Collection<SearchTerm> terms, Collection<SearchFilter> filters, Collection<SearchParameter> parameters,
            Collection<String> fields, ListPage page) {
        return new AppointmentSearchResult();
    }

    public PhysicianSearchResult searchPhysiciansAndInstitutions(PhysicianInstitutionSearchRequest request) {
        return new PhysicianSearchResult();
    }

    public List<SuggestionResponse> findSuggestions(String country, SearchLocation location, SuggestionRequest request,
            Collection<SearchFilter> filters) {
        return new ArrayList<>();
    }

    // online payment of appointments: kept by the OnlinePayment stand-in (nothing is ever paid)

    public com.jalmenex.life.onlinepayment.dto.response.AccountAuthorizationResponse authorizeStripeConnect(String physicianId) {
        return server.standIn(standin.onlinepayment.StripeServiceStandIn.class).authorize(physicianId);
    }

    public String disconnectStripeAccount(String physicianId) {
        return server.standIn(standin.onlinepayment.StripeServiceStandIn.class).authorize(physicianId).getPhysicianId();
    }

    public com.jalmenex.life.onlinepayment.dto.response.PaymentIntentResponse requestOnlinePayment(
            com.jalmenex.life.appointment.dto.AppointmentPaymentDetails details) {
        return server.standIn(standin.onlinepayment.StripeServiceStandIn.class).intent(details, false);
    }

    public com.jalmenex.life.onlinepayment.dto.response.PaymentIntentResponse cancelOnlinePayment(
            com.jalmenex.life.appointment.dto.AppointmentPaymentDetails details) {
        return server.standIn(standin.onlinepayment.StripeServiceStandIn.class).intent(details, true);
    }

    public SearchIntentResponse suggestSearchIntent(String country, String query) {
        return new SearchIntentResponse();
    }

    public SearchIntentResponse suggestAutocomplete(String country, String text, String location) {
        return new SearchIntentResponse();
    }

    public List<SuggestionResponse> findSpecificSuggestions(String country, SuggestionRequest request,
            Collection<SearchFilter> filters) {
        return new ArrayList<>();
    }

    public List<SuggestionResponse> findSpecificSuggestionsByLocation(String country, SuggestionRequest request,
            Collection<SearchFilter> filters, SearchLocation location) {
        return new ArrayList<>();
    }

    public List<SuggestionResponse> findOnefieldSuggestions(String country, String text, SearchLocation location) {
        return new ArrayList<>();
    }

    public SuggestionResponse getTopSpecialisations(String city, String letter, String country) {
        return new SuggestionResponse();
    }

    public SuggestionResponse getTopCities(String specialisation, String letter, String country) {
        return new SuggestionResponse();
    }

    public SuggestionResponse getTopPostcodes(String specialisation, String letter, String country) {
        return new SuggestionResponse();
    }

    /** Slots and time locks come from the practices' calendars, which the stand-in doesn't keep: none. */
    public CalendarView findFirstAvailableSlots(FindAppointmentsRequest request) {
        return new CalendarView();
    }

    public Map<String, CalendarView> findAvailableAppointmentSlots(FindAppointmentsRequest request) {
        return new LinkedHashMap<>();
    }

    public Collection<TimeLockSequence> findTimeLockSequencesByFilter(TimeLockSequenceFilter filter, ListPage page) {
        return new ArrayList<>();
    }

    public Collection<AppointmentWishType> findAppointmentWishTypes(AppointmentWishTypeFilter filter) {
        return new ArrayList<>();
    }

    /** Usage data and call-center wishes are kept as sent. */
    public final List<Object> collected = new CopyOnWriteArrayList<>();

    public boolean collect(Map<String, Object> payload) {
        return collected.add(payload);
    }

    public void createAppointmentWishForCallcenter(AppointmentWishCallcenter appointmentWish) {
        collected.add(appointmentWish);
    }
}
