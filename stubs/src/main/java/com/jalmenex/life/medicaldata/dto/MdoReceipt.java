// Stand-in for the platform's API: receipt of a stored medical data object.
package com.jalmenex.life.medicaldata.dto;

import com.jalmenex.life.communication.dto.MessagingTemplateUseCase;
import com.jalmenex.life.communication.dto.Template;
import java.util.Collection;
import java.util.Map;

public class MdoReceipt {
    private String id;
    private Integer objVersion;
    private Collection<AccessRight> takeRights;
    private Map<MessagingTemplateUseCase, Template> templates;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public Integer getObjVersion() { return objVersion; }
    public void setObjVersion(Integer objVersion) { this.objVersion = objVersion; }
    public Collection<AccessRight> getTakeRights() { return takeRights; }
    public void setTakeRights(Collection<AccessRight> takeRights) { this.takeRights = takeRights; }
    public Map<MessagingTemplateUseCase, Template> getTemplates() { return templates; }
    public void setTemplates(Map<MessagingTemplateUseCase, Template> templates) { this.templates = templates; }
}
