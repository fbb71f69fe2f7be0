// Stand-in for the platform's backend: Dialog DialogConfigService (message counts for the usage statistics).
package standin.dialog;

import com.jalmenex.life.dialog.api.DialogConfigService;
import org.joda.time.DateTime;
import standin.StandIn;

public class DialogConfigServiceStandIn extends StandIn<DialogConfigService> {

    /** The messages the institution sent or received in the time span. */
    public Long getCountAllMessages(String institutionId, DateTime from, DateTime until) {
        return server.standIn(DialogServiceStandIn.class).count(institutionId, from, until);
    }
}
