/*
 * Registers and unregisters the current participant for newsletters through the remote Messaging
 * service, signing each registration with the login's private root credential. Creation stamps the
 * participant id and time and signs participant, newsletter and creation time. Unregistering fills
 * in the unregistration time if it is missing, validates the registration, and signs it with that
 * extra timestamp. The signed timestamps are their toString forms, so the same DateTime values
 * must be kept on the registration that is sent.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.util.LoginState;
import com.jalmenex.life.common.exceptions.ServiceException;
import com.jalmenex.life.common.exceptions.ValidationException;
import com.jalmenex.life.messaging.dto.Newsletter;
import com.jalmenex.life.messaging.dto.NewsletterRegistration;
import com.compugroup.vitax.crypto.CryptoEngine;

import java.security.GeneralSecurityException;
import java.security.interfaces.ECPrivateKey;
import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewsletterServiceImpl implements NewsletterService {

    private static final Logger LOG = LoggerFactory.getLogger(NewsletterServiceImpl.class);

    private final Shell shell;
    private final CryptoEngine crypt;
    /**
     * Remote proxy on the "Messaging" backend; all reads and writes go through it.
     */
    private final com.jalmenex.life.messaging.api.NewsletterService platformNewsletterService;

    public NewsletterServiceImpl(Shell shell) {
        this.shell = shell;
        this.crypt = CryptoEngine.getSoftwareCrypt();
        this.platformNewsletterService = shell.getBackendProxyFactory().createProxy("Messaging", com.jalmenex.life.messaging.api.NewsletterService.class);
    }

    @Nonnull
    public NewsletterRegistration createNewsletterRegistration(@Nonnull NewsletterRegistration newsletterRegistration) {
        LoginState loginState = shell.getLoginState();
        String participantId = loginState.getParticipantId();
        newsletterRegistration.setParticipantId(participantId);

        String newsletterId = newsletterRegistration.getMessagingTemplateId();
        if (newsletterId != null && !newsletterId.isEmpty()) {
            DateTime createdOn = new DateTime();
            newsletterRegistration.setCreatedOn(createdOn);
            // Passing null for updatedOn selects the three-part signature.
            byte[] signature = signRegistration(loginState, participantId, newsletterId, createdOn, null);
            newsletterRegistration.setSignature(signature);
        } else {
            throw new ValidationException("Registration must have a messagingTemplateId (aka \"newsletterId\"");
        }

        return platformNewsletterService.createNewsletterRegistration(newsletterRegistration, null);
    }

    /**
     * Strings are converted with getBytes(), which uses the platform default charset. Security
     * failures become ServiceException.
     */
    private byte[] signRegistration(LoginState loginState, String participantId, String newsletterId, DateTime createdOn, DateTime updatedOn) {
        byte[] signature;
        ECPrivateKey privateRootCredential = loginState.getPrivateRC();
        try {
            if (updatedOn != null) {
                // Four parts: the unregistration time follows the creation time.
                signature = crypt.ecdsaSign(privateRootCredential, participantId.getBytes(), newsletterId.getBytes(), createdOn.toString().getBytes(), updatedOn.toString().getBytes());
            } else {
                signature = crypt.ecdsaSign(privateRootCredential, participantId.getBytes(), newsletterId.getBytes(), createdOn.toString().getBytes());
            }
        } catch (GeneralSecurityException e) {
            throw new ServiceException(e);
        }
        return signature;
    }

    @Nonnull
    public Collection<Newsletter> getAllNewslettersWithType(@Nonnull String category, @Nullable String newsletterType) {
        return platformNewsletterService.getAllNewslettersWithType(category, newsletterType);
    }

    @Nullable
    public Collection<NewsletterRegistration> findNewsletterRegistrationsForCurrentUser() {
        return platformNewsletterService.findNewsletterRegistrationsForCurrentUser();
    }

    /**
     * An unregistration time already present is kept; validation runs before signing so an invalid
     * registration is never signed or sent.
     */
    public void unregister(@Nonnull NewsletterRegistration newsletterRegistration) {
        LoginState loginState = shell.getLoginState();
        if (newsletterRegistration.getUnregisteredOn() == null) {
            newsletterRegistration.setUnregisteredOn(new DateTime());
        }
        validateNewsletterRegistration(newsletterRegistration, loginState);
        byte[] signature = signRegistration(loginState, newsletterRegistration.getParticipantId(), newsletterRegistration.getMessagingTemplateId(), newsletterRegistration.getCreatedOn(), newsletterRegistration.getUnregisteredOn());
        newsletterRegistration.setSignature(signature);

        platformNewsletterService.unregister(newsletterRegistration);
    }

    /**
     * Rules: the registration's participant id must be non-empty and equal the logged-in id,
     * creation and unregistration times must both be set, and unregistration may equal but not
     * precede creation.
     */
    private void validateNewsletterRegistration(NewsletterRegistration newsletterRegistration, LoginState loginState) {
        String participantId = loginState.getParticipantId();
        String newsletterParticipantId = newsletterRegistration.getParticipantId();
        if (newsletterParticipantId == null || newsletterParticipantId.isEmpty() || !participantId.equals(newsletterParticipantId)) {
            LOG.error("ParticipantId of newsletter registration is not same as in loginState. participantId in newsletter:{}, in LoginState:{}", newsletterParticipantId, participantId);
            throw new ValidationException("ParticipantId of newsletter registration is not same as in loginState.");
        }
        DateTime unregisteredOn = newsletterRegistration.getUnregisteredOn();
        DateTime registerOn = newsletterRegistration.getCreatedOn();
        if (registerOn == null || unregisteredOn == null || unregisteredOn.isBefore(registerOn)) {
            LOG.error("invalid register/unregister timestamp: register={}, unregister={}", registerOn, unregisteredOn);
            throw new ValidationException("invalid register/unregister timestamp");
        }
    }

    @Override
    public String getServiceName() {
        return "LegacyNewsletterService";
    }
}
