package com.jalmenex.life.client.util;

import com.jalmenex.life.appointment.api.AppointmentService;
import com.jalmenex.life.appointment.dto.AppointmentEncrypted;
import com.jalmenex.life.client.PatientService;
import com.jalmenex.life.serviceinformation.api.ServiceInformationService;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * {@link TodoHandler} implementation for S3/AIS pseudonym access
 *
 */
public class AppointmentToDoHandler extends TodoHandler {

    public static final String ENTRY_TYPE_APPOINTMENT = "APPOINTMENT";
    public static final String TODO_TYPE_PSEUDO = "PSEUDO";

    /**
     * Holds the commands queued by handle until finish sends them.
     */
    private final List<AppointmentEncrypted> appointments = new ArrayList<>();
    private final AppointmentService appointmentServiceEncrypted;
    private final LoginState loginState;
    private final ServiceInformationService serviceInformationService;
    private final PatientService patientService;

    public AppointmentToDoHandler(
            AppointmentService appointmentServiceEncrypted,
            LoginState loginState,
            ServiceInformationService serviceInformationService,
            PatientService patientService) {
        this.appointmentServiceEncrypted = appointmentServiceEncrypted;
        this.loginState = loginState;
        this.serviceInformationService = serviceInformationService;
        this.patientService = patientService;
    }

    @Override
    public boolean handles(@Nonnull String type) {
        return TODO_TYPE_PSEUDO.equals(type);
    }

    @Override
    public boolean handle(@Nonnull DataInputStream in) throws IOException {
        // Both strings are read before the type check, so an entry of another type is still
        // consumed from the stream and the next entry starts after it.
        String entryType = in.readUTF();
        String entryUid = in.readUTF();

        if (ENTRY_TYPE_APPOINTMENT.equals(entryType)) {
            AppointmentEncrypted command = new AppointmentEncrypted();
            command.setId(entryUid);

            // add the pseudonym for the AIS.eServices service into the command
            command.setPseudo(this.loginState.getPseudonym("AIS.eServices", serviceInformationService));

            // add the appointment/pseudo to the list of handled appointments; we will update all of them on finish()
            appointments.add(command);
            return true;
        }
        // False signals an entry type this handler does not process.
        return false;
    }

    @Override
    public void finish() {
        // With nothing queued, no update call or access grant is made.
        if (!appointments.isEmpty()) {
            Collection<AppointmentEncrypted> updated = appointmentServiceEncrypted.updateAppointment(appointments);

            // A set, so several appointments from one institution lead to a single
            // createPseudonymAccess call.
            Set<String> institutionIds = new HashSet<>();
            for (AppointmentEncrypted appointment : updated) {
                // Null, empty and whitespace-only ids such as "  " are skipped.
                if (appointment.getInstitutionId() != null && appointment.getInstitutionId().trim().length() > 0) {
                    institutionIds.add(appointment.getInstitutionId());
                }
            }

            // for each institution we received the appointment, grant an pseudo access for current patient and institution
            for (String institutionId : institutionIds) {
                patientService.createPseudonymAccess(institutionId);
            }
        }
    }

}
