// Stand-in for the platform's backend: Appointment AppointmentConfigService (type properties, calendars).
package standin.appointment;

import com.jalmenex.life.appointment.api.AppointmentConfigService;
import com.jalmenex.life.appointment.dto.AppointmentProposal;
import com.jalmenex.life.appointment.dto.Calendar;
import com.jalmenex.life.appointment.dto.InstitutionBookingConfig;
import org.joda.time.DateTime;
import standin.StandIn;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public class AppointmentConfigServiceStandIn extends StandIn<AppointmentConfigService> {

    private final Map<String, Calendar> calendars = new ConcurrentHashMap<>();

    /** A practice sets up a calendar of its system. */
    public void setCalendar(Calendar calendar) {
        calendars.put(calendar.getExId(), calendar);
    }

    /** The property's value for each of those types (of the booking configs and offered slots) that sets it. */
    public Map<String, String> findPropertyValueForAppointmentTypes(Collection<String> appointmentTypeIds,
            String property) {
        AppointmentServiceStandIn appointments = server.standIn(AppointmentServiceStandIn.class);
        Map<String, String> result = new HashMap<>();
        synchronized (appointments) {
            Stream.concat(appointments.bookingConfigs().stream().map(InstitutionBookingConfig::getAppointmentTypes)
                                    .filter(t -> t != null).flatMap(List::stream),
                            appointments.offered().stream().map(AppointmentProposal::getType))
                    .filter(t -> appointmentTypeIds.contains(t.getId()) && t.getProperties() != null
                            && t.getProperties().get(property) != null)
                    .forEach(t -> result.put(t.getId(), t.getProperties().get(property)));
        }
        return result;
    }

    public Calendar findCalendarByExId(String calendarExId) {
        return calendarExId == null ? null : calendars.get(calendarExId);
    }

    public Long getCountAllAppointments(String institutionId, DateTime from, DateTime until) {
        AppointmentServiceStandIn appointments = server.standIn(AppointmentServiceStandIn.class);
        return (long) appointments.select(a -> institutionId.equals(a.getInstitutionId()) && a.getDate() != null
                && AppointmentServiceStandIn.inRange(a.getDate(), from == null ? null : from.toLocalDate(),
                        until == null ? null : until.toLocalDate()), null).size();
    }
}
