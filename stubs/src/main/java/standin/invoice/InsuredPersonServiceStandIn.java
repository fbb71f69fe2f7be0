// Stand-in for the platform's backend: Invoice InsuredPersonService (enrolment, identification, insured persons, health data).
package standin.invoice;

import com.jalmenex.life.common.dto.KeyContainer;
import com.jalmenex.life.common.exceptions.ElementNotFoundException;
import com.jalmenex.life.contract.dto.EnrollPatient;
import com.jalmenex.life.invoice.api.InsuredPersonService;
import com.jalmenex.life.invoice.dto.AbstractInvoiceEncrypted;
import com.jalmenex.life.invoice.dto.AccessControlType;
import com.jalmenex.life.invoice.dto.EntryCreationReceipt;
import com.jalmenex.life.invoice.dto.IdentificationDataStatus;
import com.jalmenex.life.invoice.dto.InsuredHealthDataEncrypted;
import com.jalmenex.life.invoice.dto.InsuredPersonEncrypted;
import com.jalmenex.life.invoice.dto.PolicyEncrypted;
import com.jalmenex.life.invoice.dto.PremiumRefundEncrypted;
import com.jalmenex.life.invoice.dto.RetentionEncrypted;
import com.jalmenex.life.participant.api.IdentificationResult;
import com.jalmenex.life.participant.helper.IdentHashHelper;
import com.jalmenex.life.shared.cdm.Person;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import standin.StandIn;
import standin.security.AccountServiceStandIn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;

public class InsuredPersonServiceStandIn extends StandIn<InsuredPersonService> {

    private String who() {
        return server.standIn(AccountServiceStandIn.class).current().participant.getId();
    }

    /** The feature an enrolment for invoice management grants, under the service that grants it. */
    static final String FEATURE = "INVOICE_MANAGEMENT";

    /** A participant enrolled at an insurance under a policy number (insuredPersonNumber for a co-insured person). */
    public record Enrolment(String participantId, String insuranceCgmUid, String policyNumber,
            String insuredPersonNumber) {
    }

    private final List<Enrolment> enrolments = new CopyOnWriteArrayList<>();
    private final Map<String, InsuredPersonEncrypted> insuredPersons = new ConcurrentHashMap<>();
    private final Map<String, PolicyEncrypted> policies = new ConcurrentHashMap<>();
    private final Map<String, RetentionEncrypted> retentions = new ConcurrentHashMap<>();
    private final Map<String, PremiumRefundEncrypted> refunds = new ConcurrentHashMap<>();
    /** Owner -> insurances asked to send the owner's data again. */
    private final Map<String, Collection<String>> updateRequests = new ConcurrentHashMap<>();

    private AccountServiceStandIn accounts() {
        return server.standIn(AccountServiceStandIn.class);
    }


    public List<Enrolment> enrolments() {
        return enrolments;
    }

    /** The caller's relationships to insurances (all, or that one): insured person where enrolled. */
    public Map<String, com.jalmenex.life.invoice.dto.InsuranceRelationshipStatus> getInsuranceRelationshipStatus(
            String insuranceCgmUid) {
        String me = who();
        Map<String, com.jalmenex.life.invoice.dto.InsuranceRelationshipStatus> result = new java.util.HashMap<>();
        enrolments.stream().filter(e -> me.equals(e.participantId())
                && (insuranceCgmUid == null || insuranceCgmUid.equals(e.insuranceCgmUid())))
                .forEach(e -> result.put(e.insuranceCgmUid(),
                        com.jalmenex.life.invoice.dto.InsuranceRelationshipStatus.INSURED_PERSON));
        return result;
    }

    public Collection<String> updateRequests(String ownerId) {
        return updateRequests.getOrDefault(ownerId, List.of());
    }

    // ---- enrolment and identification

    /** Whether the caller's personal data is that person and the insurance is a participant. */
    private boolean isCaller(String givenName, String familyName, LocalDate dateOfBirth, String insuranceCgmUid) {
        Person p = accounts().current().personalData;
        return p != null && givenName.equals(p.getGivenName()) && familyName.equals(p.getFamilyName())
                && dateOfBirth.equals(p.getDateOfBirth())
                && (insuranceCgmUid == null || accounts().account(insuranceCgmUid) != null);
    }

    private Enrolment enrolment(String participantId, String insuranceCgmUid) {
        return enrolments.stream().filter(e -> e.participantId.equals(participantId)
                && (insuranceCgmUid == null || e.insuranceCgmUid.equals(insuranceCgmUid))).findFirst().orElse(null);
    }

    private void enrol(String participantId, String policyNumber, String insuredPersonNumber, String insuranceCgmUid) {
        AccountServiceStandIn.Account account = accounts().account(participantId);
        if (account == null || accounts().account(insuranceCgmUid) == null) {
            throw new ElementNotFoundException("no participant " + participantId + " or insurance " + insuranceCgmUid);
        }
        enrolments.removeIf(e -> e.participantId.equals(participantId) && e.insuranceCgmUid.equals(insuranceCgmUid));
        enrolments.add(new Enrolment(participantId, insuranceCgmUid, policyNumber, insuredPersonNumber));
        synchronized (account.features) {
            account.features.computeIfAbsent("Invoice", k -> new HashSet<>()).add(FEATURE);
        }
    }

    public Boolean checkEnrollmentForInvoiceManagement(String policyNumber, String givenName, String familyName,
            LocalDate dateOfBirth, String insuranceCgmUid) {
        return isCaller(givenName, familyName, dateOfBirth, insuranceCgmUid);
    }

    public void enrollParticipantForInvoiceManagement(String policyNumber, EnrollPatient enrollPatient,
            String activationCode, boolean requestAccounting, String insuranceCgmUid) {
        enrol(who(), policyNumber, null, insuranceCgmUid);
    }

    public void enrollInsurantForInvoiceManagement(String policyNumber, EnrollPatient enrollPatient,
            String activationCode, boolean requestAccounting, String insuranceCgmUid) {
        enrol(who(), policyNumber, null, insuranceCgmUid);
    }

    public void enrollInsuredPersonForInvoiceManagement(String policyNumber, String insuredPersonNumber,
            String ownerCgmUid, String insuranceCgmUid) {
        who();
        enrol(ownerCgmUid, policyNumber, insuredPersonNumber, insuranceCgmUid);
    }

    /** A letter can be asked for by the person whose data is given. */
    public boolean requestActivationCodeLetter(String policyNumber, String givenName, String familyName,
            LocalDate dateOfBirth, String insuranceCgmUid) {
        return isCaller(givenName, familyName, dateOfBirth, insuranceCgmUid);
    }

    /** PRESENT when the caller is enrolled at the insurance under that policy number. */
    public IdentificationDataStatus checkIdentificationDataPresent(String policyNumber, String givenName,
            String familyName, LocalDate dateOfBirth, String insuranceCgmUid) {
        Enrolment e = enrolment(who(), insuranceCgmUid);
        return e != null && e.policyNumber.equals(policyNumber) && isCaller(givenName, familyName, dateOfBirth, null)
                ? IdentificationDataStatus.PRESENT : IdentificationDataStatus.NOT_PRESENT;
    }

    /** The organisation identifies the participant enrolled with it under that policy number and person data. */
    public IdentificationResult identifyByOrganisation(String policyNumber, String givenName, String familyName,
            LocalDate dateOfBirth, String activationKey, String organizationCgmUid) {
        who();
        for (Enrolment e : enrolments) {
            Person p = accounts().account(e.participantId).personalData;
            if (e.insuranceCgmUid.equals(organizationCgmUid) && e.policyNumber.equals(policyNumber) && p != null
                    && givenName.equals(p.getGivenName()) && familyName.equals(p.getFamilyName())
                    && dateOfBirth.equals(p.getDateOfBirth())) {
                IdentificationResult r = new IdentificationResult();
                r.setCgmUid(e.participantId);
                return r;
            }
        }
        throw new ElementNotFoundException("nobody enrolled under policy " + policyNumber);
    }

    public Boolean deregisterInsuredPerson(String insuranceCgmUid) {
        String me = who();
        return enrolments.removeIf(e -> e.participantId.equals(me) && e.insuranceCgmUid.equals(insuranceCgmUid));
    }

    /** Enrols the caller, whose date of birth it must be, under that insurance number. */
    public Boolean registerUserForInsurance(String insuranceNumber, LocalDate dateOfBirth, String insuranceCgmUid) {
        Person p = accounts().current().personalData;
        if (p == null || !dateOfBirth.equals(p.getDateOfBirth())) {
            return false;
        }
        enrol(who(), insuranceNumber, null, insuranceCgmUid);
        return true;
    }

    public String getPersonIdentHash(Person policyHolder, Person insuredPerson) {
        who();
        return IdentHashHelper.getIdentHash(policyHolder, insuredPerson);
    }

    /** An enrolled patient may upgrade. */
    public boolean checkUpgradeAllowed(String patientCgmUid, String insuranceCgmUid) {
        who();
        return enrolment(patientCgmUid, insuranceCgmUid) != null;
    }

    // ---- insured persons

    private <T extends AbstractInvoiceEncrypted> T read(T o, String me) {
        return Envelopes.forReader(o, me, server.standIn(AccessControlServiceStandIn.class).keyFor(me, o.getId()));
    }

    /** The records of that insured person from that insurance the caller may read. */
    public List<InsuredPersonEncrypted> getInsuredPersonData(String insuredPersonId, String insuranceId) {
        String me = who();
        return insuredPersons.values().stream()
                .filter(p -> insuredPersonId.equals(p.getInsuredPersonId()) && insuranceId.equals(p.getCreatorId()))
                .sorted(Comparator.comparing(AbstractInvoiceEncrypted::getCreatedOn)).map(p -> read(p, me))
                .filter(p -> p.getCurrentUserKey() != null || p.getCurrentUserSymmetricKey() != null).toList();
    }

    /**
     * The insurer's records, one per owner and insured person: written over the stored one or created; each
     * receipt names the owner's standing future-access rights for the record.
     */
    public List<EntryCreationReceipt> updateInsuredPersonData(List<InsuredPersonEncrypted> persons) {
        String me = who();
        List<EntryCreationReceipt> result = new ArrayList<>();
        for (InsuredPersonEncrypted p : persons) {
            InsuredPersonEncrypted stored = insuredPersons.values().stream()
                    .filter(s -> s.getCreatorId().equals(me) && s.getOwnerId().equals(p.getOwnerId())
                            && Objects.equals(s.getInsuredPersonId(), p.getInsuredPersonId()))
                    .findFirst().orElse(null);
            InsuredPersonEncrypted saved = stored == null ? Envelopes.created(p, me)
                    : Envelopes.merge(stored, p, null, me);
            // a record sent again comes under a fresh key: the sender's whole key envelope replaces the stored one
            saved.setKeyOwner(p.getKeyOwner());
            saved.setSymmetricKeyOwner(p.getSymmetricKeyOwner());
            saved.setKeyCreator(p.getKeyCreator());
            saved.setSymmetricKeyCreator(p.getSymmetricKeyCreator());
            insuredPersons.put(saved.getId(), saved);
            EntryCreationReceipt r = new EntryCreationReceipt();
            r.setId(saved.getId());
            r.setCreatedOn(saved.getCreatedOn());
            r.setAccessControlRights(server.standIn(AccessControlServiceStandIn.class)
                    .valid(AccessControlType.FUTURE_ACCESS, saved.getOwnerId()).stream()
                    .filter(a -> a.getRecipientId() != null && !a.getRecipientId().equals(me)).toList());
            result.add(r);
        }
        return result;
    }

    public void triggerInsuredPersonDataUpdate(String ownerId, String insurantCgmUid, boolean force) {
        who();
        updateRequests.computeIfAbsent(ownerId, k -> new CopyOnWriteArrayList<>()).add(insurantCgmUid);
    }

    /** The caller's records of that insured person go. */
    public void discardInsuredPerson(String insuredPersonId) {
        String me = who();
        insuredPersons.values().removeIf(p -> insuredPersonId.equals(p.getInsuredPersonId())
                && (me.equals(p.getOwnerId()) || me.equals(p.getCreatorId())));
    }

    // ---- health data

    private static <T extends AbstractInvoiceEncrypted> Predicate<T> of(String ownerId, String insuranceCgmUid,
            Function<T, String> insuredPerson, Collection<String> insuredPersonIds) {
        return o -> o.getOwnerId().equals(ownerId)
                && (insuranceCgmUid == null || insuranceCgmUid.equals(o.getCreatorId()))
                && (insuredPersonIds == null || insuredPersonIds.contains(insuredPerson.apply(o)));
    }

    private <T extends AbstractInvoiceEncrypted> List<T> list(Map<String, T> store, Predicate<T> filter,
            Comparator<T> latestFirst) {
        String me = who();
        return store.values().stream().filter(filter).sorted(latestFirst).map(o -> read(o, me)).toList();
    }

    private static final Comparator<PolicyEncrypted> POLICIES =
            Comparator.comparing(PolicyEncrypted::getValidFrom).reversed();
    private static final Comparator<RetentionEncrypted> RETENTIONS =
            Comparator.comparing(RetentionEncrypted::getValidFrom).reversed();
    private static final Comparator<PremiumRefundEncrypted> REFUNDS =
            Comparator.comparing(PremiumRefundEncrypted::getYear).reversed();

    private static List<String> ids(String insuredPersonId) {
        return insuredPersonId == null ? null : List.of(insuredPersonId);
    }

    /** The latest policy, and the retentions and refunds latest first. */
    public InsuredHealthDataEncrypted getCurrentInsuredHealthData(String ownerId, String insuranceCgmUid,
            String insuredPersonId) {
        InsuredHealthDataEncrypted d = new InsuredHealthDataEncrypted();
        d.setPolicyEncrypted(getCurrentPolicy(ownerId, insuranceCgmUid, insuredPersonId));
        d.setRetentionEncrypted(getRetentions(ownerId, insuranceCgmUid, null, null, ids(insuredPersonId)));
        d.setPremiumRefundEncrypted(getPremiumRefunds(ownerId, insuranceCgmUid, null, null, ids(insuredPersonId)));
        d.setOwnerId(ownerId);
        d.setCreatorId(d.getPolicyEncrypted() != null ? d.getPolicyEncrypted().getCreatorId() : insuranceCgmUid);
        d.setInsuredPersonId(insuredPersonId);
        return d;
    }

    public PremiumRefundEncrypted getCurrentPremiumRefund(String ownerId, String insuranceCgmUid,
            String insuredPersonId) {
        return getPremiumRefunds(ownerId, insuranceCgmUid, null, null, ids(insuredPersonId)).stream().findFirst()
                .orElse(null);
    }

    public RetentionEncrypted getCurrentRetention(String ownerId, String insuranceCgmUid, String insuredPersonId) {
        return getRetentions(ownerId, insuranceCgmUid, null, null, ids(insuredPersonId)).stream().findFirst()
                .orElse(null);
    }

    public PolicyEncrypted getCurrentPolicy(String ownerId, String insuranceCgmUid, String insuredPersonId) {
        return getPolicies(ownerId, insuranceCgmUid, null, null, ids(insuredPersonId)).stream().findFirst()
                .orElse(null);
    }

    public List<PremiumRefundEncrypted> getPremiumRefunds(String ownerId, String insuranceCgmUid, DateTime validFrom,
            DateTime validUntil, Collection<String> insuredPersonIds) {
        Predicate<PremiumRefundEncrypted> f = of(ownerId, insuranceCgmUid, PremiumRefundEncrypted::getInsuredPersonId,
                insuredPersonIds);
        return list(refunds, f.and(r -> (validFrom == null || r.getYear() >= validFrom.getYear())
                && (validUntil == null || r.getYear() <= validUntil.getYear())), REFUNDS);
    }

    public List<RetentionEncrypted> getRetentions(String ownerId, String insuranceCgmUid, DateTime validFrom,
            DateTime validUntil, Collection<String> insuredPersonIds) {
        Predicate<RetentionEncrypted> f = of(ownerId, insuranceCgmUid, RetentionEncrypted::getInsuredPersonId,
                insuredPersonIds);
        return list(retentions, f.and(r -> within(r.getValidFrom(), validFrom, validUntil)), RETENTIONS);
    }

    public List<PolicyEncrypted> getPolicies(String ownerId, String insuranceCgmUid, DateTime validFrom,
            DateTime validUntil, Collection<String> insuredPersonIds) {
        Predicate<PolicyEncrypted> f = of(ownerId, insuranceCgmUid, PolicyEncrypted::getInsuredPersonId,
                insuredPersonIds);
        return list(policies, f.and(p -> within(p.getValidFrom(), validFrom, validUntil)), POLICIES);
    }

    /** The key copies of the creator's policy for that owner starting then, or null. */
    public KeyContainer getKeyContainerForPolicyToUpdate(String ownerId, String creatorId, DateTime validFrom) {
        String me = who();
        PolicyEncrypted p = policies.values().stream().filter(o -> o.getOwnerId().equals(ownerId)
                && o.getCreatorId().equals(creatorId) && o.getValidFrom().isEqual(validFrom)).findFirst().orElse(null);
        if (p == null) {
            return null;
        }
        PolicyEncrypted r = read(p, me);
        KeyContainer k = new KeyContainer();
        k.setOwner(r.getOwnerId());
        k.setCreator(r.getCreatorId());
        k.setAsymmetricKeyOwner(r.getKeyOwner());
        k.setSymmetricKeyOwner(r.getSymmetricKeyOwner());
        k.setAsymmetricKeyCreator(r.getKeyCreator());
        k.setSymmetricKeyCreator(r.getSymmetricKeyCreator());
        return k;
    }

    /** The caller's stored entries matching a criterion's owner and period / year / start. */
    public List<RetentionEncrypted> findRetentionsToUpdate(List<RetentionEncrypted> criteria) {
        String me = who();
        return list(retentions, r -> r.getCreatorId().equals(me) && criteria.stream().anyMatch(c ->
                c.getOwnerId().equals(r.getOwnerId()) && c.getValidFrom().isEqual(r.getValidFrom())
                        && c.getValidUntil().isEqual(r.getValidUntil())), RETENTIONS);
    }

    public List<PremiumRefundEncrypted> findPremiumRefundsToUpdate(List<PremiumRefundEncrypted> criteria) {
        String me = who();
        return list(refunds, r -> r.getCreatorId().equals(me) && criteria.stream().anyMatch(c ->
                c.getOwnerId().equals(r.getOwnerId()) && c.getYear().equals(r.getYear())), REFUNDS);
    }

    public List<PolicyEncrypted> findPoliciesToUpdate(List<PolicyEncrypted> criteria) {
        String me = who();
        return list(policies, p -> p.getCreatorId().equals(me) && criteria.stream().anyMatch(c ->
                c.getOwnerId().equals(p.getOwnerId()) && c.getValidFrom().isEqual(p.getValidFrom())), POLICIES);
    }

    private <T extends AbstractInvoiceEncrypted> void save(Map<String, T> store, List<T> create, List<T> update,
            String me) {
        for (T o : create == null ? List.<T>of() : create) {
            T c = Envelopes.created(o, me);
            store.put(c.getId(), c);
        }
        for (T o : update == null ? List.<T>of() : update) {
            T stored = store.get(o.getId());
            if (stored == null) {
                throw new ElementNotFoundException("no entry " + o.getId());
            }
            Envelopes.checkWriter(stored, me);
            store.put(stored.getId(), Envelopes.merge(stored, o, null, me));
        }
    }

    public void updateOrCreateHealthData(List<PremiumRefundEncrypted> premiumRefundsToCreate,
            List<PremiumRefundEncrypted> premiumRefundsToUpdate, List<RetentionEncrypted> retentionsToCreate,
            List<RetentionEncrypted> retentionsToUpdate, List<PolicyEncrypted> policiesToCreate,
            List<PolicyEncrypted> policiesToUpdate) {
        String me = who();
        save(refunds, premiumRefundsToCreate, premiumRefundsToUpdate, me);
        save(retentions, retentionsToCreate, retentionsToUpdate, me);
        save(policies, policiesToCreate, policiesToUpdate, me);
    }
}
