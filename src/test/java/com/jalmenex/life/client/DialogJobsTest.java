/*
 * Tests messaging between a practice and patients through DialogService. The tests cover sending
 * with and without attachments and mail notification, reading byte ranges of an attachment, and
 * listing and counting by party, date, page and read state. They also check read flags kept per
 * reader and access limited to sender and recipient. Each test creates its own practice and
 * patients, and the exact counts it asserts rely on those participants having no other messages.
 * The notification mail is read back from the messaging backend held by SERVER.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.data.AttachmentFile;
import com.jalmenex.life.client.data.dialog.Message;
import com.jalmenex.life.messaging.dto.FillerString;
import com.jalmenex.life.messaging.dto.MailingObject;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import standin.messaging.MailingServiceStandIn;

import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DialogJobsTest extends StandInTest {

    private static String id(Shell shell) {
        return shell.getLoginState().getParticipantId();
    }

    @Test
    void practiceSendsMessageWithAttachmentAndMailPatientReadsIt() throws Exception {
        Shell practice = RegistrationJobsTest.loggedInPractice();
        Shell patient = loggedInPatient();
        AttachmentFile file = new AttachmentFile();
        file.setName("letter.txt");
        file.setMimetype("text/plain");
        // The content is 56 bytes, so both ranges read below (20 to 40 and 0 to 5) lie inside it.
        byte[] content = "0123456789abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJ".getBytes(StandardCharsets.UTF_8);
        file.setContent(content);
        // The thread is null, which starts a new conversation. The returned id is the message id
        // the recipient sees.
        String id = practice.getDialogService().sendMessageWithNotification(id(patient), "Befund", "Bitte melden",
                null, List.of(file), true);

        // get(0) takes the newest received message, which for a fresh patient is the only one.
        Message m = patient.getDialogService().getReceivedMessages(null, null, null, true).get(0);
        assertEquals(id, m.getId());
        assertEquals("Befund", m.getSubject());
        assertEquals("Bitte melden", m.getBody());
        assertEquals(id(practice), m.getSender());
        assertFalse(m.getRead());
        String attachmentId = m.getAttachments().get(0).getInternalId();
        // Start 20 and end 40 give bytes 20 to 39, the same 20 bytes Arrays.copyOfRange returns.
        // The full length is passed along with the range.
        assertArrayEquals(java.util.Arrays.copyOfRange(content, 20, 40),
                patient.getDialogService().getPartialMessageAttachmentContent(id, attachmentId, 20, 40, content.length));
        // The sender can read the same attachment, not only the recipient.
        assertArrayEquals(java.util.Arrays.copyOfRange(content, 0, 5),
                practice.getDialogService().getPartialMessageAttachmentContent(id, attachmentId, 0, 5, content.length));

        // orElseThrow fails the test if no mail addressed to the patient was recorded.
        MailingObject mail = SERVER.standIn(MailingServiceStandIn.class).sent.stream()
                .filter(o -> id(patient).equals(o.getRecipientCgmId())).findFirst().orElseThrow();
        // The LINK filler is the server URL, a slash, the sender's participant id and
        // "?module=Messages".
        assertEquals(SERVER.getUrl() + "/" + id(practice) + "?module=Messages",
                ((FillerString) mail.getTemplateFillers().get("LINK")).getValue());
        assertNotNull(mail.getToken());
        assertTrue(practice.getDialogService().getValidMimeTypesForAttachments().contains("application/pdf"));
    }

    @Test
    void conversationListsAndCountsFilterByPartyDateAndReadState() throws Exception {
        Shell practice = RegistrationJobsTest.loggedInPractice();
        Shell patient = loggedInPatient();
        DialogService mine = patient.getDialogService();
        // The answer reuses the question's thread id, so both end up in one conversation.
        String question = mine.sendMessage(id(practice), "Frage", "Termin?", null, null);
        String thread = mine.findMessage(question).getThreadId();
        String answer = practice.getDialogService().sendMessage(id(patient), "Antwort", "Morgen", thread, null);

        // Filtering by the practice as party returns the patient's own question and the answer, in
        // sending order.
        List<Message> conversation = mine.getMyMessages(List.of(id(practice)), null, null, null, true);
        assertEquals(List.of(question, answer), conversation.stream().map(Message::getId).toList());
        assertEquals(thread, conversation.get(1).getThreadId());
        // The patient's messages count both the sent and the received one, while the received
        // count holds only the answer.
        assertEquals(2, mine.getMyMessagesCount(null, null, null, true));
        assertEquals(1, mine.countReceivedMessages(null, null, null, true));
        assertEquals(0, mine.getMyMessages(List.of(id(loggedInPatient())), null, null, null, true).size());
        // A date one hour ahead in this position leaves neither message in range.
        assertEquals(0, mine.getMyMessagesCount(null, DateTime.now().plusHours(1), null, true));
        // This page holds one of the two messages.
        assertEquals(1, mine.getMyMessages(null, null, null, new com.jalmenex.life.common.dto.ListPage(1, 5), true).size());

        mine.markAsRead(answer);
        // Once the answer is read, no unread received message is left, and the list with the last
        // flag false keeps only the patient's own question.
        assertEquals(0, mine.countReceivedMessages(null, null, null, false));
        assertEquals(List.of(question), mine.getMyMessages(null, null, null, null, false).stream().map(Message::getId).toList());
    }

    @Test
    void flagsAreSeparateBitsPerReader() throws Exception {
        Shell practice = RegistrationJobsTest.loggedInPractice();
        Shell patient = loggedInPatient();
        String id = practice.getDialogService().sendMessage(id(patient), "Hinweis", "Text", null, null);
        DialogService dialog = patient.getDialogService();
        dialog.markAsRead(id);
        // Marking important and then unimportant must not disturb the read flag set just before.
        dialog.markAsImportant(id);
        dialog.markAsUnimportant(id);
        assertTrue(dialog.findMessage(id).getRead());
        // The read flag belongs to each reader, so the sender's view of the same message stays
        // unread.
        assertFalse(practice.getDialogService().findMessage(id).getRead());
        dialog.markAsUnread(id);
        assertFalse(dialog.findMessage(id).getRead());
    }

    @Test
    void onlySenderAndRecipientReadAMessage() throws Exception {
        Shell practice = RegistrationJobsTest.loggedInPractice();
        Shell patient = loggedInPatient();
        AttachmentFile file = new AttachmentFile();
        // The attachment has content only, with no name or mime type.
        file.setContent(new byte[]{1, 2, 3});
        String id = practice.getDialogService().sendMessage(id(patient), "Privat", "Text", null, List.of(file));
        Shell other = loggedInPatient();
        // A participant who is neither sender nor recipient gets null from findMessage and an
        // empty list. Reading an attachment or marking the message read throws instead.
        assertNull(other.getDialogService().findMessage(id));
        assertTrue(other.getDialogService().getMyMessages(null, null, null, null, true).isEmpty());
        assertThrows(RuntimeException.class, () -> other.getDialogService()
                .getPartialMessageAttachmentContent(id, file.getInternalId(), 0, 2, 3));
        assertThrows(RuntimeException.class, () -> other.getDialogService().markAsRead(id));
    }
}
