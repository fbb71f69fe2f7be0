// Stand-in for the platform's API: contract DTO.
package com.jalmenex.life.contract.dto;

public class EnrollPatient {
    /** The service enrolled in and the features its contract books. */
    private String serviceIdentifier;
    private java.util.Collection<String> features;

    public String getServiceIdentifier() {
        return serviceIdentifier;
    }

    public void setServiceIdentifier(String serviceIdentifier) {
        this.serviceIdentifier = serviceIdentifier;
    }

    public java.util.Collection<String> getFeatures() {
        return features;
    }

    public void setFeatures(java.util.Collection<String> features) {
        this.features = features;
    }
}
