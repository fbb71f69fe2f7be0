// Stand-in for the platform's backend: Invoice InvoiceService (invoices, submissions, accounting statements, receipts).
package standin.invoice;

import com.jalmenex.life.common.dto.KeyContainer;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.common.exceptions.NotAuthorizedException;
import com.jalmenex.life.invoice.api.InvoiceService;
import com.jalmenex.life.invoice.dto.AbstractInvoiceEncrypted;
import com.jalmenex.life.invoice.dto.AccessControlRight;
import com.jalmenex.life.invoice.dto.AccessControlType;
import com.jalmenex.life.invoice.dto.AccountingStatementEncrypted;
import com.jalmenex.life.invoice.dto.InvoiceAttachment;
import com.jalmenex.life.invoice.dto.InvoiceCreatedReceipt;
import com.jalmenex.life.invoice.dto.InvoiceEncrypted;
import com.jalmenex.life.invoice.dto.InvoiceFilter;
import com.jalmenex.life.invoice.dto.InvoiceReceiptEncrypted;
import com.jalmenex.life.invoice.dto.InvoiceStatus;
import com.jalmenex.life.invoice.dto.Right;
import com.jalmenex.life.invoice.dto.SubmissionEncrypted;
import com.jalmenex.life.invoice.dto.SubmissionFilter;
import com.jalmenex.life.invoice.exceptions.InvoiceNotFoundException;
import com.jalmenex.life.invoice.exceptions.InvoiceReceiptNotFoundException;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import standin.StandIn;
import standin.security.AccountServiceStandIn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public class InvoiceServiceStandIn extends StandIn<InvoiceService> {

    private String who() {
        return server.standIn(AccountServiceStandIn.class).current().participant.getId();
    }

    private final Map<String, InvoiceEncrypted> invoices = new ConcurrentHashMap<>();
    private final Map<String, SubmissionEncrypted> submissions = new ConcurrentHashMap<>();
    /** Submission id -> its key for the recipient, status, time the recipient viewed it. */
    private final Map<String, byte[]> submissionKeys = new ConcurrentHashMap<>();
    private final Map<String, String> submissionStatus = new ConcurrentHashMap<>();
    private final Map<String, DateTime> submissionViewed = new ConcurrentHashMap<>();
    private final Map<String, AccountingStatementEncrypted> statements = new ConcurrentHashMap<>();
    /** Accounting statement id -> archived flag, time viewed. */
    private final Map<String, Boolean> statementArchived = new ConcurrentHashMap<>();
    private final Map<String, DateTime> statementViewed = new ConcurrentHashMap<>();
    private final Map<String, InvoiceReceiptEncrypted> receipts = new ConcurrentHashMap<>();
    /** "objectId/documentId/fileId" -> download URL of the encrypted attachment. */
    private final Map<String, String> attachments = new ConcurrentHashMap<>();


    private RightServiceStandIn rights() {
        return server.standIn(RightServiceStandIn.class);
    }

    // ---- invoices

    /** The stored invoice (for other invoice stand-ins), or null. */
    InvoiceEncrypted invoice(String id) {
        return id == null ? null : invoices.get(id);
    }

    private InvoiceEncrypted stored(String id) {
        InvoiceEncrypted i = invoice(id);
        if (i == null) {
            throw new InvoiceNotFoundException("no invoice " + id);
        }
        return i;
    }

    /** The invoice as the caller reads it: with the owner's, creator's or a right's key for the caller. */
    InvoiceEncrypted read(InvoiceEncrypted i, String me) {
        return Envelopes.forReader(i, me, rights().keyFor(me, i.getId()));
    }

    private List<InvoiceEncrypted> readable(Predicate<InvoiceEncrypted> filter, ListPage page) {
        String me = who();
        List<InvoiceEncrypted> all = invoices.values().stream().filter(filter)
                .sorted(Comparator.comparing(AbstractInvoiceEncrypted::getCreatedOn)).map(i -> read(i, me))
                .filter(i -> i.getCurrentUserKey() != null || i.getCurrentUserSymmetricKey() != null).toList();
        return Envelopes.page(all, page);
    }

    private static Predicate<InvoiceEncrypted> matching(String year, Boolean archived) {
        return i -> (year == null || year.equals(i.getYearOfInvoice()))
                && (archived == null || archived.equals(Boolean.TRUE.equals(i.getArchived())));
    }

    public List<InvoiceEncrypted> getInvoicesByOwner(String ownerId, String yearOfInvoice, Boolean archived,
            ListPage listPage) {
        String owner = ownerId != null ? ownerId : who();
        return readable(matching(yearOfInvoice, archived).and(i -> owner.equals(i.getOwnerId())), listPage);
    }

    public InvoiceEncrypted getInvoiceById(String invoiceId) {
        return read(stored(invoiceId), who());
    }

    public List<InvoiceEncrypted> findInvoiceByIds(Collection<String> invoiceIds) {
        String me = who();
        return invoiceIds.stream().map(this::invoice).filter(Objects::nonNull).map(i -> read(i, me)).toList();
    }

    public List<InvoiceEncrypted> findInvoicesByFilter(InvoiceFilter filter, ListPage listPage) {
        Collection<String> owners = filter.getOwnerIds() != null ? filter.getOwnerIds() : List.of(who());
        return readable(matching(filter.getYearOfInvoice(), filter.getArchived())
                .and(i -> owners.contains(i.getOwnerId()))
                .and(i -> filter.getFrom() == null || !i.getCreatedOn().isBefore(filter.getFrom())), listPage);
    }

    /** The newest invoice of that (plain) external id the caller can read, or null. */
    public InvoiceEncrypted findInvoiceByExternalId(String externalInvoiceId) {
        List<InvoiceEncrypted> found = readable(i -> externalInvoiceId.equals(i.getExternalId()), null);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    public DateTime getServerTime() {
        return DateTime.now();
    }

    public InvoiceCreatedReceipt createInvoice(InvoiceEncrypted invoice, List<InvoiceAttachment> attachments,
            String recipientIdentHash) {
        InvoiceEncrypted i = Envelopes.created(invoice, who());
        storeAttachments(i.getId(), attachments);
        invoices.put(i.getId(), i);
        return receipt(i);
    }

    /** The receipt of a new or re-owned invoice, with the owner's standing future-access rights to take. */
    private InvoiceCreatedReceipt receipt(InvoiceEncrypted i) {
        InvoiceCreatedReceipt r = new InvoiceCreatedReceipt();
        r.setId(i.getId());
        r.setObjVersion(i.getObjVersion());
        r.setCreatedOn(i.getCreatedOn());
        r.setStatusTransitions(i.getStatusTransitions());
        List<AccessControlRight> take = server.standIn(AccessControlServiceStandIn.class)
                .valid(AccessControlType.FUTURE_ACCESS, i.getOwnerId()).stream()
                .filter(a -> a.getRecipientId() != null && !a.getRecipientId().equals(who())).toList();
        r.setTakeRights(take);
        return r;
    }

    private void storeAttachments(String objectId, Collection<InvoiceAttachment> list) {
        if (list == null) {
            return;
        }
        for (InvoiceAttachment a : list) {
            if (a == null) {
                continue;
            }
            String key = objectId + "/" + a.getInternalId();
            if (a.getContent() == null) {
                attachments.remove(key);
            } else {
                attachments.put(key, server.storeBlob(a.getContent()));
            }
        }
    }

    private InvoiceEncrypted update(InvoiceEncrypted update, Collection<String> properties) {
        String me = who();
        InvoiceEncrypted stored = stored(update.getId());
        Envelopes.checkWriter(stored, me);
        InvoiceEncrypted merged = Envelopes.merge(stored, update, properties, me);
        invoices.put(merged.getId(), merged);
        return merged;
    }

    public InvoiceEncrypted updateInvoice(InvoiceEncrypted invoice, List<InvoiceAttachment> attachments) {
        InvoiceEncrypted merged = update(invoice, null);
        storeAttachments(merged.getId(), attachments);
        return read(merged, who());
    }

    public InvoiceEncrypted updateInvoiceDueOn(InvoiceEncrypted invoice) {
        return read(update(invoice, List.of("payload")), who());
    }

    public void updateInvoices(List<InvoiceEncrypted> list, List<String> properties) {
        list.forEach(i -> update(i, properties));
    }

    public void updateInvoiceAttributes(InvoiceEncrypted invoice) {
        update(invoice, List.of("status", "aidAgencyStatus", "payload"));
    }

    /** Writes the statuses sent (not null). */
    public void updateInvoiceStatus(String invoiceId, InvoiceStatus status, InvoiceStatus aidAgencyStatus) {
        InvoiceEncrypted i = new InvoiceEncrypted();
        i.setId(invoiceId);
        i.setStatus(status == null ? null : status.name());
        i.setAidAgencyStatus(aidAgencyStatus == null ? null : aidAgencyStatus.name());
        update(i, null);
    }

    /** Sets the status of the invoices the caller may change; answers their ids. */
    public List<String> setInvoicesStatus(List<String> invoiceIds, String status) {
        List<String> done = new ArrayList<>();
        for (String id : invoiceIds) {
            InvoiceEncrypted i = new InvoiceEncrypted();
            i.setId(id);
            i.setStatus(status);
            done.add(update(i, List.of("status")).getId());
        }
        return done;
    }

    public void setInvoiceArchived(Collection<String> invoiceIds, boolean archived) {
        for (String id : invoiceIds) {
            InvoiceEncrypted i = new InvoiceEncrypted();
            i.setId(id);
            i.setArchived(archived);
            update(i, List.of("archived"));
        }
    }

    /** Marks the invoice viewed; the owner, the creator or a right's recipient may. */
    public void setInvoiceViewed(String invoiceId) {
        InvoiceEncrypted i = getInvoiceById(invoiceId);
        if (i.getCurrentUserKey() == null && i.getCurrentUserSymmetricKey() == null) {
            throw new NotAuthorizedException("no access to invoice " + invoiceId);
        }
        invoices.computeIfPresent(invoiceId, (id, s) -> {
            InvoiceEncrypted c = StandIn.copy(s);
            c.setViewed(true);
            return c;
        });
    }

    /** Marks cancelled the invoices of those external ids that the caller owns or created. */
    public void cancelInvoiceByExternalIds(Collection<String> externalInvoiceIds) {
        String me = who();
        for (InvoiceEncrypted stored : invoices.values()) {
            if (externalInvoiceIds.contains(stored.getExternalId())
                    && (me.equals(stored.getOwnerId()) || me.equals(stored.getCreatorId()))) {
                InvoiceEncrypted i = new InvoiceEncrypted();
                i.setId(stored.getId());
                i.setCancelled(true);
                update(i, List.of("cancelled"));
            }
        }
    }

    public void deleteInvoices(Collection<String> invoiceIds, Collection<String> attachmentIds) {
        String me = who();
        for (String id : invoiceIds) {
            Envelopes.checkWriter(stored(id), me);
        }
        for (String id : invoiceIds) {
            invoices.remove(id);
            attachments.keySet().removeIf(k -> k.startsWith(id + "/"));
            rights().removeForInvoice(id);
        }
    }

    /** Writes the owner's asymmetric key copy of each invoice the caller owns. */
    public void updateInvoiceOwnerKeys(Map<String, byte[]> ownerKeys) {
        String me = who();
        ownerKeys.forEach((id, key) -> {
            InvoiceEncrypted stored = stored(id);
            if (!me.equals(stored.getOwnerId())) {
                throw new NotAuthorizedException("not the owner of invoice " + id);
            }
            InvoiceEncrypted c = StandIn.copy(stored);
            c.setKeyOwner(key);
            invoices.put(id, c);
        });
    }

    /** The owner hands the invoice to a new owner: new owner and its key copies; the institution's right kept. */
    public InvoiceCreatedReceipt changeInvoiceOwner(InvoiceEncrypted invoice, Right recipientRight) {
        String me = who();
        InvoiceEncrypted stored = stored(invoice.getId());
        if (!me.equals(stored.getOwnerId())) {
            throw new NotAuthorizedException("not the owner of invoice " + invoice.getId());
        }
        InvoiceEncrypted c = StandIn.copy(stored);
        c.setOwnerId(invoice.getOwnerId());
        c.setKeyOwner(invoice.getKeyOwner());
        c.setSymmetricKeyOwner(invoice.getSymmetricKeyOwner());
        if (me.equals(c.getCreatorId())) {
            c.setKeyCreator(invoice.getKeyCreator());
            c.setSymmetricKeyCreator(invoice.getSymmetricKeyCreator());
        }
        c.setObjVersion(c.getObjVersion() + 1);
        c.setModifiedOn(DateTime.now());
        rights().removeForInvoice(c.getId());
        if (recipientRight != null) {
            rights().addRights(List.of(recipientRight));
        }
        invoices.put(c.getId(), c);
        return receipt(c);
    }

    public KeyContainer fillKeyContainer(String objectId, String documentId, String objectType) {
        String me = who();
        AbstractInvoiceEncrypted o = "ACCOUNTING_STATEMENT".equals(objectType) ? statement(objectId)
                : read(stored(objectId), me);
        KeyContainer k = new KeyContainer();
        k.setOwner(o.getOwnerId());
        k.setCreator(o.getCreatorId());
        k.setAsymmetricKeyOwner(o.getKeyOwner());
        k.setSymmetricKeyOwner(o.getSymmetricKeyOwner());
        k.setAsymmetricKeyCreator(o.getKeyCreator());
        k.setSymmetricKeyCreator(o.getSymmetricKeyCreator());
        if (o.getCurrentUserKey() != null || o.getCurrentUserSymmetricKey() != null) {
            k.setCurrentUser(me);
            k.setAsymmetricKeyCurrentUser(o.getCurrentUserKey());
            k.setSymmetricKeyCurrentUser(o.getCurrentUserSymmetricKey());
        }
        if (documentId != null) {
            k.setDocumentUrl(attachments.get(documentId));
            if (k.getDocumentUrl() == null) {
                throw new BadArgumentException("no document " + documentId);
            }
            k.setExpires(3600);
        }
        return k;
    }

    // ---- submissions

    public String createSubmission(SubmissionEncrypted submission, Collection<Right> rights) {
        String me = who();
        SubmissionEncrypted s = Envelopes.created(submission, me);
        submissionKeys.put(s.getId(), submission.getCurrentUserKey());
        List<InvoiceEncrypted> ids = new ArrayList<>();
        for (InvoiceEncrypted i : submission.getInvoices()) {
            Envelopes.checkWriter(stored(i.getId()), me);
            InvoiceEncrypted ref = new InvoiceEncrypted();
            ref.setId(i.getId());
            ids.add(ref);
        }
        s.setInvoices(ids);
        rights().addRights(rights);
        submissions.put(s.getId(), s);
        return s.getId();
    }

    /** The submission as the caller reads it, its invoices too; null for a caller neither owner nor recipient. */
    private SubmissionEncrypted read(SubmissionEncrypted s, String me, Collection<String> excludes) {
        if (!me.equals(s.getOwnerId()) && !me.equals(s.getRecipient())) {
            return null;
        }
        SubmissionEncrypted c = Envelopes.forReader(s, me, submissionKeys.get(s.getId()));
        if (excludes != null && excludes.contains("invoices")) {
            c.setInvoices(null);
        } else {
            c.setInvoices(s.getInvoices().stream().map(i -> invoice(i.getId())).filter(Objects::nonNull)
                    .map(i -> read(i, me)).toList());
        }
        return c;
    }

    private List<SubmissionEncrypted> submissions(Predicate<SubmissionEncrypted> filter, Collection<String> excludes) {
        String me = who();
        return submissions.values().stream().filter(filter)
                .sorted(Comparator.comparing(AbstractInvoiceEncrypted::getCreatedOn))
                .map(s -> read(s, me, excludes)).filter(Objects::nonNull).toList();
    }

    public List<SubmissionEncrypted> getSubmissionsByOwner(String ownerId, ListPage listPage) {
        return Envelopes.page(submissions(s -> s.getOwnerId().equals(ownerId), null), listPage);
    }

    public List<SubmissionEncrypted> findSubmissionsByIds(Collection<String> submissionIds) {
        return submissions(s -> submissionIds.contains(s.getId()), null);
    }

    public List<SubmissionEncrypted> getSlimSubmissionsByFilter(SubmissionFilter filter,
            Collection<String> excludes) {
        return submissions(s -> filter.getStartDate() == null || !s.getCreatedOn().isBefore(filter.getStartDate()),
                excludes);
    }

    /** The recipient sets the status of a submission sent to it. */
    public void setSubmissionStatus(String submissionId, String status) {
        submissionStatus.put(received(submissionId).getId(), status);
    }

    public void setSubmissionsViewedTime(List<String> submissionIds) {
        submissionIds.forEach(id -> submissionViewed.put(received(id).getId(), DateTime.now()));
    }

    private SubmissionEncrypted received(String id) {
        SubmissionEncrypted s = submissions.get(id);
        if (s == null || !who().equals(s.getRecipient())) {
            throw new NotAuthorizedException("no submission " + id + " sent to the caller");
        }
        return s;
    }

    /** The status the recipient set, or null; the time the recipient viewed it, or null. */
    public String submissionStatus(String id) {
        return submissionStatus.get(id);
    }

    public DateTime submissionViewed(String id) {
        return submissionViewed.get(id);
    }

    // ---- accounting statements

    private AccountingStatementEncrypted statement(String id) {
        AccountingStatementEncrypted s = id == null ? null : statements.get(id);
        if (s == null) {
            throw new InvoiceNotFoundException("no accounting statement " + id);
        }
        return Envelopes.forReader(s, who(), null);
    }

    public List<AccountingStatementEncrypted> getAccountingStatements(String ownerId, LocalDate validFrom,
            LocalDate validUntil, ListPage listPage, Boolean archived, String insuranceCgmUid) {
        String me = who();
        String owner = ownerId != null ? ownerId : me;
        List<AccountingStatementEncrypted> all = statements.values().stream()
                .filter(s -> owner.equals(s.getOwnerId())
                        && (insuranceCgmUid == null || insuranceCgmUid.equals(s.getCreatorId()))
                        && (validFrom == null || !s.getCreatedOn().toLocalDate().isBefore(validFrom))
                        && (validUntil == null || !s.getCreatedOn().toLocalDate().isAfter(validUntil))
                        && (archived == null || archived.equals(statementArchived.getOrDefault(s.getId(), false))))
                .sorted(Comparator.comparing(AbstractInvoiceEncrypted::getCreatedOn))
                .map(s -> Envelopes.forReader(s, me, null))
                .filter(s -> s.getCurrentUserKey() != null || s.getCurrentUserSymmetricKey() != null).toList();
        return Envelopes.page(all, listPage);
    }

    public AccountingStatementEncrypted getAccountingStatementById(String accountingStatementId) {
        return statement(accountingStatementId);
    }

    public AccountingStatementEncrypted createAccountingStatement(AccountingStatementEncrypted statement,
            List<InvoiceAttachment> attachments) {
        AccountingStatementEncrypted s = Envelopes.created(statement, who());
        storeAttachments(s.getId(), attachments);
        statements.put(s.getId(), s);
        return statement(s.getId());
    }

    public AccountingStatementEncrypted updateAccountingStatement(AccountingStatementEncrypted statement,
            Collection<InvoiceAttachment> attachments) {
        String me = who();
        AccountingStatementEncrypted stored = statements.get(statement.getId());
        if (stored == null) {
            throw new InvoiceNotFoundException("no accounting statement " + statement.getId());
        }
        Envelopes.checkWriter(stored, me);
        statements.put(stored.getId(), Envelopes.merge(stored, statement, null, me));
        storeAttachments(stored.getId(), attachments);
        return statement(stored.getId());
    }

    public void setAccountingStatementArchived(Collection<String> accountingStatementIds, boolean archived) {
        accountingStatementIds.forEach(id -> statementArchived.put(statement(id).getId(), archived));
    }

    public void setAccountingStatementViewedTime(Collection<String> accountingStatementIds) {
        accountingStatementIds.forEach(id -> statementViewed.put(statement(id).getId(), DateTime.now()));
    }

    /** The time the statement was viewed, or null. */
    public DateTime statementViewed(String id) {
        return statementViewed.get(id);
    }

    // ---- invoice receipts

    private List<InvoiceReceiptEncrypted> receipts(Predicate<InvoiceReceiptEncrypted> filter) {
        String me = who();
        return receipts.values().stream().filter(filter)
                .filter(r -> me.equals(r.getOwnerId()) || me.equals(r.getCreatorId()))
                .sorted(Comparator.comparing(AbstractInvoiceEncrypted::getCreatedOn))
                .map(r -> Envelopes.forReader(r, me, null)).toList();
    }

    public List<InvoiceReceiptEncrypted> findInvoiceReceiptsByInvoice(Collection<String> invoiceIds) {
        return receipts(r -> invoiceIds.contains(r.getInvoiceId()));
    }

    /** The receipts matching one of the index-aligned (submission, part, receipt) triples. */
    public List<InvoiceReceiptEncrypted> findInvoiceReceipts(List<String> submissionIds,
            List<String> submissionPartIds, List<String> receiptIds) {
        Set<List<String>> wanted = ConcurrentHashMap.newKeySet();
        for (int i = 0; i < submissionIds.size(); i++) {
            wanted.add(java.util.Arrays.asList(submissionIds.get(i), submissionPartIds.get(i), receiptIds.get(i)));
        }
        return receipts(r -> wanted.contains(
                java.util.Arrays.asList(r.getSubmissionId(), r.getSubmissionPartId(), r.getReceiptId())));
    }

    public InvoiceReceiptEncrypted getInvoiceReceiptById(String invoiceReceiptId) {
        InvoiceReceiptEncrypted r = invoiceReceiptId == null ? null : receipts.get(invoiceReceiptId);
        if (r == null) {
            throw new InvoiceReceiptNotFoundException("no invoice receipt " + invoiceReceiptId);
        }
        return Envelopes.forReader(r, who(), null);
    }

    public InvoiceReceiptEncrypted createInvoiceReceipt(InvoiceReceiptEncrypted receipt) {
        InvoiceReceiptEncrypted r = Envelopes.created(receipt, who());
        receipts.put(r.getId(), r);
        return getInvoiceReceiptById(r.getId());
    }

    public InvoiceReceiptEncrypted updateInvoiceReceipt(InvoiceReceiptEncrypted receipt) {
        String me = who();
        InvoiceReceiptEncrypted stored = getInvoiceReceiptById(receipt.getId());
        Envelopes.checkWriter(stored, me);
        receipts.put(stored.getId(), Envelopes.merge(receipts.get(stored.getId()), receipt, null, me));
        return getInvoiceReceiptById(stored.getId());
    }

    public void updateOrCreateInvoiceReceipts(List<InvoiceReceiptEncrypted> list) {
        for (InvoiceReceiptEncrypted r : list) {
            if (r.getId() != null) {
                updateInvoiceReceipt(r);
            } else {
                createInvoiceReceipt(r);
            }
        }
    }

    public void deleteInvoiceReceipt(String invoiceReceiptId) {
        Envelopes.checkWriter(getInvoiceReceiptById(invoiceReceiptId), who());
        receipts.remove(invoiceReceiptId);
    }
}
