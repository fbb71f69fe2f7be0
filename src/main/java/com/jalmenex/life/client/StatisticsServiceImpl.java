/*
 * Builds an institution's usage statistics by asking the contract service which features its
 * service status lists, then requesting counts only for those features. The four backend services
 * are injected through the constructor and kept in final fields. getUsageStatistics queries the
 * contract service first, then up to three config services, each for its count over the same
 * from/until range. A statistic whose feature is not listed stays unset on the returned object.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.appointment.api.AppointmentConfigService;
import com.jalmenex.life.contract.dto.ParticipantType;
import com.jalmenex.life.contract.dto.ServiceStatus;
import com.jalmenex.life.core.validation.LifePreconditions;
import com.jalmenex.life.dialog.api.DialogConfigService;
import com.jalmenex.life.prescription.api.PrescriptionConfigService;
import com.jalmenex.life.statistics.dto.InstitutionStatistics;

import javax.annotation.Nonnull;

import org.joda.time.DateTime;

/**
 * Main entry point to the statistics portion of the LegacyLIFE API
 */
public class StatisticsServiceImpl implements StatisticsService {

    private final AppointmentConfigService appointmentConfigService;
    private final PrescriptionConfigService prescriptionConfigService;
    private final DialogConfigService dialogConfigService;
    private final com.jalmenex.life.contract.api.ContractService contractService;

    public StatisticsServiceImpl(AppointmentConfigService appointmentConfigService,
                                 PrescriptionConfigService prescriptionConfigService,
                                 DialogConfigService dialogConfigService,
                                 com.jalmenex.life.contract.api.ContractService contractService) {
        this.appointmentConfigService = appointmentConfigService;
        this.prescriptionConfigService = prescriptionConfigService;
        this.dialogConfigService = dialogConfigService;
        this.contractService = contractService;
    }


    @Nonnull
    public InstitutionStatistics getUsageStatistics(@Nonnull String institutionId, DateTime from, DateTime until) {
        // Only null is rejected here; an empty id is passed on to the backend calls unchanged.
        LifePreconditions.checkNotNull(institutionId, "The institution id must be provided.");

        InstitutionStatistics wrapper = new InstitutionStatistics();
        // The status is looked up for participant type INSTITUTION under "LIFEESERVICES", and its
        // feature list decides which of the three counts are fetched below.
        final ServiceStatus serviceStatus = contractService
                .getServiceStatus(institutionId, ParticipantType.INSTITUTION, "LIFEESERVICES");

        // For example, features holding only "APPOINTMENTS" and "MESSAGES" give a result with
        // appointment and message counts and no prescription count.
        if (serviceStatus.getFeatures().contains("APPOINTMENTS")) {
            wrapper.setAppointmentsStatistics(appointmentConfigService.
                    getCountAllAppointments(institutionId, from, until));
        }
        if (serviceStatus.getFeatures().contains("PRESCRIPTIONS")) {
            wrapper.setPrescriptionsStatistics(prescriptionConfigService.
                    getCountAllPrescriptions(institutionId, from, until));
        }

        // from and until are not checked here and go unchanged to each count call, so every
        // fetched statistic covers the same range.
        if (serviceStatus.getFeatures().contains("MESSAGES")) {
            wrapper.setMessagesStatistics(dialogConfigService.getCountAllMessages(institutionId, from, until));
        }

        return wrapper;
    }

    @Override
    public String getServiceName() {
        return "LegacyStatisticsService";
    }
}
