// Stand-in for the platform's API: shared data model telecom entry (phone, e-mail).
package com.jalmenex.life.shared.cdm;

import com.jalmenex.life.catalogs.dto.CommunicationType;
import java.util.List;

public class Telecom {
    private CommunicationType type;
    private String telecomData;
    private List<String> userCodes;

    public CommunicationType getType() { return type; }
    public void setType(CommunicationType type) { this.type = type; }
    public String getTelecomData() { return telecomData; }
    public void setTelecomData(String telecomData) { this.telecomData = telecomData; }
    public List<String> getUserCodes() { return userCodes; }
    public void setUserCodes(List<String> userCodes) { this.userCodes = userCodes; }
}
