package com.jalmenex.life.client;

import com.jalmenex.life.client.data.participant.CustodianMapping;
import com.jalmenex.life.client.util.CustodianMappingKeyHandler;
import com.jalmenex.life.client.util.PayloadDecryptor;
import com.jalmenex.life.participant.dto.CustodianMappingEncrypted;
import com.jalmenex.life.pki.dto.Participant;

import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * Implementation of CustodianMappingService Interface
 */
public class CustodianMappingServiceImpl implements CustodianMappingService {

    private final PayloadDecryptor payloadDecryptor;
    private final CustodianMappingKeyHandler keyHandler;
    
    private final Shell shell;
    private final com.jalmenex.life.participant.api.CustodianMappingService remoteCustodianMappingService;
    
    /**
     * @param shell The shell.
     * @param custodianMappingService The remote custodian mapping service.
     */
    public CustodianMappingServiceImpl(Shell shell, com.jalmenex.life.participant.api.CustodianMappingService custodianMappingService) {
        this.shell = shell;
        // The decryptor and key handler belong to this instance, and the key handler is bound to
        // the shell given here.
        this.payloadDecryptor = new PayloadDecryptor();
        this.keyHandler = new CustodianMappingKeyHandler(shell);
        this.remoteCustodianMappingService = custodianMappingService;
    }

    /**
     * Gets the custodian mapping information.
     * 
     * @param custodianClientId
     *            : id of the custodian mapping
     * @param type
     *            : name of the value
     * @return : the value associated with the given user and type
     */
    @Override
    public CustodianMapping getCustodianMapping(@Nonnull String custodianClientId, @Nonnull String type) {
        // try to get the encrypted custodian-mapping
        CustodianMappingEncrypted custodianMapping = remoteCustodianMappingService.getCustodianMapping(custodianClientId, type);
        // The mapping arrives encrypted and is decrypted locally with the key handler.
        return payloadDecryptor.decryptPayload(custodianMapping, null, CustodianMapping.class, null, keyHandler);
    }
    

    
    /**
     * Saves the Custodian Mapping information on the Server
     * @param mapping : custodian mapping
     */
    @Nonnull
    public void createCustodianMapping(CustodianMapping mapping) {
        CustodianMappingEncrypted encrypted = new CustodianMappingEncrypted();
        // The payload is encrypted for the custodian of the current login, not for the custodian
        // client the mapping is about.
        Participant participant = shell.getParticipantService().getParticipant(shell.getLoginState().getCustodianId());

        // Fills the empty encrypted object, so only the encrypted form is sent to the server.
        payloadDecryptor.encryptPayload(participant, mapping, encrypted, keyHandler);
        remoteCustodianMappingService.createCustodianMapping(encrypted);
    }
    
    /**
     * Gets the custodian clients for the logged in custodian
     */
    @Nonnull
    public Collection<String> getCustodianClients() {
        return remoteCustodianMappingService.getCustodianClients();
    }
	
	@Override
	public String getServiceName() {
		return "LegacyCustodianMappingService";
	}
}
