/*
 * Builds mdm Contact records from organization DTOs. Each public method picks a ReferenceType,
 * either parsed from a generic organization's type string or fixed to PRACTICE or PHARMACY, and
 * hands off to createContactForType. That method copies the ids and a name, then maps the address
 * and the telecom entries only when they are present. Contact fields without a source are not set.
 */
package com.jalmenex.life.client.util;

import static com.jalmenex.life.core.validation.LifePreconditions.checkNotNull;

import com.jalmenex.life.catalogs.dto.CommunicationType;
import com.jalmenex.life.mdm.core.Address;
import com.jalmenex.life.mdm.core.Contact;
import com.jalmenex.life.mdm.core.Contact.ReferenceType;
import com.jalmenex.life.pharmacy.dto.Pharmacy;
import com.jalmenex.life.practice.dto.Practice;
import com.jalmenex.life.shared.cdm.GenericOrganization;
import com.jalmenex.life.shared.cdm.Organization;
import com.jalmenex.life.shared.cdm.Telecom;

import java.util.Collection;

import javax.annotation.Nonnull;

public class ContactUtils {

    @Nonnull
    public static Contact createContact(GenericOrganization genericOrganization) {
        checkNotNull(genericOrganization, "organization may not be null.");

        ReferenceType type = getType(genericOrganization);

        return createContactForType(genericOrganization, type);
    }

    @Nonnull
    public static Contact createPracticeContact(@Nonnull Practice practice) {
        checkNotNull(practice, "practice may not be null.");
        return createContactForType(practice, ReferenceType.PRACTICE);
    }

    @Nonnull
    public static Contact createPharmacyContact(@Nonnull Pharmacy pharmacy) {
        checkNotNull(pharmacy, "pharmacy may not be null.");
        return createContactForType(pharmacy, ReferenceType.PHARMACY);
    }

    @Nonnull
    private static Address mapAddress(@Nonnull com.jalmenex.life.shared.cdm.Address objectAddress) {
        checkNotNull(objectAddress, "address may not be null.");

        Address address = new Address();
        address.setStreet(objectAddress.getStreet());
        address.setZip(objectAddress.getPostalCode());
        address.setCity(objectAddress.getCity());
        address.setState(objectAddress.getMunicipality());
        // A missing country becomes an empty string rather than null; otherwise only the country
        // code is kept.
        address.setCountry(objectAddress.getCountry() == null ? "" : objectAddress.getCountry().getCode());
        return address;
    }

    private static Contact createContactForType(Organization org, ReferenceType type) {
        checkNotNull(org, "organization may not be null.");
        Contact contact = new Contact();
        // The organization's CGM uid and id become the contact's reference pair, read back
        // together with the reference type.
        contact.setRefParticipant(org.getCgmUid());
        contact.setReferenceId(org.getId());
        contact.setReferenceType(type);
        // Falls back to the extended name when name is null or empty; the extended name itself is
        // not checked and may also be empty.
        if (org.getName() != null && !org.getName().isEmpty()) {
            contact.setName(org.getName());
        }
        else {
            contact.setName(org.getExtendedName());
        }
        // Without an address, or without telecoms below, the matching contact fields are left as
        // the new Contact has them.
        if (org.getAddress() != null) {
            contact.setAddress(mapAddress(org.getAddress()));
        }
        if (org.getTelecoms() != null) {
            mapTelecomsToContact(org.getTelecoms(), contact);
        }
        return contact;
    }

    private static ReferenceType getType(GenericOrganization genericOrganization) {
        ReferenceType type = null;
        try {
            // valueOf throws on a null string and on any name matching no constant, and both are
            // caught, so "PHARMACY" maps exactly while "pharmacy" or null becomes PRACTICE.
            type = ReferenceType.valueOf(genericOrganization.getType());
        }
        catch (Exception e) {
            type = ReferenceType.PRACTICE;
        }
        return type;
    }

    private static void mapTelecomsToContact(@Nonnull Collection<Telecom> telecoms, @Nonnull Contact contact) {
        checkNotNull(telecoms, "telecoms may not be null.");
        checkNotNull(contact, "contact may not be null.");

        for (Telecom telecom : telecoms) {
            CommunicationType contactType = telecom.getType();
            // Each telecom must have a non-null type, since getCode is called on it; codes other
            // than these five are skipped, and a later entry with the same code overwrites an
            // earlier one.
            if ("PHONEOFFICE".equals(contactType.getCode())) {
                contact.setPhoneBusiness(telecom.getTelecomData());
            }
            else if ("PHONEMOBILE".equals(contactType.getCode())) {
                contact.setPhoneMobile(telecom.getTelecomData());
            }
            else if ("PHONEPRIVATE".equals(contactType.getCode())) {
                contact.setPhonePrivate(telecom.getTelecomData());
            }
            else if ("FAX".equals(contactType.getCode())) {
                contact.setFax(telecom.getTelecomData());
            }
            else if ("EMAIL".equals(contactType.getCode())) {
                contact.setEmail(telecom.getTelecomData());
            }
        }
    }
}
