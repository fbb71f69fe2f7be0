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
 * Implementation of the {@link ContactService} interface.
 */
public class ContactServiceImpl implements ContactService {
    private final MedicalService medicalService;
    private final ParticipantLookupService participantLookupService;
    private final PracticeService practiceService;

    /**
     * Constructs a a new {@link ContactServiceImpl} instance.
     * @param medicalService The {@link MedicalService} that is needed to access medical data.
     * @param participantLookupService The {@link ParticipantLookupService} that is needed to obtain the {@link GenericOrganization} object of the organization
     *         that owns the {@link Contact} that is created by this service.
     * @param practiceService The {@link PracticeService} that is needed to determine the {@link Practice} of a {@link Contact}.
     */
    public ContactServiceImpl(MedicalService medicalService, ParticipantLookupService participantLookupService, PracticeService practiceService) {
        this.medicalService = medicalService;
        this.participantLookupService = participantLookupService;
        this.practiceService = practiceService;
    }
    
    /**
     * Returns all {@link Contact}s of the logged-in participant. 
     * {@link Contact}s from all institutions that the participant has assigned his medical data compartments to will be returned. 
     * Note that the participant can not control which institution uses which name for him. 
     * The names that can occur in this case are subset of the union of all the Contact names that exist in the system. 
     * Furthermore the result will contain a few Contacts that the user did not create at all.
     * 
     * <p>Required features:</p>
     * Contact.get
     */
    public Collection<MDO> getContacts() {
        // Both the core contact type and every "*.contact" type are read, and each value is read
        // as a Contact.
        return medicalService.getEntriesForTargetClass(null, null, new String[]{"core.contact", "*.contact"}, null, null, Contact.class);
    }
    
    /**
     * This method creates a {@link Contact} on a blindstore.
     * 
     * The contact data period is set to now (<tt>contact.getDate() == null</tt>).
     * 
     * <p>Required features:</p>
     * Contact.add
     * 
     * @param contact The contact that will be set.
     * @return The received ID of the {@link Contact}.
     * @throws IOException 
     */
    public String createContact(Contact contact) throws IOException {
        // Only the id of the created entry is returned; the receipt is dropped.
        return createContactWithReceipt(contact).getId();
    }

    /**
     * See {@link #createContact(Contact)}, except that a MDO with a receipt is returned.
     */
    public MDO createContactWithReceipt(@Nonnull Contact contact) throws IOException {
        // A missing date falls back to the time of this call. The contact itself keeps its null
        // date.
        DateTime date = contact.getDate();
        if (date == null) {
            date = DateTime.now();
        }
        return medicalService.createEntryWithReceipt("core.contact", null, contact, date);
    }

    /**
     * Updates <tt>id</tt> with the <tt>contact</tt> data.
     * 
     * <p>The contact data period is set to now if the <code>contact.getDate()</code> is <code>null</code>.</p>
     * <p>Required features:</p>
     * Contact.update
     * 
     * @param id The <tt>id</tt> of the contact entry.
     * @param contact The contact that will replace old data.
     */
    public void updateContact(@Nonnull String id, @Nonnull Contact contact) throws IOException {
        // Same default as on creation: a null date means now, and the contact is not modified.
        DateTime date = contact.getDate();

        if (date == null) {
            date = DateTime.now();
        }

        medicalService.updateEntry(id, contact, date);
    }

    /**
     * Deletes the entry with the given ID.
     * 
     * <p>Required features:</p>
     * Contact.delete
     * 
     * @param id The <tt>id</tt> of the contact entry.
     */
    public void deleteContact(String id) {
        medicalService.deleteEntry(id);
    }

    /**
     * Creates a {@link Contact} for a {@link Practice}. 
     *
     * <p>Required features:</p>
     * Contact.add
     *
     * @param practice The Practice
     * @return The ID of the created Contact
     */
    @Nonnull
    public String createPracticeContact(@Nonnull Practice practice) throws IOException {
        LifePreconditions.checkNotNull(practice, "practice may not be null.");
        Contact contact = ContactUtils.createPracticeContact(practice);
        return createContact(contact);
    }

    /**
     * Creates a {@link Contact} for a {@link Pharmacy}.
     * 
     * <p>Required features:</p>
     * Contact.add
     *
     * @param pharmacy The Pharmacy
     * @return The ID of the created Contact
     */
    @Nonnull
    public String createPharmacyContact(@Nonnull Pharmacy pharmacy) throws IOException {
        LifePreconditions.checkNotNull(pharmacy, "pharmacy may not be null.");
        Contact contact = ContactUtils.createPharmacyContact(pharmacy);
        return createContact(contact);
    }
    
	/**
	 * Delegates to {@link #createContactWithCgmId(String)}.
	 */
    @Nonnull
    public String createPracticeContactWithCgmId(@Nonnull String cgmId) {
        // Practice and pharmacy ids take the same path; the type of institution is found during
        // lookup.
        return createContactWithCgmId(cgmId);
    }

	/**
	 * Delegates to {@link #createContactWithCgmId(String)}.
	 */
    @Nonnull
    public String createPharmacyContactWithId(@Nonnull String cgmId) {
        // Same path as for practices; nothing here is specific to pharmacies.
        return createContactWithCgmId(cgmId);
    }

    
    /**
     * Returns the id of an existing contact that refers to cgmId, so calling this repeatedly does
     * not create duplicates. Every call reads all contacts first.
     */
    @Nonnull
	public String createContactWithCgmId(String cgmId) {
        LifePreconditions.checkNotNull(cgmId, "Identifier of new contact must be specified.");

        // check if we already have the contact
        MDO currentContact = findCurrentContact(cgmId);
        if (currentContact != null) return currentContact.getId();
        
        // create a contact set
        Contact contact = createContactMdo(cgmId);
        
        // IOException is wrapped in the unchecked ContactCreationException, so this method
        // declares no checked exception.
        try {
            return createContact(contact);
        } catch (IOException e) {
            throw new ContactCreationException(e);
        }
	}

    private Contact createContactMdo(@Nonnull String cgmId) {
        Contact contact;
        GenericOrganization organization;
        // The institution lookup comes first. Both a not-found exception and a null result fall
        // back to looking up a practice by CGM uid.
        try {
            organization = participantLookupService.getInstitution(cgmId);
        } catch (ElementNotFoundException exception) {
            organization = null; // could happen, so try alternative approach
        }

        if (organization == null) {
            Practice practice = practiceService.findByCgmUid(cgmId);
            // If neither an institution nor a practice is found, no contact can be built and
            // creation fails.
            if (practice == null) {
                throw new ContactCreationException("Contact for the institution could not be created");
            }
            contact = ContactUtils.createPracticeContact(practice);
        } else {
            contact = ContactUtils.createContact(organization);
        }
        return contact;
    }


    private MDO findCurrentContact(@Nonnull String cgmId) {
        MDO currentContact = null;
        
        Collection<MDO> contacts = getContacts();
        for (MDO contact : contacts) {
            // Null entries and entries with a null value are skipped, and the first matching
            // contact wins.
            if (contact == null) {
                continue;
            }
            
            // The cast relies on getContacts asking for Contact values.
            Contact c = (Contact) contact.getValue();
            if (c != null && cgmId.equals(c.getRefParticipant())) {
                currentContact = contact;
                break;
            }
        }
        return currentContact;
    }

	@Override
	public String getServiceName() {
		return "LegacyContactService";
	}
}
