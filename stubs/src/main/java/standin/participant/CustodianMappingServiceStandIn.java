// Stand-in for the platform's backend: Participant CustodianMappingService (custodians' keys of their clients).
package standin.participant;

import com.jalmenex.life.common.exceptions.AccessDeniedException;
import com.jalmenex.life.common.exceptions.ElementNotFoundException;
import com.jalmenex.life.participant.api.CustodianMappingService;
import com.jalmenex.life.participant.dto.CustodianMappingEncrypted;
import standin.StandIn;
import standin.security.AccountServiceStandIn;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CustodianMappingServiceStandIn extends StandIn<CustodianMappingService> {

    private record Mapping(String custodian, String client, String type, CustodianMappingEncrypted data) {
    }

    /** By client id and type. */
    private final Map<String, Mapping> mappings = new ConcurrentHashMap<>();

    /** Keeps the mapping of a client to its custodian (done by the client's registration or reset). */
    public void put(String custodianId, String clientId, String type, CustodianMappingEncrypted mapping) {
        mappings.put(clientId + "/" + type, new Mapping(custodianId, clientId, type, mapping));
    }

    /** The custodian of that client, or null. */
    public String custodianOf(String clientId, String type) {
        Mapping m = mappings.get(clientId + "/" + type);
        return m == null ? null : m.custodian;
    }

    /** Kept by the custodian, or by a client for its custodian of record. */
    public void createCustodianMapping(CustodianMappingEncrypted mapping) {
        String me = caller();
        String custodian = mapping.getCustodianId();
        if (custodian == null || !me.equals(custodian) && !(me.equals(mapping.getCustodianClientId())
                && custodian.equals(custodianOf(me, "CustodianKey")))) {
            throw new AccessDeniedException("not a custodian of " + mapping.getCustodianClientId());
        }
        put(custodian, mapping.getCustodianClientId(), mapping.getType(), mapping);
    }

    public Collection<String> getCustodianClients() {
        String me = caller();
        return mappings.values().stream().filter(m -> m.custodian.equals(me)).map(Mapping::client).distinct().toList();
    }

    public CustodianMappingEncrypted getCustodianMapping(String custodianClientId, String type) {
        Mapping m = mappings.get(custodianClientId + "/" + type);
        if (m == null || !m.custodian.equals(caller()) && !m.client.equals(caller())) {
            throw new ElementNotFoundException("no mapping for " + custodianClientId);
        }
        return m.data;
    }

    private String caller() {
        return server.standIn(AccountServiceStandIn.class).current().participant.getId();
    }
}
