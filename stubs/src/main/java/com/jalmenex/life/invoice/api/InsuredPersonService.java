// Stand-in for the platform's API: insured person backend service (enrollment, identification, health data).
package com.jalmenex.life.invoice.api;

import com.jalmenex.life.common.dto.KeyContainer;
import com.jalmenex.life.contract.dto.EnrollPatient;
import com.jalmenex.life.invoice.dto.EntryCreationReceipt;
import com.jalmenex.life.invoice.dto.IdentificationDataStatus;
import com.jalmenex.life.invoice.dto.InsuranceRelationshipStatus;
import com.jalmenex.life.invoice.dto.InsuredHealthDataEncrypted;
import com.jalmenex.life.invoice.dto.InsuredPersonEncrypted;
import com.jalmenex.life.invoice.dto.PolicyEncrypted;
import com.jalmenex.life.invoice.dto.PremiumRefundEncrypted;
import com.jalmenex.life.invoice.dto.RetentionEncrypted;
import com.jalmenex.life.participant.api.IdentificationResult;
import com.jalmenex.life.shared.cdm.Person;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public interface InsuredPersonService {
    Boolean checkEnrollmentForInvoiceManagement(String policyNumber, String givenName, String familyName, LocalDate dateOfBirth, String insuranceCgmUid);
    void enrollParticipantForInvoiceManagement(String policyNumber, EnrollPatient enrollPatient, String activationCode, boolean requestAccounting, String insuranceCgmUid);
    void enrollInsurantForInvoiceManagement(String policyNumber, EnrollPatient enrollPatient, String activationCode, boolean requestAccounting, String insuranceCgmUid);
    void enrollInsuredPersonForInvoiceManagement(String policyNumber, String insuredPersonNumber, String ownerCgmUid, String insuranceCgmUid);
    boolean requestActivationCodeLetter(String policyNumber, String givenName, String familyName, LocalDate dateOfBirth, String insuranceCgmUid);
    IdentificationDataStatus checkIdentificationDataPresent(String policyNumber, String givenName, String familyName, LocalDate dateOfBirth, String insuranceCgmUid);
    IdentificationResult identifyByOrganisation(String policyNumber, String givenName, String familyName, LocalDate dateOfBirth, String activationKey, String organizationCgmUid);
    Boolean deregisterInsuredPerson(String insuranceCgmUid);
    Boolean registerUserForInsurance(String insuranceNumber, LocalDate dateOfBirth, String insuranceCgmUid);
    String getPersonIdentHash(Person policyHolder, Person insuredPerson);
    boolean checkUpgradeAllowed(String patientCgmUid, String insuranceCgmUid);
    Map<String, InsuranceRelationshipStatus> getInsuranceRelationshipStatus(String insuranceCgmUid);
    InsuredHealthDataEncrypted getCurrentInsuredHealthData(String ownerId, String insuranceCgmUid, String insuredPersonId);
    PremiumRefundEncrypted getCurrentPremiumRefund(String ownerId, String insuranceCgmUid, String insuredPersonId);
    RetentionEncrypted getCurrentRetention(String ownerId, String insuranceCgmUid, String insuredPersonId);
    PolicyEncrypted getCurrentPolicy(String ownerId, String insuranceCgmUid, String insuredPersonId);
    List<PremiumRefundEncrypted> getPremiumRefunds(String ownerId, String insuranceCgmUid, DateTime validFrom, DateTime validUntil, Collection<String> insuredPersonIds);
    List<RetentionEncrypted> getRetentions(String ownerId, String insuranceCgmUid, DateTime validFrom, DateTime validUntil, Collection<String> insuredPersonIds);
    List<PolicyEncrypted> getPolicies(String ownerId, String insuranceCgmUid, DateTime validFrom, DateTime validUntil, Collection<String> insuredPersonIds);
    KeyContainer getKeyContainerForPolicyToUpdate(String ownerId, String creatorId, DateTime validFrom);
    List<RetentionEncrypted> findRetentionsToUpdate(List<RetentionEncrypted> criteria);
    List<PremiumRefundEncrypted> findPremiumRefundsToUpdate(List<PremiumRefundEncrypted> criteria);
    List<PolicyEncrypted> findPoliciesToUpdate(List<PolicyEncrypted> criteria);
    void updateOrCreateHealthData(List<PremiumRefundEncrypted> premiumRefundsToCreate, List<PremiumRefundEncrypted> premiumRefundsToUpdate, List<RetentionEncrypted> retentionsToCreate, List<RetentionEncrypted> retentionsToUpdate, List<PolicyEncrypted> policiesToCreate, List<PolicyEncrypted> policiesToUpdate);
    List<InsuredPersonEncrypted> getInsuredPersonData(String insuredPersonId, String insuranceId);
    List<EntryCreationReceipt> updateInsuredPersonData(List<InsuredPersonEncrypted> insuredPersons);
    void triggerInsuredPersonDataUpdate(String ownerId, String insurantCgmUid, boolean force);
    void discardInsuredPerson(String insuredPersonId);
}
