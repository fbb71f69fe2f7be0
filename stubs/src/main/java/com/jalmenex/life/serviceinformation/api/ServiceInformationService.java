// Stand-in for the platform's API: serviceinformation service interface ServiceInformationService.
package com.jalmenex.life.serviceinformation.api;

import com.jalmenex.life.serviceinformation.dto.Customization;
import com.jalmenex.life.serviceinformation.dto.ServiceInformation;
import java.util.Map;
import java.util.Set;

public interface ServiceInformationService {
    Customization getCustomization(String country, String client);
    Map<String, Set<String>> getFeatureTenants(String dssProjectId);
    ServiceInformation getServiceInformation(String serviceId, String domainParameters);
}
