// Stand-in for the platform's backend: base of the per-interface stand-ins.
package standin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.jalmenex.life.common.exceptions.NotLoggedInException;
import org.joda.time.DateTime;

import java.lang.reflect.ParameterizedType;

/**
 * Serves the platform interface {@code API} with public methods of the same name and parameter types (only those the
 * SDK calls). Subclasses live in {@code standin.<module in lower case>} and are named {@code <Service>StandIn}.
 */
public abstract class StandIn<API> {

    private static final ObjectMapper COPIER = new ObjectMapper().registerModule(new JodaModule())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    protected StandInServer server;

    /** A deep copy of a DTO (through its JSON), for answers that differ per reader. */
    @SuppressWarnings("unchecked")
    public static <T> T copy(T value) {
        return value == null ? null : (T) COPIER.convertValue(value, value.getClass());
    }

    /** Whether a time lies in the span, both ends inclusive (a null end: open). */
    protected static boolean within(DateTime t, DateTime from, DateTime until) {
        return t != null && (from == null || !t.isBefore(from)) && (until == null || !t.isAfter(until));
    }

    /** The platform interface this stand-in serves. */
    Class<?> api() {
        return (Class<?>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    protected StandInServer.Session session() {
        return StandInServer.session();
    }

    /** The participant id of the caller, who must be logged in. */
    protected String me() {
        String id = session().participantId;
        if (id == null) {
            throw new NotLoggedInException("not logged in");
        }
        return id;
    }
}
