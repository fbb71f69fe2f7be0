// Stand-in for the platform's API: invoice access control backend service.
package com.jalmenex.life.invoice.api;

import com.jalmenex.life.invoice.dto.AccessControlRight;
import com.jalmenex.life.invoice.dto.AccessControlType;
import com.jalmenex.life.invoice.dto.AccessRight;
import com.jalmenex.life.invoice.dto.IdentHashCgmUidPair;
import com.jalmenex.life.invoice.dto.IdentHashesDeltaResult;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.joda.time.DateTime;

public interface AccessControlService {
    void addAccessControlRights(Collection<AccessControlRight> rights);
    void revokeAccessControlRights(Collection<AccessControlRight> rights);
    boolean hasAccessControlRight(AccessControlType type, String ownerId, String recipientId);
    List<AccessControlRight> getAccessControlRights(AccessControlType type, String recipientId);
    Map<String, Set<String>> getAccessControlRightsMapByOwners(AccessControlType type, List<String> ownerIds);
    Map<String, Map<String, Collection<AccessControlRight>>> getUserTypeAccessControlRightsMapByOwners(AccessControlType type, Set<String> ownerIds, Set<String> userTypes);
    void issueAccessRights(Collection<AccessRight> rights);
    List<String> getConsentPdfLinksForInstitutions(List<String> insuranceIds);
    List<String> getConsentPdfLinksForRights(List<String> rightIds);
    IdentHashesDeltaResult getIdentHashesDeltaByVersion(DateTime startFrom, String marker, String version);
    List<IdentHashCgmUidPair> getIdentHashByCgmUids(Set<String> cgmUids, String version);
}
