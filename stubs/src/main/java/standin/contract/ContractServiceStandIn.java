// Stand-in for the platform's backend: Contract ContractService (a participant's booked features and services).
package standin.contract;

import com.jalmenex.life.contract.api.ContractService;
import com.jalmenex.life.contract.dto.NetworkState;
import com.jalmenex.life.contract.dto.ParticipantType;
import com.jalmenex.life.contract.dto.Service;
import com.jalmenex.life.contract.dto.ServiceStatus;
import com.jalmenex.life.participant.helper.IdentHashHelper;
import standin.StandIn;
import standin.security.AccountServiceStandIn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * Services and features are those kept with the participant's account (none unless booked); languages are those of
 * the locales that the participant's sessions set.
 */
public class ContractServiceStandIn extends StandIn<ContractService> {

    /** Patient id + "/" + feature -> the contract id issued when first asked. */
    private final Map<String, String> contracts = new ConcurrentHashMap<>();

    public Collection<String> hasFeatures(String participantId, Collection<String> features) {
        AccountServiceStandIn.Account account = server.standIn(AccountServiceStandIn.class).account(participantId);
        if (account == null) {
            return new ArrayList<>();
        }
        return features.stream().filter(f -> account.features.values().stream().anyMatch(c -> c.contains(f))).toList();
    }

    public boolean hasFeature(String participantId, String feature) {
        return !hasFeatures(participantId, List.of(feature)).isEmpty();
    }

    /** An active contract on each service the participant booked, with its features. */
    public List<ServiceStatus> getServiceStatusList(String participantId, ParticipantType type) {
        AccountServiceStandIn.Account account = server.standIn(AccountServiceStandIn.class).account(participantId);
        List<ServiceStatus> list = new ArrayList<>();
        for (String service : account == null ? List.<String>of() : List.copyOf(account.features.keySet())) {
            ServiceStatus status = getServiceStatus(participantId, type, service);
            status.setActivationStateOfContract(NetworkState.ACTIVE);
            list.add(status);
        }
        return list;
    }

    /** The languages ("de" of "de_DE") of the locales set in the participant's sessions. */
    public List<String> getLanguagesOfParticipant(String participantId) {
        return server.sessionsOf(participantId).map(s -> s.locale).filter(Objects::nonNull)
                .map(l -> l.split("_")[0]).distinct().toList();
    }

    /** The contract of a patient (found by the identity hash of its personal data) on a feature it booked, or null. */
    public String hasParticipantFeature(String identHash, String feature, String requesterId) {
        me();
        AccountServiceStandIn accounts = server.standIn(AccountServiceStandIn.class);
        return accounts.accounts().stream()
                .filter(a -> a.personalData != null && identHash.equals(IdentHashHelper.getIdentHash(a.personalData, null)))
                .filter(a -> hasFeature(a.participant.getId(), feature))
                .map(a -> contracts.computeIfAbsent(a.participant.getId() + "/" + feature, k -> UUID.randomUUID().toString()))
                .findFirst().orElse(null);
    }

    /** Whether the institution booked all (or any) of the features, for that service (any: null). */
    public boolean hasInstitutionFeaturesForServices(String serviceIdentifier, List<String> features,
            boolean allFeaturesRequired, String institutionId) {
        AccountServiceStandIn.Account account = server.standIn(AccountServiceStandIn.class).account(institutionId);
        if (account == null) {
            return false;
        }
        Predicate<String> booked = f -> account.features.entrySet().stream()
                .anyMatch(e -> (serviceIdentifier == null || serviceIdentifier.equals(e.getKey())) && e.getValue().contains(f));
        return allFeaturesRequired ? features.stream().allMatch(booked) : features.stream().anyMatch(booked);
    }

    /** The participant's booked features of that service (none: an empty list). */
    public ServiceStatus getServiceStatus(String participantId, ParticipantType type, String serviceIdentifier) {
        AccountServiceStandIn.Account account = server.standIn(AccountServiceStandIn.class).account(participantId);
        Service service = new Service();
        service.setIdentifier(serviceIdentifier);
        ServiceStatus status = new ServiceStatus();
        status.setService(service);
        status.setFeatures(account == null ? new ArrayList<>()
                : new ArrayList<>(account.features.getOrDefault(serviceIdentifier, List.of())));
        return status;
    }
}
