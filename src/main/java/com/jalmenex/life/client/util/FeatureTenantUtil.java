/*
 * Returns every tenant that offers at least one feature listed for any service. It uses the
 * feature-to-tenants map that the service information service reports for "CGM.Analysis".
 */
package com.jalmenex.life.client.util;

import com.jalmenex.life.serviceinformation.api.ServiceInformationService;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FeatureTenantUtil {

	private FeatureTenantUtil(){

	}

public static Set<String> determineTenantsFromServiceFeatures(Map<String, Collection<String>> featuresPerServices, ServiceInformationService serviceInformationService) {
	Set<String> tenants = new HashSet<>();
	// The map is fetched even when no services are given; in that case the empty set is returned.
	Map<String, Set<String>> featureTenantsRelations = getFeatureTenantsForDSSProjects(serviceInformationService);
	Collection<Collection<String>> servicesWithFeatures = featuresPerServices.values();
	if(!servicesWithFeatures.isEmpty()){
		tenants = extractTenants(featureTenantsRelations, servicesWithFeatures);
	}

	return tenants;
}

	/**
	 * Features with no map entry are skipped, and the set merges tenants shared by several
	 * features.
	 */
	private static Set<String> extractTenants(Map<String, Set<String>> featureTenantsRelations, Collection<Collection<String>> servicesWithFeatures) {
		Set<String> tenants = new HashSet<>();
		for (Collection<String> serviceFeatures : servicesWithFeatures) {
			for (String serviceFeature : serviceFeatures) {
				Set<String> tenantsHavingThatFeature = featureTenantsRelations.get(serviceFeature);
				if(tenantsHavingThatFeature != null) {
					tenants.addAll(tenantsHavingThatFeature);
				}
			}
		}
		return tenants;
	}

	private static Map<String, Set<String>> getFeatureTenantsForDSSProjects(ServiceInformationService serviceInformationService) {
		Map<String, Set<String>> featureTenants = new HashMap<>();
		// Copies the entries into a new HashMap. The tenant sets themselves are shared, not
		// copied.
		featureTenants.putAll(serviceInformationService.getFeatureTenants("CGM.Analysis"));
		return featureTenants;
	}
}
