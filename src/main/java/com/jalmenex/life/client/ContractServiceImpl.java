package com.jalmenex.life.client;

import com.jalmenex.life.client.util.CollectionUtils;
import com.jalmenex.life.common.exceptions.NotLoggedInException;
import com.jalmenex.life.participant.helper.IdentHashHelper;
import com.jalmenex.life.shared.cdm.Person;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation of {@link ContractService} interface
 */
public class ContractServiceImpl implements ContractService {

    private final Shell shell;
    private final com.jalmenex.life.contract.api.ContractService contractService;

    public ContractServiceImpl(Shell shell, com.jalmenex.life.contract.api.ContractService contractService) {
        this.shell = shell;
        this.contractService = contractService;
    }

    /**
     * Checks if the Patient has given an institution a specific feature
     * @param participant : the participant whose identity hash is used
     * @param feature : feature id
     * @return contractId, or <code>null</code> if the identity hash could not be determined
     */
    @Nullable
    public String hasParticipantFeature(@Nonnull Person participant, @Nonnull String feature) {
        String identHash;
        try {
            // A NullPointerException while determining the identity hash yields null. An empty
            // identity hash also returns null, without a backend call.
            identHash = IdentHashHelper.getIdentHash(participant, null);
        } catch (NullPointerException ex) {
            return null;
        }
        if (identHash == null || identHash.isEmpty()) {
            return null;
        }
        String participantId = shell.getLoginState().getParticipantId();
        if (participantId == null) {
            throw new NotLoggedInException();
        }
        return contractService.hasParticipantFeature(identHash, feature, participantId);
    }
    
    /**
     * Checks if the logged-in Person has the following features
     * @param serviceIdentifier
     * @param features
     * @param allFeaturesRequired
     * @return true if logged-in user has all required features
     */
    public boolean hasInstitutionFeaturesForServices(
            @Nullable String serviceIdentifier,
            @Nullable List<String> features,
            boolean allFeaturesRequired) {
        // The login check runs before the feature check, so a missing login throws even when
        // features is empty.
        if (shell.getLoginState().getParticipantId() == null) {
            throw new NotLoggedInException();
        }
        // When CollectionUtils reports the features as empty, the result is false without asking
        // the backend, whatever allFeaturesRequired is.
        if (CollectionUtils.isEmpty(features)) {
            return false;
        }
        return contractService.hasInstitutionFeaturesForServices(serviceIdentifier, features, allFeaturesRequired, 
                shell.getLoginState().getParticipantId());
    }

	@Override
	public String getServiceName() {
		return "LegacyContractService";
	}
}
