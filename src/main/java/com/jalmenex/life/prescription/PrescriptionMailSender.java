/*
 * Builds and sends a templated prescription email to the patient through the Messaging backend's
 * MailingService. sendPrescriptionEmail first requires a template and a patient id in UUID format.
 * It then assembles the template fillers: the patient's personal-data fillers, a street/city pair
 * from the delivery address or the patient's own address, an optional comment marker and a
 * delivery type, followed by the caller's parameters. A MailPreparer built from the same shell
 * produces the MailingObject, which is then addressed, filled and sent as a single-element batch.
 */
package com.jalmenex.life.prescription;

import com.jalmenex.life.client.PrescriptionServiceImpl;
import com.jalmenex.life.client.Shell;
import com.jalmenex.life.client.data.prescription.PrescriptionDeliveryType;
import com.jalmenex.life.client.data.prescription.PrescriptionRequest;
import com.jalmenex.life.client.util.MailPreparer;
import com.jalmenex.life.client.util.StringUtils;
import com.jalmenex.life.communication.dto.MessagingTemplateUseCase;
import com.jalmenex.life.communication.dto.MessagingTemplateVariable;
import com.jalmenex.life.communication.dto.Template;
import com.jalmenex.life.mdm.core.Address;
import com.jalmenex.life.messaging.api.MailingService;
import com.jalmenex.life.messaging.dto.FillerEntry;
import com.jalmenex.life.messaging.dto.FillerString;
import com.jalmenex.life.messaging.dto.MailingObject;
import com.jalmenex.life.messaging.helper.FillerHelper;
import com.jalmenex.life.shared.cdm.Patient;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrescriptionMailSender {

    private static final Logger logger = LoggerFactory.getLogger(PrescriptionServiceImpl.class);

    private final Shell shell;

    private final MailPreparer mailPreparer;

    public PrescriptionMailSender(final Shell shell) {
        this.shell = shell;
        this.mailPreparer = new MailPreparer(shell);
    }

    /**
     * Sends an email-message for prescription.
     *
     * @param modifiedOriginal     Prescription-Request can be modified.
     * @param modifiedRequest      Prescription-Request can be modified.
     * @param messagingTemplateUseCase The messaging-template useCase (purpose).
     * @param additionalParameters     of the message.
     * @param template             the messaging template to send; nothing is sent if {@code null}.
     */
    public void sendPrescriptionEmail(
            final PrescriptionRequest modifiedOriginal,
            final PrescriptionRequest modifiedRequest,
            final MessagingTemplateUseCase messagingTemplateUseCase,
            final Map<String, FillerEntry> additionalParameters,
            final Template template) {

        // The patient check also guarantees that getPatient() is non-null for the default
        // parameters and the recipient lookup below. If either condition fails, nothing is sent
        // and only the error line is logged.
        if (template != null && isAllowedToSendPatientEmail(modifiedOriginal.getPatient())) {
            // A non-empty origin language on the request takes precedence over the shell's locale.
            final String locale = StringUtils.isNotEmpty(modifiedRequest.getOriginLanguage()) ? modifiedRequest.getOriginLanguage() : shell.getLocale();
            final Map<String, FillerEntry> parameters = getPrescriptionsDefaultParameters(modifiedOriginal, modifiedRequest);
            // Caller parameters are merged after the defaults, so for any key present in both, the
            // caller's value wins.
            parameters.putAll(additionalParameters);

            // For MAIL delivery, the delivery-address fillers are written again after the merge
            // above, so they override any street or city the caller supplied. An incomplete
            // delivery address leaves the existing values untouched.
            if (modifiedOriginal.getDeliveryType() == PrescriptionDeliveryType.MAIL && modifiedOriginal.getDeliveryAddress() != null) {

                final String street = PrescriptionAddressUtil.buildStreet(modifiedOriginal.getDeliveryAddress().getStreet(), modifiedOriginal.getDeliveryAddress().getHouseNumber());
                final String city = PrescriptionAddressUtil.buildCity(modifiedOriginal.getDeliveryAddress().getZip(), modifiedOriginal.getDeliveryAddress().getCity());

                if (StringUtils.isNotEmpty(street) && StringUtils.isNotEmpty(city)) {
                    parameters.put(
                            MessagingTemplateVariable.PATIENT_STREET.getValue(),
                            new FillerString(street)
                    );

                    parameters.put(
                            MessagingTemplateVariable.PATIENT_CITY.getValue(),
                            new FillerString(city)
                    );
                }
            }

            // The prepared object is completed with the recipient id, the fillers, the template
            // token, the app id and the locale chosen above before it is sent.
            final MailingObject mailingObject = this.mailPreparer.preparePrescriptionEmail(modifiedOriginal.getPatient().getPersonalData(), template);
            mailingObject.setRecipientCgmId(modifiedOriginal.getPatient().getCgmId());
            mailingObject.setTemplateFillers(parameters);
            mailingObject.setToken(template.getToken());
            mailingObject.setAppId(modifiedRequest.getAppId());
            mailingObject.setLocale(locale);

            shell.getBackendProxyFactory().createProxy("Messaging", MailingService.class)
                    .sendMessages(Collections.singleton(mailingObject));
        } else {
            logger.error("no template could be found for templateId: {}", messagingTemplateUseCase);
        }
    }

    /**
     * Accepts only a non-null patient whose id is non-empty and parses as a UUID; each rejection
     * is logged and returns false.
     */
    private boolean isAllowedToSendPatientEmail(final Patient patient) {
        if (patient == null) {
            logger.debug("No email will be sent = > patient == null");
            return false;
        }

        if (patient.getCgmId() == null || patient.getCgmId().isEmpty()) {
            logger.info("No email will be sent = > patient Uid is empty");
            return false;
        }

        try {
            // The parse is used only as validation: any exception, for example on "abc", counts as
            // an illegal id.
            UUID.fromString(patient.getCgmId());
        } catch (Exception exn) {
            logger.info("No email will be sent = > illegal patient Uid");
            return false;
        }
        return true;
    }

    /**
     * payload supplies the patient and the addresses; prescription supplies the physician note and
     * the preferred delivery type, with payload's delivery type as the fallback.
     */
    private Map<String, FillerEntry> getPrescriptionsDefaultParameters(PrescriptionRequest payload, PrescriptionRequest prescription) {

        final Map<String, FillerEntry> parameters = fillPatientEmailParams(payload.getPatient());

        // The patient is non-null here because sendPrescriptionEmail checked it before calling
        // this method.
        Map<String, FillerEntry> emailAddress = fillAddressEmailParams(payload.getDeliveryAddress(), payload.getPatient().getPersonalData().getAddress());

        parameters.putAll(emailAddress);

        // Only the presence of a physician note is signalled: the filler holds a fixed string, not
        // the note text.
        if (prescription.getNotePhysician() != null && !prescription.getNotePhysician().isEmpty()) {
            parameters.put(
                    MessagingTemplateVariable.COMMENT.getValue(),
                    new FillerString("cm")
            );
        }

        String deliveryType = "";
        if (prescription.getDeliveryType() != null) {
            // CUSTOM uses the free-text deliveryTypeValue instead of the enum name, and that value
            // may be null or empty.
            if (prescription.getDeliveryType().name().equals(PrescriptionDeliveryType.CUSTOM.toString())) {
                deliveryType = prescription.getDeliveryTypeValue();
            } else {
                deliveryType = prescription.getDeliveryType().name();
            }
        }

        // Falls back to payload when the prescription has no type, or has CUSTOM without text. For
        // example, a prescription of CUSTOM with an empty value and a payload of MAIL gives
        // "MAIL".
        if ((deliveryType == null || deliveryType.isEmpty()) && payload.getDeliveryType() != null) {
            if (payload.getDeliveryType().name().equals(PrescriptionDeliveryType.CUSTOM.toString())) {
                deliveryType = payload.getDeliveryTypeValue();
            } else {
                deliveryType = payload.getDeliveryType().name();
            }
        }

        // When neither source yields text, no DELIVERY_TYPE filler is added at all.
        if (deliveryType != null && !deliveryType.isEmpty()) {
            parameters.put(
                    MessagingTemplateVariable.DELIVERY_TYPE.getValue(),
                    new FillerString(deliveryType)
            );
        }

        return parameters;

    }

    /**
     * Without a patient, a new empty map is returned, so the caller starts from no patient
     * fillers.
     */
    private Map<String, FillerEntry> fillPatientEmailParams(final Patient patient) {
        if (patient != null) {
            return FillerHelper.mapPatientFillers(patient.getPersonalData());
        }
        return new HashMap<>();
    }

    /**
     * Always puts both PATIENT_STREET and PATIENT_CITY into the map, possibly as empty strings.
     */
    private Map<String, FillerEntry> fillAddressEmailParams(final Address deliveryAddress, final com.jalmenex.life.shared.cdm.Address patientAddress) {
        Map<String, FillerEntry> parameters = new HashMap<>();

        String street = "";
        String city = "";
        if (deliveryAddress != null) {
            street = PrescriptionAddressUtil.buildStreet(deliveryAddress.getStreet(), deliveryAddress.getHouseNumber());
            city = PrescriptionAddressUtil.buildCity(deliveryAddress.getZip(), deliveryAddress.getCity());
        }

        // fall back to the patient's own address if the delivery address is incomplete
        if (street.equals("") || city.equals("")) {
            // Street and city are replaced together, so a delivery street is never paired with the
            // patient's city. For example, an empty delivery city also discards a valid delivery
            // street. Without a patient address, the partial delivery values are kept.
            if (patientAddress != null) {
                street = PrescriptionAddressUtil.buildStreet(patientAddress.getStreet(), patientAddress.getHouseNumber());
                city = PrescriptionAddressUtil.buildCity(patientAddress.getPostalCode(), patientAddress.getCity());
            }
        }

        parameters.put(
                MessagingTemplateVariable.PATIENT_STREET.getValue(),
                new FillerString(street)
        );

        parameters.put(
                MessagingTemplateVariable.PATIENT_CITY.getValue(),
                new FillerString(city)
        );

        return parameters;
    }

}
