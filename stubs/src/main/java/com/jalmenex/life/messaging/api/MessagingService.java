// Stand-in for the platform's API: token messaging service (module "Messaging").
package com.jalmenex.life.messaging.api;

import com.jalmenex.life.messaging.dto.Message;
import java.util.List;

public interface MessagingService {

    void sendTokenMessages(List<Message> messages);
}
