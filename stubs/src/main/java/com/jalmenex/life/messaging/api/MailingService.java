// Stand-in for the platform's API: mailing service (module "Messaging").
package com.jalmenex.life.messaging.api;

import com.jalmenex.life.messaging.dto.MailingObject;
import java.util.Collection;

public interface MailingService {

    void sendMessages(Collection<MailingObject> mails);
}
