// Stand-in for the platform's backend: base of the per-interface stand-ins.
package standin;

import java.lang.reflect.ParameterizedType;

/**
 * Serves the platform interface {@code API} with public methods of the same name and parameter types (only those the
 * SDK calls). Subclasses live in {@code standin.<module in lower case>} and are named {@code <Service>StandIn}.
 */
public abstract class StandIn<API> {

    protected StandInServer server;

    /** The platform interface this stand-in serves. */
    Class<?> api() {
        return (Class<?>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    protected StandInServer.Session session() {
        return StandInServer.session();
    }
}
