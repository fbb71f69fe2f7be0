// Stand-in for the platform's backend: Invoice RightService (signed per-invoice read rights with the recipient's key).
package standin.invoice;

import com.jalmenex.life.common.dto.GrantedRight;
import com.jalmenex.life.common.exceptions.NotAuthorizedException;
import com.jalmenex.life.invoice.api.RightService;
import com.jalmenex.life.invoice.dto.InvoiceEncrypted;
import com.jalmenex.life.invoice.dto.Right;
import org.joda.time.DateTime;
import standin.StandIn;
import standin.security.AccountServiceStandIn;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

public class RightServiceStandIn extends StandIn<RightService> {

    private String who() {
        return server.standIn(AccountServiceStandIn.class).current().participant.getId();
    }

    private final List<Right> rights = new CopyOnWriteArrayList<>();


    private static boolean valid(Right r) {
        DateTime now = DateTime.now();
        return (r.getValidFrom() == null || !r.getValidFrom().isAfter(now))
                && (r.getValidUntil() == null || r.getValidUntil().isAfter(now));
    }

    private Stream<Right> validRights(String recipientId, String invoiceId) {
        return rights.stream().filter(r -> valid(r) && r.getRecipientId().equals(recipientId)
                && (invoiceId == null || r.getInvoiceId().equals(invoiceId)));
    }

    /** The invoice key a valid right gives the recipient, or null. */
    byte[] keyFor(String recipientId, String invoiceId) {
        return validRights(recipientId, invoiceId).map(Right::getEncryptedInvoiceKey).findFirst().orElse(null);
    }

    void removeForInvoice(String invoiceId) {
        rights.removeIf(r -> r.getInvoiceId().equals(invoiceId));
    }

    /** Keeps the rights; the caller must own or have created each invoice. A right replaces the recipient's old one. */
    public void addRights(Collection<Right> added) {
        String me = who();
        InvoiceServiceStandIn invoices = server.standIn(InvoiceServiceStandIn.class);
        for (Right r : added) {
            InvoiceEncrypted i = invoices.invoice(r.getInvoiceId());
            if (i == null || !me.equals(i.getOwnerId()) && !me.equals(i.getCreatorId())) {
                throw new NotAuthorizedException("no right to share invoice " + r.getInvoiceId());
            }
        }
        for (Right r : added) {
            rights.removeIf(o -> o.getInvoiceId().equals(r.getInvoiceId()) && o.getRecipientId().equals(r.getRecipientId()));
            rights.add(r);
        }
    }

    /** The owner (or issuer) removes a recipient's right on an invoice. */
    public void removeRight(String recipientId, String invoiceId) {
        String me = who();
        rights.removeIf(r -> r.getRecipientId().equals(recipientId) && r.getInvoiceId().equals(invoiceId)
                && (me.equals(r.getOwnerId()) || me.equals(r.getIssuerId())));
    }

    public boolean hasRight(String recipientId, String invoiceId) {
        who();
        return keyFor(recipientId, invoiceId) != null;
    }

    public Map<String, Boolean> checkRightsForRecipient(String recipientId, Collection<String> invoiceIds) {
        who();
        Map<String, Boolean> result = new HashMap<>();
        invoiceIds.forEach(id -> result.put(id, keyFor(recipientId, id) != null));
        return result;
    }

    private static GrantedRight granted(Right r) {
        GrantedRight g = new GrantedRight();
        g.setObjectId(r.getInvoiceId());
        g.setOwnerId(r.getOwnerId());
        g.setRecipientId(r.getRecipientId());
        return g;
    }

    public List<GrantedRight> getGrantedRightsByOwner(String ownerId) {
        who();
        return rights.stream().filter(r -> valid(r) && r.getOwnerId().equals(ownerId))
                .map(RightServiceStandIn::granted).toList();
    }

    public List<GrantedRight> getGrantedRightsByRecipient(String recipientId) {
        who();
        return validRights(recipientId, null).map(RightServiceStandIn::granted).toList();
    }

    /** The caller's rights for that recipient that were valid at that time (to renew them for its new key). */
    public List<Right> getRightsForRecipient(String recipientId, DateTime since) {
        String me = who();
        return rights.stream().filter(r -> r.getRecipientId().equals(recipientId) && me.equals(r.getOwnerId())
                && (r.getValidFrom() == null || !r.getValidFrom().isAfter(since))
                && (r.getValidUntil() == null || r.getValidUntil().isAfter(since))).toList();
    }

    /** The caller's invoices' rights for that recipient end. */
    public void removeInvoiceRightsByRecipient(String recipientId) {
        String me = who();
        rights.removeIf(r -> r.getRecipientId().equals(recipientId) && me.equals(r.getOwnerId()));
    }
}
