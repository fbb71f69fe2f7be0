package com.jalmenex.life.registration;

import com.jalmenex.life.authentication.PrivateCredential;
import com.jalmenex.life.core.validation.LifePreconditions;
import com.jalmenex.life.security.dto.RegistrationResult;

public class PrivateCredentialBuilder {

    /**
     * Enhances the given private credential with data of the registration result.
     * It fills in the following fields:
     * - public credential participant and claim
     * - cgm number
     *
     * @param privateCredential the private credential to enhance
     * @param result the registration result containing the data
     * @return the enhanced private credential
     */
    public static PrivateCredential extractRegistrationResult(PrivateCredential privateCredential, RegistrationResult result) {
        // Only the result is checked. privateCredential and its public credential are dereferenced
        // as given.
        LifePreconditions.checkNotNull(result, "Data from registration should not be null");
        // Participant and claim both receive the same cgm id. The passed instance is modified and
        // returned.
        privateCredential.getPublicCredential().setParticipant(result.getCgmId());
        privateCredential.getPublicCredential().setClaim(result.getCgmId());
        privateCredential.setCgmNumber(result.getCgmNumber());
        return privateCredential;
    }

}
