/*
 * Declares contract feature checks: one for a participant and one feature, returning a string, and
 * one for a service identifier against a list of features.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.core.LifeService;
import com.jalmenex.life.shared.cdm.Person;
import java.util.List;

public interface ContractService extends LifeService {
    String hasParticipantFeature(Person participant, String feature);
    boolean hasInstitutionFeaturesForServices(String serviceIdentifier, List<String> features, boolean allFeaturesRequired);
}
