package com.jalmenex.life.client;

import com.jalmenex.life.client.data.MDO;
import com.jalmenex.life.client.data.contact.ContactCreationException;
import com.jalmenex.life.client.util.ContactUtils;
import com.jalmenex.life.common.exceptions.ElementNotFoundException;
import com.jalmenex.life.core.validation.LifePreconditions;
import com.jalmenex.life.mdm.core.Contact;
import com.jalmenex.life.pharmacy.dto.Pharmacy;
import com.jalmenex.life.practice.api.PracticeService;
import com.jalmenex.life.practice.dto.Practice;
import com.jalmenex.life.shared.cdm.GenericOrganization;

import java.io.IOException;
import java.util.Collection;

import javax.annotation.Nonnull;

import org.joda.time.DateTime;

/**
 * Contacts are stored through MedicalService. The CGM ID methods return an existing contact that
 * already refers to the ID instead of creating a second one.
 */
public class ContactServiceImpl implements ContactService {

  /**
   * Low level service for data storage and retrieval.
   *
   * @see #createContact(Contact)
   * @see #getContacts()
   */
  private final MedicalService medicalService;

  /**
   * CGM ID lookup service for institutions.
   *
   * @see #createContactWithCgmId(String)
   */
  private final ParticipantLookupService participantLookupService;

  /**
   * Used to get the Practice for a given CGM ID when no institution is found for it.
   *
   * @see #createContactWithCgmId(String)
   */
  private final PracticeService practiceService;

  /**
   * Creates a new service instance from all arguments.
   *
   * @param medicalService          the low level MDO persistence service
   * @param participantLookupService the CGM ID look up endpoint
   * @param practiceService         the practice service
   */
  public ContactServiceImpl(final @Nonnull MedicalService medicalService,
      final @Nonnull ParticipantLookupService participantLookupService,
      @Nonnull final PracticeService practiceService) {
    this.medicalService = medicalService;
    this.participantLookupService = participantLookupService;
    this.practiceService = practiceService;
  }

  @Override
  public String getServiceName() {
    return "LegacyContactService";
  }

  public Collection<MDO> getContacts() {
    // Entries of both "core.contact" and any "*.contact" type are read and decoded as Contact. The
    // remaining filters are left null.
    return medicalService.getEntriesForTargetClass(null, null, new String[]{"core.contact",
        "*.contact"}, null, null, Contact.class);
  }

  public String createContact(Contact contact) throws IOException {
      return createContactWithReceipt(contact).getId();
  }

  public MDO createContactWithReceipt(@Nonnull Contact contact) throws IOException {
    // A contact without a date is stored with the current time. Only the local value is replaced;
    // the Contact object keeps its null date.
    DateTime date = contact.getDate();
    if (date == null) {
      date = DateTime.now();
    }
    // New entries are always written as "core.contact", although getContacts also returns other
    // "*.contact" types.
    return medicalService.createEntryWithReceipt("core.contact", null, contact, date);
  }

  public void updateContact(@Nonnull String id, @Nonnull Contact contact)
      throws IOException {
    DateTime date = contact.getDate();
    if (date == null) {
      date = DateTime.now();
    }
    medicalService.updateEntry(id, contact, date);
  }

  public void deleteContact(String contactId) {
    medicalService.deleteEntry(contactId);
  }

  @Nonnull
  public String createPracticeContact(@Nonnull Practice practice) throws IOException {
    LifePreconditions.checkNotNull(practice, "practice may not be null.");
    Contact practiceContact = ContactUtils.createPracticeContact(practice);
    return createContact(practiceContact);
  }

  public @Nonnull String createPharmacyContact(@Nonnull Pharmacy pharmacy)
      throws IOException {
    LifePreconditions.checkNotNull(pharmacy, "pharmacy may not be null.");
    Contact pharmacyContact = ContactUtils.createPharmacyContact(pharmacy);
    return createContact(pharmacyContact);
  }

  @Nonnull
  public String createPracticeContactWithCgmId(@Nonnull String cgmId) {
    // Practice and pharmacy variants share one lookup. The kind of contact built depends on what
    // the CGM ID resolves to, not on the method called.
    return createContactWithCgmId(cgmId);
  }

  @Nonnull
  public String createPharmacyContactWithId(@Nonnull String cgmId) {
    return createContactWithCgmId(cgmId);
  }

  @Nonnull
  public String createContactWithCgmId(String cgmId) {
    LifePreconditions.checkNotNull(cgmId, "Identifier of new contact must be specified.");
    MDO currentContact = findCurrentContact(cgmId);
    if (currentContact != null) {
      return currentContact.getId();
    }
    Contact contact = createContactMdo(cgmId);
    try {
      return createContact(contact);
    } catch (IOException e) {
      // IOException is rethrown unchecked, so this method and its aliases declare no checked
      // exception.
      throw new ContactCreationException(e);
    }
  }

  private Contact createContactMdo(@Nonnull String cgmId) {
    //first we try to obtain an institution, then fall back to a practice
    GenericOrganization organization;
    try {
      organization = participantLookupService.getInstitution(cgmId);
    } catch (ElementNotFoundException exception) {
      organization = null;
    }
    Contact contact;
    if (organization == null) {
      Practice practice = practiceService.findByCgmUid(cgmId);
      if (practice == null) {
        // An ID that matches neither an institution nor a practice creates nothing and fails here.
        throw new ContactCreationException(
            "Contact for the institution could not be created");
      }
      contact = ContactUtils.createPracticeContact(practice);
    } else {
      contact = ContactUtils.createContact(organization);
    }
    return contact;
  }

  /**
   * Tries to find an existing contact for the given CGM ID.
   *
   * @param cgmId the ID to look up a contact for.
   * @return an existing contact or null, if the given CGM ID has no contact yet.
   */
  private MDO findCurrentContact(@Nonnull String cgmId) {
    MDO currentContact = null;
    Collection<MDO> contacts = getContacts();
    for (MDO contact : contacts) {
      // Null entries and entries without a value are skipped. The cast relies on getContacts
      // having requested Contact.class.
      if (contact != null) {
        Contact c = (Contact) contact.getValue();
        if (c != null) {
          if (cgmId.equals(c.getRefParticipant())) {
            // The first contact whose refParticipant equals the ID wins; later duplicates are
            // ignored.
            currentContact = contact;
            break;
          }
        }
      }
    }
    return currentContact;
  }

}
