// Stand-in for the platform's API: dialog configuration service (module "Dialog").
package com.jalmenex.life.dialog.api;

import org.joda.time.DateTime;

public interface DialogConfigService {

    Long getCountAllMessages(String institutionId, DateTime from, DateTime until);
}
