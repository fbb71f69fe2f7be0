/*
 * Mutable bean pairing one insurance name with a list of tariff names. The list is stored and
 * returned by reference and stays null until set.
 */
package com.jalmenex.life.client.util.analyzable;

import java.util.List;

/** Analysis entry: the insurance of a policy and its tariffs. */
public class Insurance {
    private String insuranceName;
    private List<String> tariffs;

    public String getInsuranceName() {
        return insuranceName;
    }

    public void setInsuranceName(String insuranceName) {
        this.insuranceName = insuranceName;
    }

    public List<String> getTariffs() {
        return tariffs;
    }

    public void setTariffs(List<String> tariffs) {
        this.tariffs = tariffs;
    }

}
