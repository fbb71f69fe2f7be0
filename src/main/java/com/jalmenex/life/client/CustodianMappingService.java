/*
 * Declares reading a custodian mapping by custodian client id and type, creating one, and listing
 * custodian client ids.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.data.participant.CustodianMapping;
import com.jalmenex.life.core.LifeService;
import java.util.Collection;

public interface CustodianMappingService extends LifeService {
    CustodianMapping getCustodianMapping(String custodianClientId, String type);
    void createCustodianMapping(CustodianMapping mapping);
    Collection<String> getCustodianClients();
}
