/*
 * Tests recalls a patient keeps with a practice. recall builds one from a fixed start date and a
 * list of intervals, and creating or updating it schedules one reminder per interval, recorded in
 * NotificationServiceStandIn's map keyed by notification id. times reads a recall's scheduled
 * instants in notification-id order, and at gives the expected instant for a month, day and hour
 * of the start year. The first test traces create, read, update, mail and delete; the second shows
 * bad intervals or a missing institution are refused before anything is stored.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.data.recall.Recall;
import com.jalmenex.life.client.data.recall.RecallDefinition;
import com.jalmenex.life.client.data.recall.RecallIntervalType;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.messaging.dto.Notification;
import com.jalmenex.life.recall.dto.RecallInterval;
import com.jalmenex.life.shared.cdm.Period;
import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;
import standin.messaging.MailingServiceStandIn;
import standin.messaging.NotificationServiceStandIn;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class RecallJobsTest extends StandInTest {

    /**
     * Shared across tests and patients, which is why the validation test compares the size before
     * and after rather than expecting an empty map.
     */
    private static final Map<String, Notification> NOTIFICATIONS = SERVER.standIn(NotificationServiceStandIn.class).notifications;

    /**
     * value and unit give the interval; the reminder offset moves the notification earlier by that
     * many offset units, as the worked times in the first test show.
     */
    private static RecallInterval interval(String channel, int value, Period unit, int offset, Period offsetUnit) {
        RecallInterval i = new RecallInterval();
        i.setChannel(channel);
        i.setValue(value);
        i.setUnit(unit);
        i.setReminderOffsetValue(offset);
        i.setReminderOffsetUnit(offsetUnit);
        return i;
    }

    private static Recall recall(String institutionId, RecallIntervalType type, RecallInterval... intervals) {
        RecallDefinition definition = new RecallDefinition();
        definition.setIntervalType(type);
        definition.setIntervals(List.of(intervals));
        Recall recall = new Recall();
        recall.setInstitutionId(institutionId);
        // Every expected time below is counted from this start date, day 10 of month 1.
        recall.setStartDate(new LocalDate(2030, 1, 10));
        recall.setDefinition(definition);
        return recall;
    }

    private static List<Long> times(Recall recall) {
        // Keeps the order of getNotificationIds, which follows the interval order rather than time
        // order.
        return recall.getNotificationIds().stream().map(id -> NOTIFICATIONS.get(id).getNotificationTime().getMillis()).toList();
    }

    private static long at(int month, int day, int hour) {
        // Joda's LocalDate.toDateTime(LocalTime) uses the JVM default time zone.
        return new LocalDate(2030, month, day).toDateTime(new org.joda.time.LocalTime(hour, 0)).getMillis();
    }

    @Test
    void recallIsCreatedReadUpdatedMailedAndDeletedWithItsReminders() throws Exception {
        Shell practice = RegistrationJobsTest.loggedInPractice();
        Shell patient = loggedInPatient();
        String practiceId = practice.getLoginState().getParticipantId();
        patient.setLocale("de_DE");
        RecallService service = patient.getRecallService();

        Recall created = service.createRecalls(List.of(recall(practiceId, RecallIntervalType.RELATIVE,
                interval("email", 2, Period.MONTH, 1, Period.DAY),
                interval("SMS", 1, Period.MONTH, 2, Period.HOUR)))).get(0);
        // RELATIVE chains the intervals. The start plus two months, minus the one-day offset,
        // gives at(3, 9, 12); one more month from there, minus two hours, gives at(4, 10, 10), so
        // reminders sit at hour 12 before offsets.
        assertEquals(List.of(at(3, 9, 12), at(4, 10, 10)), times(created));
        Notification first = NOTIFICATIONS.get(created.getNotificationIds().get(0));
        assertEquals(patient.getLoginState().getParticipantId(), first.getRecipient());
        // The PATIENT filler holds the patient's full name as registered.
        assertEquals("Erika Mustermann", first.getFillers().get("PATIENT"));

        Recall read = service.getRecalls(practiceId).iterator().next();
        assertEquals(created.getId(), read.getId());
        assertEquals(created.getNotificationIds(), read.getNotificationIds());
        // Recalls are filtered by institution id, so an unknown id gives an empty result.
        assertTrue(service.getRecalls("another-institution").isEmpty());

        read.setDefinition(recall(practiceId, RecallIntervalType.ABSOLUTE,
                interval("email", 2, Period.WEEK, 0, Period.NONE),
                interval("email", 1, Period.WEEK, 3, Period.DAY)).getDefinition());
        Recall updated = service.updateRecalls(List.of(read)).get(0);
        // ABSOLUTE counts each interval from the start date. Two weeks with no offset gives at(1,
        // 24, 12), and one week minus three days gives at(1, 14, 12); the list keeps interval
        // order, not time order.
        assertEquals(List.of(at(1, 24, 12), at(1, 14, 12)), times(updated));
        // Updating removes every notification of the replaced definition.
        created.getNotificationIds().forEach(id -> assertFalse(NOTIFICATIONS.containsKey(id)));

        // The practice mails the patient about this recall, found in the mailing record by the
        // patient's cgm id.
        practice.getRecallService().sendRecallNotificationEmail(patient.getLoginState().getParticipantId(), read.getId());
        assertTrue(SERVER.standIn(MailingServiceStandIn.class).sent.stream()
                .anyMatch(m -> patient.getLoginState().getParticipantId().equals(m.getRecipientCgmId())));
        // No recall templates exist for this practice.
        assertTrue(service.getTemplates(practiceId).isEmpty());

        service.deleteRecalls(List.of(read.getId()));
        assertTrue(service.getRecalls(practiceId).isEmpty());
        // Deleting the recall also removes its current reminders.
        updated.getNotificationIds().forEach(id -> assertFalse(NOTIFICATIONS.containsKey(id)));
    }

    @Test
    void badIntervalsFailBeforeAnythingIsStored() throws Exception {
        Shell patient = loggedInPatient();
        String practiceId = RegistrationJobsTest.loggedInPractice().getLoginState().getParticipantId();
        int before = NOTIFICATIONS.size();
        RecallService service = patient.getRecallService();
        // Three refused inputs: the unknown channel "fax", a negative interval value, and a null
        // institution id.
        assertThrows(BadArgumentException.class, () -> service.createRecalls(List.of(recall(practiceId,
                RecallIntervalType.RELATIVE, interval("fax", 1, Period.MONTH, 0, Period.NONE)))));
        assertThrows(BadArgumentException.class, () -> service.createRecalls(List.of(recall(practiceId,
                RecallIntervalType.ABSOLUTE, interval("email", -1, Period.MONTH, 0, Period.NONE)))));
        assertThrows(BadArgumentException.class, () -> service.createRecalls(List.of(recall(null,
                RecallIntervalType.ABSOLUTE, interval("email", 1, Period.MONTH, 0, Period.NONE)))));
        // No recall was stored and no notification was scheduled, so validation runs before any
        // write.
        assertTrue(service.getRecalls(practiceId).isEmpty());
        assertEquals(before, NOTIFICATIONS.size());
    }
}
