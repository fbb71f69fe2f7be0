/*
 * Declares client operations on contacts: listing them as MDO objects, creating them from a
 * contact, practice, pharmacy or bare cgm id, and updating and deleting them.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.data.MDO;
import com.jalmenex.life.core.LifeService;
import com.jalmenex.life.mdm.core.Contact;
import com.jalmenex.life.pharmacy.dto.Pharmacy;
import com.jalmenex.life.practice.dto.Practice;
import java.io.IOException;
import java.util.Collection;

public interface ContactService extends LifeService {
    Collection<MDO> getContacts();
    /**
     * The methods that take a contact, practice or pharmacy object can throw IOException, while
     * deletion and the cgm-id variants declare none.
     */
    String createContact(Contact contact) throws IOException;
    /**
     * Returns the created entry as an MDO instead of only its id string.
     */
    MDO createContactWithReceipt(Contact contact) throws IOException;
    void updateContact(String id, Contact contact) throws IOException;
    void deleteContact(String contactId);
    String createPracticeContact(Practice practice) throws IOException;
    String createPharmacyContact(Pharmacy pharmacy) throws IOException;
    String createPracticeContactWithCgmId(String cgmId);
    String createPharmacyContactWithId(String cgmId);
    String createContactWithCgmId(String cgmId);
}
