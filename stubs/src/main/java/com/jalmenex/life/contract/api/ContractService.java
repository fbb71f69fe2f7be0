// Stand-in for the platform's API: contract backend service.
package com.jalmenex.life.contract.api;

import com.jalmenex.life.contract.dto.ParticipantType;
import com.jalmenex.life.contract.dto.ServiceStatus;
import java.util.Collection;
import java.util.List;

public interface ContractService {
    boolean hasFeature(String participantId, String feature);

    /** The subset of the given features that the participant has. */
    Collection<String> hasFeatures(String participantId, Collection<String> features);

    /** The id of the contract that grants the feature to the requester, or null. */
    String hasParticipantFeature(String identHash, String feature, String requesterId);

    boolean hasInstitutionFeaturesForServices(String serviceIdentifier, List<String> features, boolean allFeaturesRequired, String institutionId);

    ServiceStatus getServiceStatus(String participantId, ParticipantType type, String serviceIdentifier);

    List<ServiceStatus> getServiceStatusList(String participantId, ParticipantType type);

    List<String> getLanguagesOfParticipant(String participantId);
}
