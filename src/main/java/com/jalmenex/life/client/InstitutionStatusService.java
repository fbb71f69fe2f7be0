/*
 * Declares one count of all pending requests, with a flag to include old appointments.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.data.PendingRequestCounts;
import com.jalmenex.life.core.LifeService;

public interface InstitutionStatusService extends LifeService {
    PendingRequestCounts countAllPendingRequests(boolean includeOldAppointments);
}
