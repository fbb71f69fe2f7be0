/*
 * Collects the four pending-work counts for the logged-in institution and packs them into a
 * PendingRequestCounts. It asks the appointment, prescription, dialog and questionnaire services
 * in that order. The participant id used for the message and questionnaire counts is read from the
 * shell's login state each time countAllPendingRequests runs.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.data.PendingRequestCounts;

import java.util.Collections;

import javax.annotation.Nonnull;

public class InstitutionStatusServiceImpl implements InstitutionStatusService {
  private final Shell shell;
  private final AppointmentService appointmentService;
  private final PrescriptionService prescriptionService;
  private final DialogService dialogService;

  private final QuestionnaireService questionnaireService;

  public InstitutionStatusServiceImpl(final Shell shell,
                                      final AppointmentService appointmentService,
                                      final PrescriptionService prescriptionService,
                                      final DialogService dialogService,
                                      final QuestionnaireService questionnaireService) {
    this.shell = shell;
    this.appointmentService = appointmentService;
    this.prescriptionService = prescriptionService;
    this.dialogService = dialogService;
    this.questionnaireService = questionnaireService;
  }

  @Override
  @Nonnull
  public PendingRequestCounts countAllPendingRequests(
      final boolean includeOldAppointments) {
    // Only the appointment count uses includeOldAppointments; the other three counts ignore it.
    final long appointments =
        appointmentService.countPendingAppointments(null,
            includeOldAppointments);
    final long prescriptions =
        prescriptionService.countPendingPrescriptions();
    // Messages are counted for one recipient, the logged-in participant; the other filter
    // arguments are passed as null and false.
    final long messages = dialogService.countReceivedMessages(
        Collections.singletonList(
            shell.getLoginState().getParticipantId()),
        null,
        null,
        false);
    final long questionnaires = questionnaireService.getSubmittedQuestionnaireCount(
        shell.getLoginState().getParticipantId(),
        null,
        null);
    // The counts are passed by position in this order, and they are all long locals, so the
    // compiler would not catch two of them being swapped.
    return new PendingRequestCounts(appointments,
        prescriptions,
        messages,
        questionnaires);
  }

  @Override
  public String getServiceName() {
    return "LegacyInstitutionStatusService";
  }
}
