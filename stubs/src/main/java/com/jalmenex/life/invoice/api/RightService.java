// Stand-in for the platform's API: invoice right backend service.
package com.jalmenex.life.invoice.api;

import com.jalmenex.life.common.dto.GrantedRight;
import com.jalmenex.life.invoice.dto.Right;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import org.joda.time.DateTime;

public interface RightService {
    void addRights(Collection<Right> rights);
    void removeRight(String recipientId, String invoiceId);
    boolean hasRight(String recipientId, String invoiceId);
    Map<String, Boolean> checkRightsForRecipient(String recipientId, Collection<String> invoiceIds);
    List<GrantedRight> getGrantedRightsByOwner(String ownerId);
    List<GrantedRight> getGrantedRightsByRecipient(String recipientId);
    void removeInvoiceRightsByRecipient(String recipientId);
    List<Right> getRightsForRecipient(String recipientId, DateTime since);
}
