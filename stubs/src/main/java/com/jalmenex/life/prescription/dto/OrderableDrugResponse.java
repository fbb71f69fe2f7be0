// Stand-in for the platform's API: orderable drugs with the institutions' configurations.
package com.jalmenex.life.prescription.dto;

import com.jalmenex.life.participant.dto.InstitutionConfig;
import java.util.List;

public class OrderableDrugResponse {
    private List<OrderableDrugEncrypted> orderableDrugEncrypteds;
    private List<InstitutionConfig> institutionConfigs;

    public List<OrderableDrugEncrypted> getOrderableDrugEncrypteds() { return orderableDrugEncrypteds; }
    public void setOrderableDrugEncrypteds(List<OrderableDrugEncrypted> orderableDrugEncrypteds) { this.orderableDrugEncrypteds = orderableDrugEncrypteds; }

    public List<InstitutionConfig> getInstitutionConfigs() { return institutionConfigs; }
    public void setInstitutionConfigs(List<InstitutionConfig> institutionConfigs) { this.institutionConfigs = institutionConfigs; }
}
