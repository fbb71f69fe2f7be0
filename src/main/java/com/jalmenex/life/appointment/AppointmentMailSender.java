/*
 * Builds appointment messages and hands them to the inherited sendMessages. Appointment,
 * adjustment and wish mails get their content from MailPreparer, while request mails are addressed
 * here from the login state, a cgm id or the patient's e-mail, which for a practice must match a
 * normalized UN/PW claim. Adjustment mails reuse the appointment path and decide from the
 * wrapper's change flags whether to send at all and whether to pass the original appointment for
 * comparison.
 */
package com.jalmenex.life.appointment;

import com.jalmenex.life.appointment.dto.AppointmentChangeType;
import com.jalmenex.life.appointment.dto.AppointmentResponseResult;
import com.jalmenex.life.client.Shell;
import com.jalmenex.life.client.data.appointment.AdjustedAppointmentWrapper;
import com.jalmenex.life.client.data.appointment.Appointment;
import com.jalmenex.life.client.data.appointment.AppointmentWish;
import com.jalmenex.life.client.util.MailPreparer;
import com.jalmenex.life.client.util.MailSender;
import com.jalmenex.life.client.util.MappingHelper;
import com.jalmenex.life.client.util.StringUtils;
import com.jalmenex.life.common.dto.UserType;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.communication.dto.EmailAddress;
import com.jalmenex.life.communication.dto.Template;
import com.jalmenex.life.messaging.dto.Message;
import com.jalmenex.life.pki.api.ClaimService;
import com.jalmenex.life.pki.dto.Claim;
import com.jalmenex.life.practice.dto.Practice;
import com.jalmenex.life.shared.cdm.Person;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Sends appointment mails.
 */
public class AppointmentMailSender extends MailSender {

    /**
     * Prepares the message lists that every method here sends; it either comes from a caller or is
     * built from the shell.
     */
    private final MailPreparer mailPreparer;

    public AppointmentMailSender(Shell shell) {
        super(shell);
        this.mailPreparer = new MailPreparer(this.shell);
    }

    /**
     * Lets a caller supply its own preparer instead of one built from the shell.
     */
    public AppointmentMailSender(Shell shell, MailPreparer mailPreparer) {
        super(shell);
        this.mailPreparer = mailPreparer;

    }

    public void sendAppointmentMails(Appointment appointment, Appointment oldAppointment, AppointmentResponseResult appointmentResult,
                                     boolean skipNotifications, boolean hasQuestionnaires) {
        List<Message> messages = mailPreparer.prepareAppointmentMails(appointment, oldAppointment, appointmentResult, skipNotifications,
            hasQuestionnaires);
        sendMessages(messages);
    }

    public void sendAppointmentAdjustedMail(Appointment appointment, AppointmentResponseResult appointmentResult,
                                            AdjustedAppointmentWrapper wrapper, boolean skipNotification) {
        // Adding a patient or documents is sent like a new appointment, with no old appointment,
        // and takes priority over the other change checks.
        if (wrapper.getChangeTypes().contains(AppointmentChangeType.PATIENT_ADDED)
            || wrapper.getChangeTypes().contains(AppointmentChangeType.DOCUMENTS_ADDED)) {
            sendAppointmentMails(appointment, null, appointmentResult, skipNotification, wrapper.getHasQuestionnaires());
        } else if (shouldSendAdjustAppointmentEmail(wrapper)) {
            sendAppointmentMails(appointment, wrapper.getOriginalAppointment(), appointmentResult, skipNotification,
                wrapper.getHasQuestionnaires());
        }
    }

    public boolean shouldSendAdjustAppointmentEmail(AdjustedAppointmentWrapper wrapper) {
        return wrapper.getHasQuestionnaires() || wrapper.getDateOrTimeHasChanged() || wrapper.getLocationHasChanged();
    }

    public void sendAppointmentRequestMail(@Nonnull Person patient, @Nullable Template template, @Nullable String cgmId, Message message) {
        // Without a template nothing is sent and no recipient check happens.
        if (template != null) {
            String recipient = null;
            // A practice writing to a patient without a cgm id may only use the patient's e-mail
            // if it matches a normalized UN/PW claim; the claim's value becomes the recipient, and
            // an address with no claim fails.
            if ((cgmId == null || cgmId.isEmpty()) && shell.getLoginState().getUserType() == UserType.PRACTICE) {
                String given = AppointmentUtils.getEmailAddress(patient);
                if (given != null && !given.isEmpty()) {
                    Claim found = shell.getBackendProxyFactory().createProxy("Pki", ClaimService.class).findNormalizedClaim(given,
                        "UN/PW");
                    if (found != null) {
                        recipient = found.getClaim();
                    } else {
                        throw new BadArgumentException(
                            "Cannot send an email to another address than the life account of the patient."
                                + "If the patient has no life account, no email can be sent at all.");
                    }
                }
            } else {
                // In every other case a logged-in UN/PW user's own claim is used first, then the
                // patient's e-mail.
                if ("UN/PW".equals(shell.getLoginState().getClaimType())) {
                    recipient = shell.getLoginState().getClaim();
                } else if (AppointmentUtils.getEmailAddress(patient) != null) {
                    recipient = AppointmentUtils.getEmailAddress(patient);
                }
            }
            message.setMobileRecipient(AppointmentUtils.getMobilePhoneAddress(patient));
            // At least a cgm id or an e-mail recipient is required; when both exist the e-mail
            // address is used and the cgm id is not set.
            if (StringUtils.isBlank(cgmId) && StringUtils.isBlank(recipient)) {
                throw new BadArgumentException("No mail recipient could be found for your appointment.");
            }
            if (StringUtils.isNotBlank(recipient)) {
                message.setRecipient(new EmailAddress());
                message.getRecipient().setAddress(recipient);
            } else {
                message.setRecipientCgmId(cgmId);
            }
            sendMessages(Collections.singletonList(message));
        }
    }

    public void sendAppointmentWishMails(AppointmentWish appointmentWish, String templateTokenId) {
        // A null or empty template token id sends nothing.
        if (StringUtils.isEmpty(templateTokenId)) {
            return;
        }
        Appointment appointment = MappingHelper.mapAppointmentWishToAppointment(appointmentWish);
        Practice foundPhysician = shell.getAppointmentService().findPhysician(appointmentWish.getPhysicianId());
        // A physician missing from the appointment service is looked up as a practice by the same
        // id.
        if (foundPhysician == null) {
            foundPhysician = shell.getPracticeService().findById(appointmentWish.getPhysicianId());
        }
        appointment.setPhysician(MailPreparer.getPhysicianName(foundPhysician));
        Message message = mailPreparer.prepareAppointmentMailWithTokenId(templateTokenId, appointment, null, false);
        sendMessages(Collections.singletonList(message));
    }
}
