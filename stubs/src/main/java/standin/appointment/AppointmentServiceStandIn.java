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
import com.jalmenex.life.shared.cdm.Address;
import com.jalmenex.life.shared.cdm.Coordinate;
import com.jalmenex.life.shared.cdm.SearchLocation;
import com.jalmenex.life.catalogs.dto.CatalogEntry;
import standin.catalogs.CatalogServiceStandIn;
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
import java.util.Locale;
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


    /** Copies the non-null properties of update onto stored: what an update doesn't send is kept. */
    public static void merge(Object stored, Object update) {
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

    /** Statuses whose appointment no longer takes its time. */
    static final Set<AppointmentStatus> GONE = Set.of(AppointmentStatus.REJECTED, AppointmentStatus.REMOTE_REJECTED,
            AppointmentStatus.CANCELLED, AppointmentStatus.ADJUSTED_CANCELLED, AppointmentStatus.WITHDRAWN);

    private static boolean taken(AppointmentEncrypted a, String institutionId, AppointmentProposal p) {
        return institutionId.equals(a.getInstitutionId()) && p.getDate().equals(a.getDate())
                && Objects.equals(p.getTimeOffset(), a.getTimeOffset()) && !GONE.contains(a.getStatus());
    }

    static int linkOrder(AppointmentProposal p) {
        return p.getChainLinkOrder() == null ? 1 : p.getChainLinkOrder();
    }

    /** The free offered slots (from today) of that chain, by date and time. */
    synchronized List<AppointmentProposal> freeOfChain(String chainId) {
        return offered.keySet().stream().flatMap(id -> free(id, null, LocalDate.now(), null, null, null).stream())
                .filter(p -> chainId.equals(p.getChainId()))
                .sorted(Comparator.comparing(AppointmentProposal::getDate).thenComparing(AppointmentProposal::getTime))
                .collect(Collectors.toList());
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
        return within(f, appointment.path(f.getField()).asText(null));
    }

    static boolean within(SearchFilter f, String value) {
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
        return server.standIn(PracticeServiceStandIn.class).findByCgmUid(physicianId);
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

    /** A practice's searchable values by field (specialisation: catalog names, specialisationId: catalog entry ids). */
    Map<String, List<String>> fields(Practice p) {
        Map<String, List<String>> f = new LinkedHashMap<>();
        Address a = p.getAddress() == null ? new Address() : p.getAddress();
        f.put("name", values(p.getName(), p.getExtendedName(), p.getPhysician() == null ? null : p.getPhysician().getLastName()));
        f.put("city", values(a.getCity()));
        f.put("postalCode", values(a.getPostalCode()));
        f.put("country", values(a.getCountry() == null ? null : a.getCountry().getCode()));
        f.put("cgmUid", values(p.getCgmUid()));
        List<String> ids = p.getSpecialisations() == null ? List.of() : List.copyOf(p.getSpecialisations());
        f.put("specialisationId", ids);
        CatalogServiceStandIn catalogs = server.standIn(CatalogServiceStandIn.class);
        f.put("specialisation", ids.stream().map(id -> id.split("/", 2)).filter(c -> c.length == 2)
                .map(c -> catalogs.findByCode(c[0], c[1])).filter(Objects::nonNull).map(CatalogEntry::getName).toList());
        return f;
    }

    private static List<String> values(String... values) {
        return Stream.of(values).filter(Objects::nonNull).toList();
    }

    private static boolean contains(String value, String text) {
        return text == null || value.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT));
    }

    /** Within the radius (km) of the location, when one is asked for: then a practice needs a coordinate. */
    private static boolean near(Practice p, SearchLocation l) {
        if (l == null || l.getCoordinate() == null || l.getRadius() == null) {
            return true;
        }
        Coordinate a = p.getCoordinate(), b = l.getCoordinate();
        if (a == null) {
            return false;
        }
        double dLat = Math.toRadians(b.getLatitude() - a.getLatitude()), dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.getLatitude()))
                * Math.cos(Math.toRadians(b.getLatitude())) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h)) <= l.getRadius();
    }

    /**
     * The registered practices of that country (by address) near the location, where each term is in one of its
     * fields (those it names, else any) and each filter holds for one value of the filter's field; by name.
     */
    List<Practice> practices(String country, SearchLocation location, Collection<SearchTerm> terms,
            Collection<SearchFilter> filters) {
        return server.standIn(PracticeServiceStandIn.class).practices().stream().filter(p -> {
            Map<String, List<String>> f = fields(p);
            return near(p, location) && (country == null || f.get("country").stream().anyMatch(country::equalsIgnoreCase))
                    && (terms == null || terms.stream().allMatch(t -> f.entrySet().stream()
                            .filter(e -> t.getFieldsToSearch() == null || t.getFieldsToSearch().contains(e.getKey()))
                            .anyMatch(e -> e.getValue().stream().anyMatch(v -> contains(v, t.getTerm())))))
                    && (filters == null || filters.stream().allMatch(sf -> f.getOrDefault(sf.getField(), List.of())
                            .stream().anyMatch(v -> within(sf, v))));
        }).sorted(Comparator.comparing(p -> Objects.toString(p.getName(), ""))).toList();
    }

    public PhysicianSearchResult searchPhysicians(String country, SearchLocation location, Collection<SearchTerm> terms,
            Collection<SearchFilter> filters, Collection<SearchParameter> parameters, Collection<String> fields,
            ListPage page) {
        List<Practice> found = practices(country, location, terms, filters);
        PhysicianSearchResult result = new PhysicianSearchResult();
        result.setTotal(found.size());
        result.setPhysicians(page(found.stream(), page));
        return result;
    }

    /** The free slots (from today) of the practices found, for those that have some. */
    public AppointmentSearchResult searchAppointments(String country, SearchLocation location,
            Collection<SearchTerm> terms, Collection<SearchFilter> filters, Collection<SearchParameter> parameters,
            Collection<String> fields, ListPage page) {
        Map<String, List<AppointmentProposal>> slots = new LinkedHashMap<>();
        page(practices(country, location, terms, filters).stream().map(Practice::getCgmUid)
                .filter(id -> !free(id, null, LocalDate.now(), null, null, null).isEmpty()), page)
                .forEach(id -> slots.put(id, free(id, null, LocalDate.now(), null, null, null)));
        AppointmentSearchResult result = new AppointmentSearchResult();
        result.setProposals(slots);
        result.setTotal(slots.values().stream().mapToLong(List::size).sum());
        return result;
    }

    public PhysicianSearchResult searchPhysiciansAndInstitutions(PhysicianInstitutionSearchRequest request) {
        return searchPhysicians(request.getCountry(), request.getLocation(), request.getTerms(), request.getFilters(),
                null, null, request.getPage());
    }

    /** A field's values among the practices that contain the text, the most frequent first. */
    SuggestionResponse suggestion(String field, String text, List<Practice> practices) {
        Map<String, Long> counts = practices.stream().flatMap(p -> fields(p).getOrDefault(field, List.of()).stream())
                .filter(v -> contains(v, text)).collect(Collectors.groupingBy(v -> v, LinkedHashMap::new, Collectors.counting()));
        SuggestionResponse response = new SuggestionResponse();
        response.setField(field);
        response.setSuggestions(counts.entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed()
                .thenComparing(Map.Entry.comparingByKey())).map(Map.Entry::getKey).toList());
        return response;
    }

    static final List<String> SUGGESTED = List.of("name", "specialisation", "city", "postalCode");

    /** For each field asked for (else name, specialisation, city, postal code): its values that contain the text. */
    public List<SuggestionResponse> findSuggestions(String country, SearchLocation location, SuggestionRequest request,
            Collection<SearchFilter> filters) {
        List<Practice> found = practices(country, location, null, filters);
        return (request.getFields() == null ? SUGGESTED : request.getFields()).stream()
                .map(field -> suggestion(field, request.getText(), found)).filter(r -> !r.getSuggestions().isEmpty())
                .collect(Collectors.toList());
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

    private static SuggestionRequest request(String text) {
        SuggestionRequest request = new SuggestionRequest();
        request.setText(text);
        return request;
    }

    /** The fields the query's text matches, with the values it matches. */
    public SearchIntentResponse suggestSearchIntent(String country, String query) {
        SearchIntentResponse response = new SearchIntentResponse();
        response.setIntents(findSuggestions(country, null, request(query), null));
        return response;
    }

    /** Names and specialisations that contain the text, cities and postal codes that contain the location. */
    public SearchIntentResponse suggestAutocomplete(String country, String text, String location) {
        List<Practice> found = practices(country, null, null, null);
        SearchIntentResponse response = new SearchIntentResponse();
        response.setIntents(Stream.concat(text == null ? Stream.empty() : Stream.of("name", "specialisation")
                                .map(f -> suggestion(f, text, found)),
                        location == null ? Stream.empty() : Stream.of("city", "postalCode").map(f -> suggestion(f, location, found)))
                .filter(r -> !r.getSuggestions().isEmpty()).toList());
        return response;
    }

    public List<SuggestionResponse> findSpecificSuggestions(String country, SuggestionRequest request,
            Collection<SearchFilter> filters) {
        return findSuggestions(country, null, request, filters);
    }

    public List<SuggestionResponse> findSpecificSuggestionsByLocation(String country, SuggestionRequest request,
            Collection<SearchFilter> filters, SearchLocation location) {
        return findSuggestions(country, location, request, filters);
    }

    public List<SuggestionResponse> findOnefieldSuggestions(String country, String text, SearchLocation location) {
        return findSuggestions(country, location, request(text), null);
    }

    /** The field's values starting with the letter among the practices with that value of `by`, most frequent first. */
    private SuggestionResponse top(String field, String by, String value, String letter, String country) {
        SearchFilter filter = new SearchFilter();
        filter.setField(by);
        filter.setValues(value == null ? null : List.of(value));
        SuggestionResponse r = suggestion(field, null, practices(country, null, null, List.of(filter)));
        r.setSuggestions(r.getSuggestions().stream().filter(v -> letter == null
                || v.toLowerCase(Locale.ROOT).startsWith(letter.toLowerCase(Locale.ROOT))).toList());
        return r;
    }

    public SuggestionResponse getTopSpecialisations(String city, String letter, String country) {
        return top("specialisation", "city", city, letter, country);
    }

    public SuggestionResponse getTopCities(String specialisation, String letter, String country) {
        return top("city", "specialisation", specialisation, letter, country);
    }

    public SuggestionResponse getTopPostcodes(String specialisation, String letter, String country) {
        return top("postalCode", "specialisation", specialisation, letter, country);
    }

    /** The free offered slots of each practice asked for (all that offer, when none is named). */
    public synchronized Map<String, CalendarView> findAvailableAppointmentSlots(FindAppointmentsRequest request) {
        Map<String, CalendarView> result = new LinkedHashMap<>();
        for (String id : request.getInstitutionIds() == null ? offered.keySet() : request.getInstitutionIds()) {
            CalendarView view = new CalendarView();
            view.setProposals(free(id, request.getAppointmentTypeIds(), request.getStartDate(),
                    request.getEndDate() == null ? null : request.getEndDate().plusDays(1), null, null));
            result.put(id, view);
        }
        return result;
    }

    /** The free slots of the first day on which any of those practices has some. */
    public CalendarView findFirstAvailableSlots(FindAppointmentsRequest request) {
        List<AppointmentProposal> all = findAvailableAppointmentSlots(request).values().stream()
                .flatMap(v -> v.getProposals().stream()).toList();
        LocalDate first = all.stream().map(AppointmentProposal::getDate).min(Comparator.naturalOrder()).orElse(null);
        CalendarView view = new CalendarView();
        view.setProposals(all.stream().filter(p -> p.getDate().equals(first))
                .sorted(Comparator.comparing(AppointmentProposal::getTime)).collect(Collectors.toList()));
        return view;
    }

    /** The times the appointments of those practices (or of the practices of those physicians) take. */
    public synchronized Collection<TimeLockSequence> findTimeLockSequencesByFilter(TimeLockSequenceFilter filter,
            ListPage page) {
        Set<String> institutions = new java.util.HashSet<>(filter.getInstitutionIds() == null ? List.of() : filter.getInstitutionIds());
        bookingConfigs.forEach((id, c) -> {
            if (filter.getPhysicianIds() != null && c.getPhysicians() != null
                    && c.getPhysicians().stream().anyMatch(ph -> filter.getPhysicianIds().contains(ph.getId()))) {
                institutions.add(id);
            }
        });
        return page(appointments.values().stream().filter(a -> institutions.contains(a.getInstitutionId())
                && a.getDate() != null && !GONE.contains(a.getStatus()))
                .sorted(Comparator.comparing(AppointmentEncrypted::getDate)
                        .thenComparing(a -> a.getTimeOffset() == null ? 0 : a.getTimeOffset()))
                .map(a -> {
                    TimeLockSequence lock = new TimeLockSequence();
                    lock.setInstitutionId(a.getInstitutionId());
                    lock.setDate(a.getDate());
                    lock.setTimeOffset(a.getTimeOffset());
                    lock.setDuration(a.getTimeDuration());
                    return lock;
                }), page);
    }

    /** The appointment types of those practices' booking configs (all practices', when none is named). */
    public synchronized Collection<AppointmentWishType> findAppointmentWishTypes(AppointmentWishTypeFilter filter) {
        List<AppointmentWishType> result = new ArrayList<>();
        bookingConfigs.forEach((id, c) -> {
            if ((filter == null || filter.getInstitutionIds() == null || filter.getInstitutionIds().contains(id))
                    && c.getAppointmentTypes() != null) {
                c.getAppointmentTypes().forEach(t -> {
                    AppointmentWishType w = new AppointmentWishType();
                    w.setId(t.getId());
                    w.setName(t.getName());
                    w.setInstitutionId(id);
                    result.add(w);
                });
            }
        });
        return result;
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
