// Stand-in for the platform's backend: Appointment LifeClientAppointmentService (institution of an appointment).
package standin.appointment;

import com.jalmenex.life.appointment.api.LifeClientAppointmentService;
import standin.StandIn;

public class LifeClientAppointmentServiceStandIn extends StandIn<LifeClientAppointmentService> {

    public String getInstitutionIdByAppointmentId(String appointmentId) {
        AppointmentServiceStandIn appointments = server.standIn(AppointmentServiceStandIn.class);
        appointments.requireLogin();
        return appointments.stored(appointmentId).getInstitutionId();
    }
}
