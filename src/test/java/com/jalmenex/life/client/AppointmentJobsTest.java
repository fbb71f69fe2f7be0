package com.jalmenex.life.client;

import com.jalmenex.life.appointment.dto.AppointmentProposal;
import com.jalmenex.life.appointment.dto.AppointmentStatus;
import com.jalmenex.life.appointment.dto.AppointmentType;
import com.jalmenex.life.client.data.appointment.Appointment;
import com.jalmenex.life.participant.dto.InstitutionConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalmenex.life.appointment.dto.AppointmentTypeSelection;
import com.jalmenex.life.appointment.dto.AppointmentWishCallcenter;
import com.jalmenex.life.appointment.dto.AppointmentWishState;
import com.jalmenex.life.appointment.dto.Calendar;
import com.jalmenex.life.appointment.dto.ChainedAppointmentProposal;
import com.jalmenex.life.appointment.dto.InstitutionBookingConfig;
import com.jalmenex.life.appointment.dto.Physician;
import com.jalmenex.life.appointment.dto.appointmenttypechain.AppointmentChainFilter;
import com.jalmenex.life.appointment.dto.appointmenttypechain.AppointmentProposalPath;
import com.jalmenex.life.appointment.dto.appointmenttypechain.AppointmentProposalPathsRequest;
import com.jalmenex.life.appointment.dto.appointmenttypechain.AppointmentTypeChain;
import com.jalmenex.life.authentication.PrivateCredential;
import com.jalmenex.life.client.data.appointment.AdjustAppointmentChainRequest;
import com.jalmenex.life.client.data.appointment.AppointmentWish;
import com.jalmenex.life.client.data.appointment.AppointmentWishAcceptedResponse;
import com.jalmenex.life.client.data.appointment.AuditlogAppointment;
import com.jalmenex.life.client.data.appointment.RequestAppointmentChain;
import com.jalmenex.life.messaging.dto.PushRequestObject;
import com.jalmenex.life.messaging.dto.PushRequestType;
import com.jalmenex.life.messaging.dto.PushResponseObject;
import com.jalmenex.life.appointment.dto.AppointmentFilter;
import com.jalmenex.life.appointment.dto.OnboardingAppointmentStatus;
import com.jalmenex.life.catalogs.dto.CommunicationType;
import com.jalmenex.life.shared.cdm.Telecom;
import com.compugroup.vitax.crypto.CryptoEngine;
import com.jalmenex.life.appointment.exceptions.AppointmentNotFoundException;
import com.jalmenex.life.client.data.appointment.Reminder;
import com.jalmenex.life.client.data.appointment.TimeInterval;
import com.jalmenex.life.common.dto.SearchFilter;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.messaging.dto.Notification;
import com.jalmenex.life.shared.cdm.Patient;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.jupiter.api.Test;
import standin.appointment.AppointmentServiceStandIn;
import standin.messaging.MessagingServiceStandIn;
import standin.messaging.NotificationServiceStandIn;
import standin.participant.InstitutionAdminServiceStandIn;
import standin.security.AccountServiceStandIn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Appointments between a patient and a practice: booking, reading, processing, reminders, chains, wishes. */
class AppointmentJobsTest extends StandInTest {

    /**
     * Computed once, when the class initialises, from the current date, so every test compares
     * against the same day even if the run crosses midnight.
     */
    static final LocalDate DAY = LocalDate.now().plusDays(7);

    /**
     * Locale is set per shell: patientBooksPracticeAcceptsBothRead switches one patient to French
     * and expects the app id of that patient's mails to follow it.
     */
    static Shell patient() throws Exception {
        Shell shell = loggedInPatient();
        shell.setLocale("de_DE");
        return shell;
    }

    static Shell practice() throws Exception {
        Shell shell = RegistrationJobsTest.loggedInPractice();
        shell.setLocale("de_DE");
        return shell;
    }

    static String id(Shell shell) {
        return shell.getLoginState().getParticipantId();
    }

    /** The practice's settings on the platform, as a patient's app reads them. */
    static InstitutionConfig config(Shell practice, String... properties) {
        InstitutionConfig config = SERVER.standIn(InstitutionAdminServiceStandIn.class).getInstitutionConfig(id(practice));
        for (int i = 0; i < properties.length; i += 2) {
            config.getProperties().put(properties[i], properties[i + 1]);
        }
        return config;
    }

    /**
     * The time offset is in minutes after midnight and matches the time set just above; hour 10,
     * for example, gives 600. Every proposal has the type name and physician set here, and an
     * empty property map.
     */
    static AppointmentProposal proposal(String typeId, LocalDate date, int hour) {
        AppointmentType type = new AppointmentType();
        type.setId(typeId);
        type.setName("Vorsorge");
        type.setPhysicianName("Dr. Sommer");
        type.setProperties(new HashMap<>());
        AppointmentProposal p = new AppointmentProposal();
        p.setType(type);
        p.setDate(date);
        p.setTime(new LocalTime(hour, 0));
        p.setTimeOffset(hour * 60);
        return p;
    }

    /** The practice offers slots at 9, 10 and 11 o'clock on DAY; the patient books the one at that hour. */
    static Appointment book(Shell patient, Shell practice, int hour) {
        AppointmentServiceStandIn platform = SERVER.standIn(AppointmentServiceStandIn.class);
        // Slots are offered only when the practice has none on DAY yet, so a second booking with
        // the same practice reuses the first three slots instead of adding duplicates.
        if (platform.getNextPossibleProposals(id(practice), null, DAY, DAY, null, null, null).isEmpty()) {
            platform.offerProposals(id(practice), List.of(proposal("t1", DAY, 9), proposal("t1", DAY, 10), proposal("t1", DAY, 11)));
        }
        // Asks for t1 proposals on DAY from hour:00 to hour:00 and books the first; for hour 9
        // that is the 9:00 slot.
        AppointmentProposal slot = patient.getAppointmentService().getNextPossibleProposals(id(practice), List.of("t1"),
                DAY, DAY, new LocalTime(hour, 0), new LocalTime(hour, 0), null).get(0);
        // Only the note is set, and every other request option stays null.
        return patient.getAppointmentService().requestAppointment(config(practice), List.of(slot),
                "Rückenschmerzen", null, null, null, null, null, null, null);
    }

    @Test
    void patientBooksPracticeAcceptsBothRead() throws Exception {
        Shell patient = patient();
        patient.setLocale("fr_FR");
        Shell practice = practice();
        // the patient booked the appointment service: the practice's mails reach it
        SERVER.standIn(AccountServiceStandIn.class).account(id(patient)).features.put("AIS.eServices", List.of("USE_APPOINTMENTS"));
        Appointment requested = book(patient, practice, 9);
        assertEquals(AppointmentStatus.REQUESTED, requested.getStatus());

        // The new booking is the practice's one pending appointment.
        assertEquals(1, practice.getAppointmentService().countPendingAppointments(null, false));
        // Searching a day either side of DAY finds proposals on DAY only.
        assertEquals(List.of(DAY), patient.getAppointmentService().findAppointmentProposalDays(id(practice), List.of("t1"),
                DAY.minusDays(1), DAY.plusDays(1), null, null));
        // Three slots were offered on DAY; after the 9:00 booking, 2 come back.
        assertEquals(2, patient.getAppointmentService().getAppointmentProposals(id(practice), List.of("t1"), DAY, DAY,
                null, null, 1).size());
        Appointment pending = practice.getAppointmentService().getPendingAppointments(null).iterator().next();
        assertEquals("Rückenschmerzen", pending.getNote());
        // Accepting triggers the second mail that the check below expects. Mails are matched to
        // the patient either by participant id or by the login claim as recipient address.
        practice.getAppointmentService().processAppointments(List.of(pending), AppointmentStatus.ACCEPTED, false);
        // the patient got the mails of the request and of the acceptance, both for the app in the patient's language
        assertEquals(List.of("com.cgmlife.patientroom.fr", "com.cgmlife.patientroom.fr"),
                SERVER.standIn(MessagingServiceStandIn.class).sent.stream()
                        .filter(m -> id(patient).equals(m.getRecipientCgmId()) || m.getRecipient() != null
                                && patient.getLoginState().getClaim().equals(m.getRecipient().getAddress()))
                        .map(m -> m.getAppId()).toList());

        // The patient's copy shows the practice's decision, the booked time, and one entry in the
        // patient's list.
        Appointment mine = patient.getAppointmentService().getAppointment(requested.getId());
        assertEquals(AppointmentStatus.ACCEPTED, mine.getStatus());
        assertEquals(new LocalTime(9, 0), mine.getTime());
        assertEquals(1, patient.getAppointmentService().getMyAppointmentsList(null, null, null, null, true).size());
    }

    /**
     * Builds a practice-side Impfung appointment on DAY at hour:00 in calendar cal-1, with a
     * unique external id. The patient is given by id and by the personal data from its login
     * state. The offset is hour*60; 14, for example, gives 840.
     */
    static Appointment forPatient(Shell patient, int hour) {
        Patient p = new Patient();
        p.setCgmId(id(patient));
        p.setPersonalData(patient.getLoginState().getPersonalData());
        Appointment a = new Appointment();
        a.setPatient(p);
        a.setType("Impfung");
        a.setDate(DAY);
        a.setTime(new LocalTime(hour, 0));
        a.setTimeOffset(hour * 60);
        a.setCalendarExId("cal-1");
        a.setExId(uniqueName("ex"));
        return a;
    }

    /**
     * An EMAIL reminder the given number of hours before the appointment.
     */
    static Reminder reminder(int hours) {
        Reminder r = new Reminder();
        r.setChannel("EMAIL");
        r.setUnit(TimeInterval.HOURS);
        r.setValue(hours);
        return r;
    }

    static Notification notification(String id) {
        return SERVER.standIn(NotificationServiceStandIn.class).notifications.get(id);
    }

    @Test
    void practiceCreatesAppointmentPatientGetsItThroughTodo() throws Exception {
        Shell patient = patient();
        Shell practice = practice();
        Appointment created = practice.getAppointmentService().createAppointment(forPatient(patient, 14));
        assertEquals(id(practice), created.getInstitutionId());
        assertEquals(AppointmentStatus.ACCEPTED, created.getStatus());
        assertThrows(AppointmentNotFoundException.class, () -> patient.getAppointmentService().getAppointment(created.getId()));

        patient.getPatientService().processTodos();
        Appointment mine = patient.getAppointmentService().getAppointment(created.getId());
        assertEquals("Impfung", mine.getType());
        assertEquals(id(practice), patient.getLifeClientAppointmentService().getInstitutionIdByAppointmentId(created.getId()));
        // the todo gave the practice the patient's pseudonym: it finds the patient's appointments by it
        practice.getAppointmentService().createAppointment(forPatient(patient(), 15));
        // Only the first appointment is found: the second belongs to a different, newly logged-in
        // patient.
        assertEquals(List.of(created.getId()), practice.getAppointmentService().findAppointmentsByPatient(id(patient))
                .stream().map(Appointment::getId).toList());
    }

    @Test
    void autoAcceptedBookingKeepsRemindersAsNotificationsThroughEditAndDelete() throws Exception {
        Shell patient = patient();
        Shell practice = practice();
        // Auto-accept and a time zone are set on the stored config. Reminder times are then
        // computed in Europe/Berlin, so a 24-hour reminder falls 24 hours before 10:00 Berlin time
        // on DAY.
        config(practice, "autoAcceptAppointments", "true", "timezone", "Europe/Berlin");
        AppointmentProposal slot = offer(practice, 10);
        Appointment booked = patient.getAppointmentService().requestAppointment(config(practice), List.of(slot), null,
                List.of(reminder(24)), null, null, null, null, null, null);
        assertEquals(AppointmentStatus.AUTO_ACCEPTED, booked.getStatus());
        // The notification time is compared in epoch millis with DAY at 10:00 in Berlin minus 24
        // hours.
        String notificationId = booked.getReminders().iterator().next().getNotificationId();
        assertEquals(DAY.toDateTime(new LocalTime(10, 0), DateTimeZone.forID("Europe/Berlin")).minusHours(24).getMillis(),
                notification(notificationId).getNotificationTime().getMillis());

        Appointment mine = patient.getAppointmentService().getAppointment(booked.getId());
        mine.setNote("bitte Befund mitbringen");
        mine.setReminders(List.of(reminder(2)));
        // The edit keeps the note and status. Replacing the reminder deletes the old notification
        // and creates a new one 2 hours before 10:00 Berlin time.
        Appointment edited = patient.getAppointmentService().updateAppointment(mine);
        assertEquals("bitte Befund mitbringen", edited.getNote());
        // the patient's update sends no institution key: the platform keeps the stored one
        AppointmentFilter byId = new AppointmentFilter();
        byId.setIds(List.of(booked.getId()));
        assertEquals("bitte Befund mitbringen",
                practice.getAppointmentService().findAppointmentsByFilter(byId, null).iterator().next().getNote());
        assertEquals(AppointmentStatus.AUTO_ACCEPTED, edited.getStatus());
        assertNull(notification(notificationId));
        String newId = edited.getReminders().iterator().next().getNotificationId();
        assertEquals(DAY.toDateTime(new LocalTime(10, 0), DateTimeZone.forID("Europe/Berlin")).minusHours(2).getMillis(),
                notification(newId).getNotificationTime().getMillis());

        // Deleting the appointment also deletes its notification, and the patient's list then
        // comes back null rather than empty.
        patient.getAppointmentService().deleteAppointments(List.of(booked.getId()));
        assertNull(notification(newId));
        assertNull(patient.getAppointmentService().getMyAppointmentsList(null, null, null, null, true));
    }

    /**
     * Offers one t1 slot on DAY at that hour and returns the same proposal object for booking;
     * each call adds one more slot.
     */
    static AppointmentProposal offer(Shell practice, int hour) {
        AppointmentProposal slot = proposal("t1", DAY, hour);
        SERVER.standIn(AppointmentServiceStandIn.class).offerProposals(id(practice), List.of(slot));
        return slot;
    }

    @Test
    void patientRebooksWherePracticeOffersWithdrawal() throws Exception {
        Shell patient = patient();
        Shell practice = practice();
        Appointment first = book(patient, practice, 9);
        // Before offerWithdrawn is set in the practice's config, adjusting the first booking
        // throws BadStateException.
        assertThrows(BadStateException.class, () -> patient.getAppointmentService().adjustAppointment(config(practice),
                List.of(offer(practice, 12)), null, null, null, first.getId(), null));

        config(practice, "offerWithdrawn", "true");
        // With offerWithdrawn set, the adjustment books 13:00 as ADJUSTED_REQUESTED. The
        // practice's pending list, keyed by time, then shows the old 9:00 booking CANCELLED and
        // 13:00 REQUESTED.
        Appointment second = patient.getAppointmentService().adjustAppointment(config(practice),
                List.of(offer(practice, 13)), null, null, null, first.getId(), null);
        assertEquals(AppointmentStatus.ADJUSTED_REQUESTED, second.getStatus());
        Map<LocalTime, AppointmentStatus> pending = new HashMap<>();
        practice.getAppointmentService().getPendingAppointments(null).forEach(a -> pending.put(a.getTime(), a.getStatus()));
        assertEquals(Map.of(new LocalTime(9, 0), AppointmentStatus.CANCELLED, new LocalTime(13, 0), AppointmentStatus.REQUESTED), pending);
    }

    @Test
    void practiceAdjustsAndFindsByFilter() throws Exception {
        Shell patient = patient();
        Shell practice = practice();
        Appointment created = practice.getAppointmentService().createAppointment(forPatient(patient, 8));
        practice.getAppointmentService().createAppointment(forPatient(patient, 15)).getId();
        // Moves the appointment to 8:30, with offset 510 = 8*60+30, and adds an internal note.
        created.setTime(new LocalTime(8, 30));
        created.setTimeOffset(510);
        created.setInternalNote("Raum 2");
        practice.getAppointmentService().adjustAppointmentPractice(created, true);

        // A lookup by external id returns the adjusted time and the internal note.
        AppointmentFilter filter = new AppointmentFilter();
        filter.setExIds(List.of(created.getExId()));
        Appointment found = practice.getAppointmentService().findAppointmentsByFilter(filter, null).iterator().next();
        assertEquals(new LocalTime(8, 30), found.getTime());
        assertEquals("Raum 2", found.getInternalNote());

        // The date range includes its start and excludes its end: from DAY to the next day counts
        // both appointments in cal-1, and the following day counts none.
        filter = new AppointmentFilter();
        filter.setCalendarExIds(List.of("cal-1"));
        filter.setDateLaterThanOrEqual(DAY);
        filter.setDateEarlierThan(DAY.plusDays(1));
        assertEquals(2, practice.getAppointmentService().countAppointmentsByFilter(filter));
        filter.setDateLaterThanOrEqual(DAY.plusDays(1));
        filter.setDateEarlierThan(DAY.plusDays(2));
        assertEquals(0, practice.getAppointmentService().countAppointmentsByFilter(filter));
    }

    @Test
    void aPatientCanNeitherReadNorChangeAnothersAppointment() throws Exception {
        Shell owner = patient();
        Shell other = patient();
        Shell practice = practice();
        Appointment booked = book(owner, practice, 11);
        // Another patient can't read the appointment singly, and a batch read gives nothing. Its
        // delete call doesn't throw but leaves the owner's appointment in place.
        assertThrows(AppointmentNotFoundException.class, () -> other.getAppointmentService().getAppointment(booked.getId()));
        assertTrue(other.getAppointmentService().getAppointmentsById(List.of(booked.getId())).isEmpty());
        other.getAppointmentService().deleteAppointments(List.of(booked.getId()));
        assertEquals(booked.getId(), owner.getAppointmentService().getAppointment(booked.getId()).getId());
    }

    @Test
    void statusRulesOfProcessing() throws Exception {
        Shell patient = patient();
        Shell practice = practice();
        book(patient, practice, 9);
        Appointment pending = practice.getAppointmentService().getPendingAppointments(null).iterator().next();
        // Rejected with the flag true, the appointment stays REJECTED.
        Appointment rejected = practice.getAppointmentService()
                .processAppointments(List.of(pending), AppointmentStatus.REJECTED, true).iterator().next();
        assertEquals(AppointmentStatus.REJECTED, rejected.getStatus());
        // a rejected appointment can't be cancelled as onboarding
        assertThrows(BadArgumentException.class, () -> practice.getAppointmentService()
                .processAppointments(List.of(rejected), AppointmentStatus.ONBOARDING_CANCELLED, true));
        // The patient's list also shows it REJECTED after the refused transition.
        assertEquals(AppointmentStatus.REJECTED,
                patient.getAppointmentService().getMyAppointmentsList(null, null, null, null, true).get(0).getStatus());
    }

    // ---- direct connection: the practice's own system answers through a second shell logged in as the practice

    static final ObjectMapper JSON = new ObjectMapper().registerModule(new JodaModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    /** A practice whose local system (a second shell of the same practice) answers push requests. */
    static Shell[] practiceWithLocalSystem(InstitutionBookingConfig bookingConfig, List<AppointmentProposal> proposals)
            throws Exception {
        // Both shells log in with the same credential: practice sends the requests, and system
        // registers the listeners that answer them.
        PrivateCredential credential = RegistrationJobsTest.registerPractice(uniqueName("practice"));
        Shell practice = PatientManagementJobsTest.login(credential);
        Shell system = PatientManagementJobsTest.login(credential);
        // Keyed by generated id, in insertion order, so GET_APPOINTMENTS answers in booking order.
        Map<String, ObjectNode> calendar = new LinkedHashMap<>();
        DirectConnectionService channel = system.getDirectConnectionService();
        channel.registerListener(PushRequestType.GET_EBOOKING_CONFIGURATION, r -> answer(bookingConfig));
        channel.registerListener(PushRequestType.GET_EBOOKING_PROPOSALS, r -> answer(proposals));
        // The booking data is a nested array with the appointment at [0][0].appointment. The
        // appointment gets a random id and the system's institution id, is stored, and is echoed
        // back.
        channel.registerListener(PushRequestType.BOOK_APPOINTMENT, r -> {
            ObjectNode a = (ObjectNode) read(r).get(0).get(0).get("appointment");
            a.put("id", UUID.randomUUID().toString()).put("institutionId", id(system));
            calendar.put(a.get("id").asText(), a);
            return answer(a);
        });
        // The adjustment's fields are merged into the stored node with the same id, and the merged
        // node is the answer.
        channel.registerListener(PushRequestType.ADJUST_APPOINTMENT, r -> {
            ObjectNode a = (ObjectNode) read(r).get(0);
            calendar.get(a.get("id").asText()).setAll(a);
            return answer(calendar.get(a.get("id").asText()));
        });
        channel.registerListener(PushRequestType.GET_APPOINTMENTS, r -> answer(calendar.values()));
        // Cancel data is an object whose id removes the entry; the answer carries JSON null.
        channel.registerListener(PushRequestType.CANCEL_APPOINTMENT, r -> {
            calendar.remove(read(r).get("id").asText());
            return answer(null);
        });
        return new Shell[] {practice, system};
    }

    /**
     * Parses the request bytes as a JSON tree; IOException is rethrown wrapped in
     * IllegalStateException.
     */
    static JsonNode read(PushRequestObject request) {
        try {
            return JSON.readTree(request.getData());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Serialises any object, null included, to JSON bytes as the response data. Dates are written
     * as text, not timestamps, because of how JSON is configured.
     */
    static PushResponseObject answer(Object data) {
        try {
            PushResponseObject response = new PushResponseObject();
            response.setData(JSON.writeValueAsBytes(data));
            return response;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * One physician with a random id and the given name, plus empty mutable lists of types and
     * locations.
     */
    static InstitutionBookingConfig bookingConfig(String physician) {
        Physician p = new Physician();
        p.setId(UUID.randomUUID().toString());
        p.setName(physician);
        InstitutionBookingConfig config = new InstitutionBookingConfig();
        config.setPhysicians(new ArrayList<>(List.of(p)));
        config.setAppointmentTypes(new ArrayList<>());
        config.setLocations(new ArrayList<>());
        return config;
    }

    @Test
    void bookingConfigAndProposalsOnThePlatformAndOverDirectConnection() throws Exception {
        Shell patient = patient();
        Shell[] practice = practiceWithLocalSystem(bookingConfig("Dr. Direkt"), List.of(proposal("t9", DAY, 16)));
        String practiceId = id(practice[0]);
        // The platform holds a config with a different physician name, so the name shows which
        // path answered.
        SERVER.standIn(AppointmentServiceStandIn.class).setBookingConfig(practiceId, bookingConfig("Dr. Plattform"));

        AppointmentService appointments = patient.getAppointmentService();
        assertEquals("Dr. Plattform", appointments.getBookingConfig(practiceId).getPhysicians().get(0).getName());
        // Looking up an unknown id together with the practice's id returns only the practice's
        // key.
        assertEquals(Set.of(practiceId), appointments.findBookingConfigs(List.of(practiceId, "unknown"), false).keySet());
        assertEquals("Dr. Direkt", appointments.getBookingConfigDirectConnection(practiceId, null, false, null)
                .getPhysicians().get(0).getName());
        AppointmentTypeSelection type = new AppointmentTypeSelection();
        type.setPhysicianExId("p-9");
        // The listener ignores the type selection and date range and always answers the 16:00
        // slot, so proposals, days and next-possible results all come from it.
        List<AppointmentProposal> offered = appointments.getAppointmentProposalsDirectConnection(practiceId, List.of(type),
                DAY, DAY.plusDays(3), null, null, null, null, null, null, null, null, null);
        assertEquals(new LocalTime(16, 0), offered.get(0).getTime());
        assertEquals(List.of(DAY), appointments.findAppointmentProposalDaysDirectConnection(practiceId, List.of(type), DAY,
                DAY.plusDays(3), null, null, null, null, null, null, null, null, null));
        assertEquals(1, appointments.getNextPossibleProposalsDirectConnection(practiceId, List.of(), List.of(type), DAY,
                DAY.plusDays(3), null, null, null, null, null, null, null, null, null).size());
    }

    @Test
    void practiceKeepsItsCalendarOverDirectConnection() throws Exception {
        Shell patient = patient();
        // Only the practice shell is used; its twin answers config and proposals with null, which
        // this test never asks for.
        Shell practice = practiceWithLocalSystem(null, null)[0];
        AppointmentService appointments = practice.getAppointmentService();
        // Creation goes to the BOOK_APPOINTMENT listener, which stores the appointment and echoes
        // it.
        Appointment created = appointments.createAppointmentDirectConnection(forPatient(patient, 7));
        assertEquals("Impfung", created.getType());
        created.setInternalNote("nüchtern kommen");
        // The adjust listener merges the new internal note into the stored node.
        assertEquals("nüchtern kommen", appointments.adjustAppointmentPracticeDirectConnection(created).getInternalNote());
        // Reading cal-1 for DAY returns the adjusted note; the listener answers every stored
        // appointment whatever the calendar or range.
        Calendar calendar = new Calendar();
        calendar.setExId("cal-1");
        assertEquals("nüchtern kommen", appointments.getAppointmentsDirectConnection(calendar, DAY, DAY).iterator().next()
                .getInternalNote());
        assertEquals(created.getId(), appointments.getEncryptedAppointmentsDirectConnection(calendar, DAY, DAY).get(0).getId());
        // After deletion the listener's calendar is empty, so reading returns nothing.
        appointments.deleteAppointmentDirectConnection(created);
        assertTrue(appointments.getAppointmentsDirectConnection(calendar, DAY, DAY).isEmpty());
    }

    @Test
    void nextPossibleProposalsOverDirectConnectionAskTheFollowingMonths() throws Exception {
        Shell practice = practice();
        // The first day of next month; earlier dates get no slots.
        LocalDate nextMonth = LocalDate.now().plusMonths(1).withDayOfMonth(1);
        // the practice's system has free slots from next month on only
        practice.getDirectConnectionService().registerListener(PushRequestType.GET_EBOOKING_PROPOSALS, r -> answer(
                JSON.convertValue(read(r).get(1), LocalDate.class).isBefore(nextMonth) ? List.of() : List.of(proposal("t9", nextMonth, 9))));
        // No start is given, and the end is nine days into next month. The listener treats element
        // 1 of the data as a date and answers nothing while it lies before nextMonth. The single
        // nextMonth result therefore shows the service kept asking into the following month.
        assertEquals(List.of(nextMonth), patient().getAppointmentService().getNextPossibleProposalsDirectConnection(
                id(practice), List.of(), List.of(new AppointmentTypeSelection()), null, nextMonth.plusDays(9), null, null,
                null, null, null, null, null, null, null).stream().map(AppointmentProposal::getDate).toList());
    }

    @Test
    void bookingOverDirectConnectionSendsTheTypeId() throws Exception {
        Shell practice = practice();
        List<String> asked = new ArrayList<>();
        practice.getDirectConnectionService().registerListener(PushRequestType.BOOK_APPOINTMENT, r -> {
            // Records the appointmentTypeId sent beside the appointment and answers the
            // appointment with this practice's id. The check shows that the id set by setTypeId
            // travels as that field.
            asked.add(read(r).get(0).get(0).get("appointmentTypeId").asText());
            return answer(((ObjectNode) read(r).get(0).get(0).get("appointment")).put("institutionId", id(practice)));
        });
        Appointment appointment = forPatient(patient(), 7);
        appointment.setTypeId("t-impf");
        practice.getAppointmentService().createAppointmentDirectConnection(appointment);
        assertEquals(List.of("t-impf"), asked);
    }

    // ---- chains

    static AppointmentProposal link(LocalDate date, int hour, String linkId) {
        // A t1 slot marked as link linkId of chain chain-1, with external id chain-ex-1.
        AppointmentProposal p = proposal("t1", date, hour);
        p.setChainId("chain-1");
        p.setChainExId("chain-ex-1");
        p.setChainLinkId(linkId);
        return p;
    }

    @Test
    void patientRequestsChainPracticeAcceptsPatientRebooksLinks() throws Exception {
        Shell patient = patient();
        Shell practice = practice();
        // Four weekly links at 9:00 from DAY are requested at once and come back as four
        // appointments sharing one group id.
        RequestAppointmentChain request = new RequestAppointmentChain();
        request.setInstitutionConfig(config(practice));
        request.setProposals(List.of(link(DAY, 9, "l1"), link(DAY.plusDays(7), 9, "l2"), link(DAY.plusDays(14), 9, "l3"),
                link(DAY.plusDays(21), 9, "l4")));
        Collection<Appointment> chain = patient.getAppointmentChainService().requestAppointmentsChain(request);
        assertEquals(4, chain.size());
        String group = chain.iterator().next().getChainGroupId();
        assertNotNull(group);

        Collection<Appointment> pending = practice.getAppointmentService().getPendingAppointments(null);
        // The practice accepts the whole pending set in one call, and every link becomes ACCEPTED.
        Collection<Appointment> accepted = practice.getAppointmentChainService()
                .processChainedAppointments(pending, AppointmentStatus.ACCEPTED, true);
        assertEquals(Set.of(AppointmentStatus.ACCEPTED), accepted.stream().map(Appointment::getStatus).collect(Collectors.toSet()));

        // the last three links move one day later
        List<ChainedAppointmentProposal> moves = new ArrayList<>();
        // The DAY link stays. Each other link gets a proposal one day later at 10:00 that points
        // to the old appointment, type and group; DAY+7, for example, becomes DAY+8.
        for (Appointment old : chain) {
            if (old.getDate().equals(DAY)) {
                continue;
            }
            ChainedAppointmentProposal moved = new ChainedAppointmentProposal();
            AppointmentProposal slot = link(old.getDate().plusDays(1), 10, old.getChainLinkId());
            moved.setType(slot.getType());
            moved.setDate(slot.getDate());
            moved.setTime(slot.getTime());
            moved.setTimeOffset(slot.getTimeOffset());
            moved.setChainId("chain-1");
            moved.setChainLinkId(slot.getChainLinkId());
            moved.setOldAppointmentId(old.getId());
            moved.setOldTypeId("t1");
            moved.setChainGroupId(group);
            moves.add(moved);
        }
        AdjustAppointmentChainRequest adjust = new AdjustAppointmentChainRequest();
        adjust.setInstitutionConfig(config(practice));
        adjust.setChainedAppointmentProposals(moves);
        Collection<Appointment> rebooked = patient.getAppointmentChainService().adjustChainedAppointments(adjust);
        // the chain as it stands: the kept link and the three new ones
        assertEquals(Set.of(DAY, DAY.plusDays(8), DAY.plusDays(15), DAY.plusDays(22)),
                rebooked.stream().map(Appointment::getDate).collect(Collectors.toSet()));

        // Read by group, the kept link is ACCEPTED, each replaced link is ADJUSTED_CANCELLED and
        // each replacement is ADJUSTED_REQUESTED: seven appointments on seven different days.
        Map<LocalDate, AppointmentStatus> byDay = new HashMap<>();
        patient.getAppointmentService().getAppointmentsByGroupId(group).forEach(a -> byDay.put(a.getDate(), a.getStatus()));
        assertEquals(Map.of(DAY, AppointmentStatus.ACCEPTED,
                DAY.plusDays(7), AppointmentStatus.ADJUSTED_CANCELLED, DAY.plusDays(8), AppointmentStatus.ADJUSTED_REQUESTED,
                DAY.plusDays(14), AppointmentStatus.ADJUSTED_CANCELLED, DAY.plusDays(15), AppointmentStatus.ADJUSTED_REQUESTED,
                DAY.plusDays(21), AppointmentStatus.ADJUSTED_CANCELLED, DAY.plusDays(22), AppointmentStatus.ADJUSTED_REQUESTED), byDay);
    }

    @Test
    void practiceCreatesAndAdjustsAChain() throws Exception {
        Shell patient = patient();
        Shell practice = practice();
        // The test picks the group id and sets it on both appointments before creating them in one
        // call.
        String group = UUID.randomUUID().toString();
        Appointment first = forPatient(patient, 9);
        Appointment second = forPatient(patient, 9);
        second.setDate(DAY.plusDays(14));
        first.setChainGroupId(group);
        second.setChainGroupId(group);
        Collection<Appointment> chain = practice.getAppointmentChainService().createChainedAppointments(List.of(first, second), false, false);
        assertEquals(2, chain.size());

        // The DAY+14 link moves to 11:00, offset 660 = 11*60, and is read back by id.
        Appointment later = chain.stream().filter(a -> a.getDate().equals(DAY.plusDays(14))).findFirst().orElseThrow();
        later.setTime(new LocalTime(11, 0));
        later.setTimeOffset(660);
        practice.getAppointmentChainService().adjustChainedAppointmentsPractice(List.of(later), true);
        AppointmentFilter filter = new AppointmentFilter();
        filter.setIds(List.of(later.getId()));
        assertEquals(new LocalTime(11, 0), practice.getAppointmentService().findAppointmentsByFilter(filter, null).iterator().next().getTime());
    }

    @Test
    void practiceManagesAppointmentTypeChains() throws Exception {
        Shell practice = practice();
        AppointmentTypeChainService chains = practice.getAppointmentTypeChainService();
        // Two empty type chains are created and one is deleted, leaving one. A different practice
        // sees none, so the filter stays within the practice.
        Collection<AppointmentTypeChain> created = chains.createAppointmentTypeChains(List.of(new AppointmentTypeChain(), new AppointmentTypeChain()));
        assertEquals(2, chains.getAppointmentTypeChainsByFilter(new AppointmentChainFilter(), null).size());
        chains.deleteAppointmentTypeChains(List.of(created.iterator().next().getId()));
        assertEquals(1, chains.getAppointmentTypeChainsByFilter(new AppointmentChainFilter(), null).size());
        assertEquals(0, practice().getAppointmentTypeChainService().getAppointmentTypeChainsByFilter(new AppointmentChainFilter(), null).size());
    }

    @Test
    void proposalPathsTakeTheEarliestLaterSlotOfEachFurtherLink() throws Exception {
        Shell practice = practice();
        String chainId = practice.getAppointmentTypeChainService().createAppointmentTypeChains(
                List.of(new AppointmentTypeChain())).iterator().next().getId();
        List<AppointmentProposal> slots = new ArrayList<>();
        // Each row is link order, days after DAY and hour. Link 1 has starts at DAY 9:00 and DAY+2
        // 9:00, link 2 has three slots on DAY, and link 3 has one on DAY+1.
        int[][] links = {{1, 0, 9}, {2, 0, 8}, {2, 0, 10}, {2, 0, 11}, {3, 1, 9}, {1, 2, 9}}; // link, day, hour
        for (int[] l : links) {
            AppointmentProposal p = proposal("t1", DAY.plusDays(l[1]), l[2]);
            p.setChainId(chainId);
            p.setChainLinkOrder(l[0]);
            slots.add(p);
        }
        SERVER.standIn(AppointmentServiceStandIn.class).offerProposals(id(practice), slots);
        AppointmentProposalPathsRequest request = new AppointmentProposalPathsRequest();
        request.setChainId(chainId);
        // From DAY 9:00 the path takes DAY 10:00 (the 8:00 slot is earlier) and then DAY+1 9:00.
        // From DAY+2 no link-2 or link-3 slot follows, so that start gives no path.
        request.setStartingProposals(List.of(slots.get(0), slots.get(5)));
        Collection<AppointmentProposalPath> paths = practice.getAppointmentTypeChainService().findAppointmentProposalPaths(request);
        assertEquals(1, paths.size(), "the late start has no third link after it");
        assertEquals(List.of(DAY.toLocalDateTime(new LocalTime(9, 0)), DAY.toLocalDateTime(new LocalTime(10, 0)),
                DAY.plusDays(1).toLocalDateTime(new LocalTime(9, 0))), paths.iterator().next().getProposals().stream()
                .map(p -> p.getDate().toLocalDateTime(p.getTime())).toList());
    }

    // ---- wishes, re-keying, audit log

    @Test
    void patientWishesPracticeAnswersAndRekeys() throws Exception {
        Shell patient = patient();
        Shell practice = practice();
        AppointmentWish wish = new AppointmentWish();
        wish.setInstitutionId(id(practice));
        wish.setPhysicianId("physician-1");
        wish.setAppointmentWishReason("Kontrolle");
        // A new wish starts as NEW and appears once in the patient's list.
        AppointmentWish created = patient.getAppointmentService().createOrUpdateAppointmentWishes(List.of(wish)).iterator().next();
        assertEquals(AppointmentWishState.NEW, created.getState());
        assertEquals(1, patient.getAppointmentService().getAppointmentWishes(null).size());
        // no call center practice: the wish goes to the platform's call center
        AppointmentWishCallcenter toCallCenter = new AppointmentWishCallcenter();
        patient.getAppointmentService().createAppointmentWishForCallcenter(toCallCenter);
        // The call-center wish shows up among what the AppointmentServiceStandIn collected.
        assertTrue(SERVER.standIn(AppointmentServiceStandIn.class).collected.stream().anyMatch(AppointmentWishCallcenter.class::isInstance));

        AppointmentWish seen = practice.getAppointmentService().getAppointmentWishes(null).iterator().next();
        assertEquals("Kontrolle", seen.getAppointmentWishReason());
        // Re-keying the wishes reports one changed; a repeat reports zero, so there is nothing
        // left to change.
        assertEquals(1, practice.getAppointmentService().encryptAppointmentWishesSymmetrically());
        assertEquals(0, practice.getAppointmentService().encryptAppointmentWishesSymmetrically());

        // Accepting the wish with an appointment returns the wish as ACCEPTED and an appointment
        // created for this practice.
        AppointmentWishAcceptedResponse accepted = practice.getAppointmentService().acceptAppointmentWish(seen.getId(), forPatient(patient, 12));
        assertEquals(AppointmentWishState.ACCEPTED, accepted.getAppointmentWish().getState());
        assertEquals(id(practice), accepted.getAppointment().getInstitutionId());
    }

    @Test
    void practiceRekeysBookedAppointmentsAndReadsTheAuditLog() throws Exception {
        Shell patient = patient();
        Shell practice = practice();
        Appointment booked = book(patient, practice, 10);
        // Same pattern for appointments: one re-keyed, then none. The booking is still readable as
        // pending afterwards.
        assertEquals(1, practice.getAppointmentCryptoService().encryptAppointmentsSymmetrically().size());
        assertEquals(0, practice.getAppointmentCryptoService().encryptAppointmentsSymmetrically().size());
        assertEquals(booked.getId(), practice.getAppointmentService().getPendingAppointments(null).iterator().next().getId());

        // The booked appointment has two audit log entries, and the first holds the booking note.
        // A search filter on the id field counts 2 for it and 0 for any other id.
        Collection<AuditlogAppointment> log = practice.getAppointmentService().searchAppointmentsAuditlog(List.of(), null);
        assertEquals(2, log.size());
        assertEquals("Rückenschmerzen", log.iterator().next().getAppointment().getNote());
        SearchFilter byId = new SearchFilter();
        byId.setField("id");
        byId.setValues(List.of(booked.getId()));
        assertEquals(2, practice.getAppointmentService().countAppointmentsAuditlog(List.of(byId)));
        byId.setValues(List.of("other"));
        assertEquals(0, practice.getAppointmentService().countAppointmentsAuditlog(List.of(byId)));
    }

    @Test
    void practiceSynchronisesItsCalendar() throws Exception {
        Shell patient = patient();
        Shell practice = practice();
        // kept is created at 8:00 for 15 minutes, and dropped at 9:00.
        Appointment kept = forPatient(patient, 8);
        kept.setTimeDuration(15);
        practice.getAppointmentService().createAppointment(kept);
        Appointment dropped = practice.getAppointmentService().createAppointment(forPatient(patient, 9));

        // moved shares kept's external id but has 8:45, offset 525 = 8*60+45. added is a new 17:00
        // appointment for 30 minutes.
        Appointment moved = forPatient(patient, 8);
        moved.setExId(kept.getExId());
        moved.setTime(new LocalTime(8, 45));
        moved.setTimeOffset(525);
        moved.setTimeDuration(15);
        Appointment added = forPatient(patient, 17);
        added.setTimeDuration(30);
        // Syncs cal-1 from today to the day after DAY with only moved and added. kept takes the
        // new time and added appears ACCEPTED. dropped, missing from the list, turns REQUESTED
        // rather than disappearing.
        practice.getAppointmentService().synchronizeAppointments(LocalDate.now(), DAY.plusDays(1), List.of(moved, added), "cal-1");

        AppointmentFilter filter = new AppointmentFilter();
        filter.setCalendarExIds(List.of("cal-1"));
        Map<String, Appointment> byExId = new HashMap<>();
        practice.getAppointmentService().findAppointmentsByFilter(filter, null).forEach(a -> byExId.put(a.getExId(), a));
        assertEquals(new LocalTime(8, 45), byExId.get(kept.getExId()).getTime());
        assertEquals(AppointmentStatus.ACCEPTED, byExId.get(added.getExId()).getStatus());
        assertEquals(AppointmentStatus.REQUESTED, byExId.get(dropped.getExId()).getStatus());
    }

    @Test
    void synchronisationRefusesAReminderOnAnUnknownChannel() throws Exception {
        Appointment fax = forPatient(patient(), 8);
        fax.setTimeDuration(15);
        Reminder reminder = reminder(2);
        reminder.setChannel("FAX");
        fax.setReminders(List.of(reminder));
        // A reminder on the channel FAX makes the sync fail with BadArgumentException, whose
        // message names the channel.
        BadArgumentException refused = assertThrows(BadArgumentException.class, () -> practice().getAppointmentService()
                .synchronizeAppointments(null, DAY.plusDays(1), List.of(fax), "cal-1"));
        assertTrue(refused.getMessage().contains("illegal channel for a reminder: FAX"));
    }

    @Test
    void adHocLinkReadsAndDeletesTheAppointment() throws Exception {
        Shell patient = patient();
        Shell practice = practice();
        Appointment created = forPatient(patient, 10);
        practice.getAppointmentService().createAppointment(created);

        Shell link = newShell();
        link.setLocale("de_DE");
        // A fresh shell logs in with the appointment's ad hoc token in Base64 and a date string.
        // It then reads the appointment and rebooks it where offerWithdrawn is set. After
        // deleting, it loses access, so the next read throws BadStateException.
        link.getLoginService().adHocLogin(CryptoEngine.toBase64(created.getAdHocToken()), "1980-05-17");
        assertEquals("Impfung", link.getAppointmentService().getAdHocAppointments().iterator().next().getType());
        Appointment rebooked = link.getAppointmentService().adjustAppointment(config(practice, "offerWithdrawn", "true"),
                List.of(offer(practice, 14)), null, null, null, null, null);
        assertEquals(AppointmentStatus.REQUESTED, rebooked.getStatus());
        link.getAppointmentService().deleteAdHocAppointments();
        assertThrows(BadStateException.class, () -> link.getAppointmentService().getAdHocAppointments());
    }

    @Test
    void patientAcquiresAnAppointmentInvitedBySms() throws Exception {
        Shell patient = patient();
        Shell practice = practice();
        Appointment invite = forPatient(patient, 11);
        // A PHONE_MOBILE telecom on the patient's personal data gives the invitation a mobile
        // number; the invitation is sent with a token.
        Telecom mobile = new Telecom();
        CommunicationType type = new CommunicationType();
        type.setCode("PHONE_MOBILE");
        mobile.setType(type);
        mobile.setTelecomData("+491701234567");
        invite.getPatient().getPersonalData().setTelecoms(List.of(mobile));
        invite.setOnboardingStatus(OnboardingAppointmentStatus.CONFIRMED);
        Appointment created = practice.getAppointmentService().createAppointment(invite);
        practice.getAppointmentService().sendAppointmentInvitation(created, "sms-token");

        // the key reaches the patient in the SMS
        Appointment acquired = patient.getAppointmentService().acquireAppointment(created.getId(), created.getEncryptionKey(), null);
        // Acquiring with the right key makes the appointment REMOTE_ACCEPTED for this patient and
        // keeps the CONFIRMED onboarding status. Any other 32-byte key is refused with
        // BadStateException.
        assertEquals(AppointmentStatus.REMOTE_ACCEPTED, acquired.getStatus());
        assertEquals(OnboardingAppointmentStatus.CONFIRMED, acquired.getOnboardingStatus());
        assertEquals(id(patient), patient.getAppointmentService().getAppointment(created.getId()).getPatient().getCgmId());
        assertThrows(BadStateException.class, () -> patient.getAppointmentService().acquireAppointment(created.getId(), new byte[32], null));
    }

    @Test
    void practiceBooksElsewhereForItsPatientWhoTakesItOverThroughTodos() throws Exception {
        Shell patient = patient();
        Shell broker = practice();
        Shell target = practice();
        Patient brokered = new Patient();
        brokered.setCgmId(id(patient));
        brokered.setPersonalData(patient.getLoginState().getPersonalData());
        // Without the last flag set to true, the brokered request throws BadStateException. With
        // true, it is booked at the target practice with the broker's id recorded.
        assertThrows(BadStateException.class, () -> broker.getAppointmentService().requestAppointment(config(target),
                List.of(offer(target, 15)), null, null, null, null, null, brokered, null, null));
        Appointment booked = broker.getAppointmentService().requestAppointment(config(target), List.of(offer(target, 15)),
                "Überweisung", null, null, null, null, brokered, null, true);
        assertEquals(id(broker), booked.getBrokerId());
        assertEquals(id(target), booked.getInstitutionId());

        patient.getPatientService().processTodos();
        assertEquals("Überweisung", patient.getAppointmentService().getAppointment(booked.getId()).getInternalNote());
        assertEquals(booked.getId(), target.getAppointmentService().getPendingAppointments(null).iterator().next().getId());
        assertTrue(SERVER.standIn(InstitutionAdminServiceStandIn.class).knows(id(target), id(patient)));
    }

    @Test
    void ownerRenewsItsRightsForARecipientWhoseAccountWasResetThroughTodos() throws Exception {
        String ownerName = uniqueName("patient");
        registerPatient(ownerName, "pw");
        Shell owner = AccountJobsTest.login(ownerName, "pw");
        String username = uniqueName("patient");
        String recipientId = registerPatient(username, "pw");
        // The owner shares an invoice right, valid from a minute ago, and a free-text entry with
        // the recipient, whose account is then reset.
        String invoiceId = InvoiceJobsTest.upload(practice(), owner, "R-7").getId();
        owner.getInvoiceService().addRight(recipientId, owner.getInvoiceService().getInvoiceById(invoiceId),
                org.joda.time.DateTime.now().minusMinutes(1), null);
        owner.getMedicalService().createEntry("core.freetext", null, MedicalDataJobsTest.note("geteilt"),
                org.joda.time.DateTime.now());
        owner.getMedicalAccessControlService().grantAccess(recipientId);

        Shell recipient = newShell();
        recipient.getAccountService().requestAccountReset(username, null);
        recipient.getAccountService().resetAccount(recipient.getLoginService().getTokenTask(AccountJobsTest.mailed(username)),
                null, "new-pw");
        recipient.getPatientService().createRestoreRightsTodos(List.of(id(owner)), recipientId, org.joda.time.DateTime.now());
        AccountJobsTest.login(ownerName, "pw").getPatientService().processTodos(); // a later login: no cached old key
        assertEquals("R-7", recipient.getInvoiceService().getInvoiceById(invoiceId).getInvoiceNumber());
        assertEquals("geteilt", ((com.jalmenex.life.mdm.core.FreeText) MedicalDataJobsTest.notes(recipient, id(owner))
                .iterator().next().getValue()).getText());
    }
}
