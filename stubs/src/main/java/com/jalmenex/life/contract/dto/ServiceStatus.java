// Stand-in for the platform's API: contract DTO.
package com.jalmenex.life.contract.dto;

import java.util.Collection;

public class ServiceStatus {
    private Service service;
    private Collection<String> features;
    private NetworkState activationStateOfContract;

    public ServiceStatus() {
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public Collection<String> getFeatures() {
        return features;
    }

    public void setFeatures(Collection<String> features) {
        this.features = features;
    }

    public NetworkState getActivationStateOfContract() {
        return activationStateOfContract;
    }

    public void setActivationStateOfContract(NetworkState activationStateOfContract) {
        this.activationStateOfContract = activationStateOfContract;
    }
}
