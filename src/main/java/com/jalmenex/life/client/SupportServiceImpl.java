/*
 * Gives the current support service pin, creating a new one whenever the identification service
 * returns none.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.participant.api.IdentificationService;
import com.jalmenex.life.participant.dto.ServicePin;

import javax.annotation.Nonnull;

public class SupportServiceImpl implements SupportService {

    private final IdentificationService identificationService;

    public SupportServiceImpl(IdentificationService identificationService) {
        this.identificationService = identificationService;
    }

    @Override
    @Nonnull
    public ServicePin getServicePin() {
        // A null result from the lookup triggers rollServicePin, so a pin is created on demand
        // rather than by a separate setup step.
        ServicePin active = identificationService.getServicePin(null);
        if (active == null) {
            active = rollServicePin();
        }
        return active;
    }

    @Override
    public ServicePin rollServicePin() {
        return identificationService.createServicePin();
    }

    @Override
    public String getServiceName() {
        return "SupportService";
    }
}
