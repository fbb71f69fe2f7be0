// Stand-in for the platform's backend: ServiceInformation ServiceInformationService (servers and pseudonym base points).
package standin.serviceinformation;

import com.compugroup.vitax.crypto.CryptoEngine;
import com.jalmenex.life.serviceinformation.api.ServiceInformationService;
import com.jalmenex.life.serviceinformation.dto.Basepoint;
import com.jalmenex.life.serviceinformation.dto.ServiceInformation;
import standin.StandIn;

import java.security.GeneralSecurityException;
import java.security.interfaces.ECPublicKey;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceInformationServiceStandIn extends StandIn<ServiceInformationService> {

    private static final CryptoEngine CRYPT = CryptoEngine.getSoftwareCrypt();

    /** A random base point per service and domain parameters, made when first asked for and kept. */
    private final Map<String, byte[]> basepoints = new ConcurrentHashMap<>();

    public ServiceInformation getServiceInformation(String serviceId, String domainParameters) {
        Basepoint basepoint = new Basepoint();
        basepoint.setDomainParameters(domainParameters);
        basepoint.setBasepoint(basepoints.computeIfAbsent(serviceId + "/" + domainParameters, key -> {
            try {
                ECPublicKey point = (ECPublicKey) CRYPT.generateECKeyPair(CRYPT.createECParameters(domainParameters))
                        .getPublic();
                return CRYPT.encodeECPoint(point.getW());
            } catch (GeneralSecurityException e) {
                throw new IllegalArgumentException("unknown domain parameters " + domainParameters, e);
            }
        }));
        ServiceInformation information = new ServiceInformation();
        information.setServer(server.getUrl());
        information.setBasepoint(basepoint);
        return information;
    }

    public Map<String, Set<String>> getFeatureTenants(String dssProjectId) {
        return new HashMap<>();
    }

    /** The platform's web server is the stand-in itself. */
    public com.jalmenex.life.serviceinformation.dto.Customization getCustomization(String country, String client) {
        com.jalmenex.life.serviceinformation.dto.Customization c = new com.jalmenex.life.serviceinformation.dto.Customization();
        c.setServerName(server.getUrl());
        return c;
    }
}
