// Stand-in for the platform's API: participant service interface CustodianMappingService.
package com.jalmenex.life.participant.api;

import com.jalmenex.life.participant.dto.CustodianMappingEncrypted;
import java.util.Collection;

public interface CustodianMappingService {
    void createCustodianMapping(CustodianMappingEncrypted custodianMapping);
    Collection<String> getCustodianClients();
    CustodianMappingEncrypted getCustodianMapping(String custodianClientId, String type);
}
