/*
 * Converts appointments, prescriptions, orderable drugs and messages between the client model and
 * the legacy model in both directions by copying fields one by one. The public map methods hand
 * nested patients, addresses, countries, genders, insurance data and coded entries to private
 * helpers, and each of them returns null for null input. Gender and telecom types are looked up
 * through findByCode. That method checks a per-instance HashMap cache keyed by catalog id and code
 * before asking the CatalogService. The cache and its construction timestamp are plain instance
 * state shared by every call on one converter.
 */
package com.jalmenex.life.client.util.legacy;

import com.jalmenex.life.catalogs.api.CatalogService;
import com.jalmenex.life.catalogs.dto.CatalogEntry;
import com.jalmenex.life.catalogs.dto.CommunicationType;
import com.jalmenex.life.catalogs.dto.Country;
import com.jalmenex.life.catalogs.dto.Gender;
import com.jalmenex.life.client.data.TelecomCode;
import com.jalmenex.life.client.data.appointment.Appointment;
import com.jalmenex.life.client.data.dialog.Message;
import com.jalmenex.life.client.data.prescription.OrderableDrug;
import com.jalmenex.life.client.data.prescription.PrescriptionRequest;
import com.jalmenex.life.mdm.core.CodedEntry;
import com.jalmenex.life.shared.cdm.Address;
import com.jalmenex.life.shared.cdm.InsuranceData;
import com.jalmenex.life.shared.cdm.Patient;
import com.jalmenex.life.shared.cdm.Person;
import com.jalmenex.life.shared.cdm.Telecom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converter implementation for the legacy model
 */
public class LegacyConverter {

  /**
   * Catalog id passed to CatalogService.findByCode when resolving telecom types, and also used as
   * the prefix of their cache keys.
   */
  private static final String COMMUNICATION_TYPE_ID = "CommunicationType_Id";
  /**
   * Catalog id used to resolve Gender entries from legacy gender names, and also used as the
   * prefix of their cache keys.
   */
  private static final String GENDER_ID = "Gender_Id";
  private static final Logger LOG = LoggerFactory.getLogger(LegacyConverter.class);
  private final CatalogService catalogService;

  /**
   * Keys have the form "catalogId-code", built by createKey. Entries are added only for non-null
   * service results and are never removed.
   */
  private Map<String, CatalogEntry> catalogCache = new HashMap();
  /**
   * Set once in the constructor and never reset. Once CACHE_LIFETIME_HOURS have passed, every
   * findByCode call queries the service and overwrites the cached entry.
   */
  private final long cacheTimeStamp;
  private static final int CACHE_LIFETIME_HOURS = 8;

  public LegacyConverter(@Nonnull CatalogService catalogService) {
    this.catalogService = catalogService;
    cacheTimeStamp = System.currentTimeMillis();
  }

  /**
   * Copies the legacy appointment field by field. The patient and the third person each go through
   * mapFromLegacyPatient, which may call the catalog service for gender and telecom types. Returns
   * null for null input.
   */
  public Appointment mapFromLegacyAppointment(@Nullable LegacyAppointment legacy) {
    if (legacy == null) {
      return null;
    }
    Appointment result = new Appointment();
    result.setProposalExId(legacy.getProposalExId());
    result.setInstitutionNote(legacy.getInstitutionNote());
    result.setNote(legacy.getNote());
    result.setInternalNote(legacy.getInternalNote());
    result.setPatient(mapFromLegacyPatient(legacy.getPatient()));
    result.setPatientExId(legacy.getPatientExId());
    result.setPhysician(legacy.getPhysician());
    result.setPhysicianId(legacy.getPhysicianId());
    result.setPhysicianExId(legacy.getPhysicianExId());
    result.setTypeId(legacy.getTypeId());
    result.setType(legacy.getType());
    result.setTypeExId(legacy.getTypeExId());
    result.setTime(legacy.getTime());
    result.setAdditionalInfo(legacy.getAdditionalInfo());
    // A null or empty legacy reminder list leaves the reminders of the new Appointment untouched
    // instead of setting them.
    if (legacy.getExtendedReminders() != null && !legacy.getExtendedReminders().isEmpty()) {
      result.setReminders(legacy.getExtendedReminders());
    }
    result.setThirdPerson(mapFromLegacyPatient(legacy.getThirdPerson()));
    result.setLocation(legacy.getLocation());
    result.setLocationExId(legacy.getLocationExId());
    result.setMdoIds(legacy.getMdoIds());
    result.setTypeId(legacy.getTypeId());
    result.setAdHocSecret(legacy.getAdHocSecret());
    result.setAdHocToken(legacy.getAdHocToken());
    result.setChainExId(legacy.getChainExId());
    result.setStoredChainLinkId(legacy.getStoredChainLinkId());
    result.setRecurrencyType(legacy.getRecurrencyType());
    result.setPooled(legacy.getPooled());
    result.setLocumDoctorName(legacy.getLocumDoctorName());
    result.setConfirmationNote(legacy.getConfirmationNote());

    return result;
  }

  /**
   * Reverse of mapFromLegacyAppointment. Unlike that direction, reminders are copied without a
   * check, so a null or empty list is passed through as is.
   */
  public LegacyAppointment mapToLegacyAppointment(@Nullable Appointment appointment) {
    if (appointment == null) {
      return null;
    }
    LegacyAppointment result = new LegacyAppointment();
    result.setProposalExId(appointment.getProposalExId());
    result.setInstitutionNote(appointment.getInstitutionNote());
    result.setNote(appointment.getNote());
    result.setInternalNote(appointment.getInternalNote());
    result.setPatient(mapToLegacyPatient(appointment.getPatient()));
    result.setPatientExId(appointment.getPatientExId());
    result.setPhysician(appointment.getPhysician());
    result.setPhysicianId(appointment.getPhysicianId());
    result.setPhysicianExId(appointment.getPhysicianExId());
    result.setTypeId(appointment.getTypeId());
    result.setType(appointment.getType());
    result.setTypeExId(appointment.getTypeExId());
    result.setTime(appointment.getTime());
    result.setExtendedReminders(appointment.getReminders());
    result.setThirdPerson(mapToLegacyPatient(appointment.getThirdPerson()));
    result.setLocation(appointment.getLocation());
    result.setLocationExId(appointment.getLocationExId());
    result.setMdoIds(appointment.getMdoIds());
    result.setAdditionalInfo(appointment.getAdditionalInfo());
    result.setAdHocSecret(appointment.getAdHocSecret());
    result.setAdHocToken(appointment.getAdHocToken());
    result.setTypeId(appointment.getTypeId());
    result.setChainExId(appointment.getChainExId());
    result.setStoredChainLinkId(appointment.getStoredChainLinkId());
    result.setRecurrencyType(appointment.getRecurrencyType());
    result.setPooled(appointment.getPooled());
    result.setLocumDoctorName(appointment.getLocumDoctorName());
    result.setConfirmationNote(appointment.getConfirmationNote());

    return result;
  }

  /**
   * Always creates a Person for the result, even when every personal field is null. Legacy contact
   * fields become typed Telecom entries, added in the order phone, email, mobile. Example: a phone
   * "123", a life key "k" and an email "e" with no mobile give two telecoms, "123" as
   * PHONE_PRIVATE and "k" as EMAIL. The email is dropped.
   */
  private Patient mapFromLegacyPatient(LegacyPatient legacy) {
    if (legacy == null) {
      return null;
    }
    Patient result = new Patient();
    result.setPersonalData(new Person());
    result.setCgmId(legacy.getCgUid());

    result.getPersonalData().setSalutation(legacy.getSalutation());
    result.getPersonalData().setTitle(legacy.getTitle());
    result.getPersonalData().setGivenName(legacy.getFirstname());
    result.getPersonalData().setFamilyName(legacy.getSurname());
    result.getPersonalData().setDateOfBirth(legacy.getBirthday());
    result.getPersonalData().setGender(mapFromLegacyGender(legacy.getGender()));
    result.getPersonalData().setAddress(mapFromLegacyAddress(legacy.getAddress()));
    // Insurance data exists only when a legacy insurant status is present. The private flag comes
    // from the patient itself, not from the status.
    result.setInsuranceData(legacy.getInsurantStatus() != null
        ? mapFromLegacyInsuranceData(legacy.getInsurantStatus(), legacy.isPrivateInsured()) : null);

    // The telecom collection is set on the person even when it stays empty, so callers get an
    // empty list rather than null.
    Collection<Telecom> telecoms = new ArrayList();

    if (legacy.getPhone() != null) {
      Telecom telecom = new Telecom();
      telecom.setTelecomData(legacy.getPhone());
      // The type is resolved through the cached catalog lookup. If the service has no entry for
      // the code, the telecom keeps a null type.
      CommunicationType type = (CommunicationType)findByCode(COMMUNICATION_TYPE_ID, TelecomCode.PHONE_PRIVATE.name());
      telecom.setType(type);
      telecoms.add(telecom);
    }
    // The life key takes precedence over the email. Both are typed EMAIL, so at most one EMAIL
    // telecom is produced.
    if (legacy.getCgmLifeKey() != null) {
      Telecom telecom = new Telecom();
      telecom.setTelecomData(legacy.getCgmLifeKey());
      CommunicationType type = (CommunicationType)findByCode(COMMUNICATION_TYPE_ID, TelecomCode.EMAIL.name());
      telecom.setType(type);
      telecoms.add(telecom);
    } else if (legacy.getEmail() != null) {
      Telecom telecom = new Telecom();
      telecom.setTelecomData(legacy.getEmail());
      CommunicationType type = (CommunicationType)findByCode(COMMUNICATION_TYPE_ID, TelecomCode.EMAIL.name());
      telecom.setType(type);
      telecoms.add(telecom);
    }
    if (legacy.getMobilePhone() != null) {
      Telecom telecom = new Telecom();
      telecom.setTelecomData(legacy.getMobilePhone());
      CommunicationType type = (CommunicationType)findByCode(COMMUNICATION_TYPE_ID, TelecomCode.PHONE_MOBILE.name());
      telecom.setType(type);
      telecoms.add(telecom);
    }
    result.getPersonalData().setTelecoms(telecoms);

    return result;
  }

  /**
   * Carries only the insurance name and the private flag that the caller passes in. All other
   * status fields are not mapped.
   */
  private InsuranceData mapFromLegacyInsuranceData(LegacyInsuranceStatus insurantStatus, boolean privateInsurance) {
    if (insurantStatus == null) {
      return null;
    }
    InsuranceData result = new InsuranceData();
    result.setInsuranceName(insurantStatus.getName());
    result.setPrivateInsurance(privateInsurance);
    return result;
  }

  /**
   * Only the name is carried back. The caller sets the private flag and the health insurance name
   * on the legacy patient separately.
   */
  private LegacyInsuranceStatus mapToLegacyInsuranceData(InsuranceData insuranceData) {
    if (insuranceData == null) {
      return null;
    }
    LegacyInsuranceStatus result = new LegacyInsuranceStatus();
    result.setName(insuranceData.getInsuranceName());
    return result;
  }

  /**
   * Flattens the patient's telecom list into the single phone, email and mobile fields of the
   * legacy patient. Every telecom must carry a type, because getType() is dereferenced without a
   * null check.
   */
  private LegacyPatient mapToLegacyPatient(Patient patient) {
    if (patient == null) {
      return null;
    }
    LegacyPatient result = new LegacyPatient();
    result.setCgUid(patient.getCgmId());//NOSONAR
    result.setInsurantStatus(mapToLegacyInsuranceData(patient.getInsuranceData()));
    // The insurance name is written twice, into the insurant status and into the health insurance
    // name.
    if (patient.getInsuranceData() != null) {
      result.setPrivateInsured(patient.getInsuranceData().isPrivateInsurance());
      result.setHealthInsuranceName(patient.getInsuranceData().getInsuranceName());
    }
    if (patient.getPersonalData() != null) {
      result.setSalutation(patient.getPersonalData().getSalutation());
      result.setTitle(patient.getPersonalData().getTitle());
      result.setFirstname(patient.getPersonalData().getGivenName());
      result.setSurname(patient.getPersonalData().getFamilyName());
      result.setBirthday(patient.getPersonalData().getDateOfBirth());
      result.setGender(mapToLegacyGender(patient.getPersonalData().getGender()));
      result.setAddress(mapToLegacyAddress(patient.getPersonalData().getAddress()));

      if (patient.getPersonalData().getTelecoms() != null) {
        for (Telecom telecom : patient.getPersonalData().getTelecoms()) {
          // Codes are compared with TelecomCode names ignoring case, so a catalog code such as
          // "email" still matches EMAIL.
          String code = telecom.getType().getCode();

          // A private phone always overwrites the phone field, whatever its position in the list.
          if (TelecomCode.PHONE_PRIVATE.name().equalsIgnoreCase(code)) {
            result.setPhone(telecom.getTelecomData());
          } else {
            // An office phone is only a fallback. With the order [PHONE_OFFICE "1", PHONE_PRIVATE
            // "2"] the result is "2". With [PHONE_PRIVATE "2", PHONE_OFFICE "1"] the office entry
            // is skipped and the result is also "2".
            if ((result.getPhone() == null || result.getPhone().isEmpty()) && TelecomCode.PHONE_OFFICE.name().equalsIgnoreCase(code)) {
              result.setPhone(telecom.getTelecomData());
            } else if (TelecomCode.EMAIL.name().equalsIgnoreCase(code)) {
              // With several EMAIL telecoms the last one wins, and each earlier life key that is
              // replaced is logged.
              if (result.getCgmLifeKey() != null) {
                LOG.warn("Replacing LIFE Key {} by {}", result.getCgmLifeKey(), telecom.getTelecomData());
              }
              // An EMAIL telecom fills both the life key and the email, which mirrors the
              // precedence used in mapFromLegacyPatient.
              result.setCgmLifeKey(telecom.getTelecomData());
              result.setEmail(telecom.getTelecomData());
            } else if (TelecomCode.PHONE_MOBILE.name().equalsIgnoreCase(code)) {
              result.setMobilePhone(telecom.getTelecomData());
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * State maps to municipality and street name maps to street. The legacy street string is not
   * split, so no house number is set here.
   */
  private Address mapFromLegacyAddress(final LegacyAddress legacy) {
    if (legacy == null) {
      return null;
    }
    final Address result = new Address();
    result.setCity(legacy.getCity());
    result.setCountry(mapFromLegacyCountry(legacy.getCountry()));
    result.setMunicipality(legacy.getState());
    result.setPostalCode(legacy.getZip());
    result.setStreet(legacy.getStreetName());
    result.setAddendum(legacy.getAddressLine2());
    return result;
  }

  /**
   * The house number is merged into the single legacy street name field, so a round trip moves it
   * into the street.
   */
  private LegacyAddress mapToLegacyAddress(final Address address) {
    if (address == null) {
      return null;
    }
    final LegacyAddress result = new LegacyAddress();
    result.setCity(address.getCity());
    result.setCountry(mapToLegacyCountry(address.getCountry()));
    result.setState(address.getMunicipality());
    result.setZip(address.getPostalCode());
    result.setStreetName(mapToLegacyStreet(address.getStreet(), address.getHouseNumber()));
    result.setAddressLine2(address.getAddendum());
    return result;
  }

  /**
   * Joins street and house number. Examples: ("Main St", "5") gives "Main St 5", (null, "5") gives
   * "5", ("Main St", "") gives "Main St", and ("", null) gives "".
   */
  private String mapToLegacyStreet(final String street, final String houseNumber) {
    if (street == null || street.isEmpty() || houseNumber == null || houseNumber.isEmpty()) {
      // This branch runs when either part is missing. It returns the house number when one exists,
      // and otherwise the street, which may itself be null or empty.
      return (houseNumber == null || houseNumber.isEmpty()) ? street : houseNumber;
    }
    // trim removes outer whitespace only from the joined result. Single values returned above are
    // not trimmed.
    return (street + ' ' + houseNumber).trim();
  }

  /**
   * Only the country name is mapped.
   */
  private Country mapFromLegacyCountry(final LegacyCountry legacy) {
    if (legacy == null) {
      return null;
    }
    final Country result = new Country();
    result.setName(legacy.getName());
    return result;
  }

  private LegacyCountry mapToLegacyCountry(final Country country) {
    if (country == null) {
      return null;
    }
    final LegacyCountry result = new LegacyCountry();
    result.setName(country.getName());
    return result;
  }

  /**
   * The name of the legacy enum constant is used as the catalog code. Returns null when the Gender
   * catalog has no entry for that code.
   */
  private Gender mapFromLegacyGender(final LegacyGender legacy) {
    if (legacy == null) {
      return null;
    }
    return (Gender)findByCode(GENDER_ID, legacy.name());
  }

  /**
   * Returns the cached entry for catalogId and code when one exists and the lifetime has not
   * expired. Otherwise it asks CatalogService and caches the answer only if it is not null.
   */
  private CatalogEntry findByCode(final String catalogId, final String code) {
    CatalogEntry entry = catalogCache.get(createKey(catalogId, code));
    // Codes that are not in the cache are fetched again on every call. After the lifetime expires,
    // even cached codes are fetched again.
    if (entry == null || timeIsUp()) {
      entry = catalogService.findByCode(catalogId, code);
      // Null results are not cached, so a code unknown to the service causes a service call each
      // time it is requested.
      if (entry != null) {
        catalogCache.put(createKey(catalogId, code), entry);
      }
    }
    return entry;
  }

  /**
   * Measures from the construction time. For example, 8 hours are 28,800,000 ms, so any call more
   * than that after construction returns true.
   */
  private boolean timeIsUp() {
    return System.currentTimeMillis() - cacheTimeStamp > TimeUnit.HOURS.toMillis(CACHE_LIFETIME_HOURS);
  }

  /**
   * For example, catalog "CommunicationType_Id" and code "EMAIL" give
   * "CommunicationType_Id-EMAIL". String.concat throws NullPointerException on a null argument.
   */
  private String createKey(final String catalogId, final String code) {
    return catalogId.concat("-").concat(code);
  }

  /**
   * valueOf needs the catalog code to match a LegacyGender constant name exactly, including case.
   * Otherwise it throws IllegalArgumentException, and it throws NullPointerException for a null
   * code.
   */
  private LegacyGender mapToLegacyGender(final Gender gender) {
    if (gender == null) {
      return null;
    }
    return LegacyGender.valueOf(gender.getCode());
  }

  /**
   * Copies the prescription request fields and maps the coded entry and the patient through the
   * helpers. The patient conversion may call the catalog service.
   */
  public PrescriptionRequest mapFromLegacyPrescription(final LegacyPrescription legacy) {
    if (legacy == null) {
      return null;
    }
    final PrescriptionRequest result = new PrescriptionRequest();
    result.setCode(mapFromLegacyCode(legacy.getCode()));
    result.setDeliveryAddress(legacy.getDeliveryAddress());
    result.setNotePatient(legacy.getNotePatient());
    result.setNotePhysician(legacy.getNotePhysician());
    result.setDeliveryType(legacy.getDeliveryType());
    result.setDeliveryTypeValue(legacy.getDeliveryTypeValue());
    result.setNotifyByEmail(legacy.isNotifyByEmail());
    result.setNotifyBySms(legacy.isNotifyBySms());
    result.setPermanent(legacy.isPermanent());
    result.setLastPrescriptionDate(legacy.getLastPrescriptionDate());
    result.setProducer(legacy.getProducer());
    result.setDosageForm(legacy.getDosageForm());
    result.setQuantity(legacy.getQuantity());
    result.setPatient(mapFromLegacyPatient(legacy.getPatient()));
    return result;
  }

  /**
   * Reverse of mapFromLegacyPrescription. Here the boolean flags are read through get accessors,
   * while the legacy side is read through is accessors.
   */
  public LegacyPrescription mapToLegacyPrescription(final PrescriptionRequest prescriptionRequest) {
    if (prescriptionRequest == null) {
      return null;
    }
    final LegacyPrescription result = new LegacyPrescription();
    result.setCode(mapToLegacyCode(prescriptionRequest.getCode()));
    result.setDeliveryAddress(prescriptionRequest.getDeliveryAddress());
    result.setNotePatient(prescriptionRequest.getNotePatient());
    result.setNotePhysician(prescriptionRequest.getNotePhysician());
    result.setDeliveryType(prescriptionRequest.getDeliveryType());
    result.setDeliveryTypeValue(prescriptionRequest.getDeliveryTypeValue());
    result.setNotifyByEmail(prescriptionRequest.getNotifyByEmail());
    result.setNotifyBySms(prescriptionRequest.getNotifyBySms());
    result.setPermanent(prescriptionRequest.getPermanent());
    result.setLastPrescriptionDate(prescriptionRequest.getLastPrescriptionDate());
    result.setProducer(prescriptionRequest.getProducer());
    result.setDosageForm(prescriptionRequest.getDosageForm());
    result.setQuantity(prescriptionRequest.getQuantity());
    result.setPatient(mapToLegacyPatient(prescriptionRequest.getPatient()));
    return result;
  }

  /**
   * The legacy identifier becomes the code of the CodedEntry. Catalog name and description are
   * copied unchanged.
   */
  private CodedEntry mapFromLegacyCode(final LegacyCode legacy) {
    if (legacy == null) {
      return null;
    }
    final CodedEntry result = new CodedEntry();
    result.setCatalogName(legacy.getCatalogName());
    result.setCode(legacy.getIdentifier());
    result.setDescription(legacy.getDescription());
    return result;
  }

  /**
   * Inverse of mapFromLegacyCode: the code becomes the legacy identifier.
   */
  private LegacyCode mapToLegacyCode(final CodedEntry codedEntry) {
    if (codedEntry == null) {
      return null;
    }
    final LegacyCode result = new LegacyCode();
    result.setCatalogName(codedEntry.getCatalogName());
    result.setIdentifier(codedEntry.getCode());
    result.setDescription(codedEntry.getDescription());
    return result;
  }

  /**
   * Maps only the code, producer and dosage form.
   */
  public OrderableDrug mapFromLegacyOrderableDrug(final LegacyOrderableDrug legacy) {
    if (legacy == null) {
      return null;
    }
    final OrderableDrug result = new OrderableDrug();
    result.setCode(mapFromLegacyCode(legacy.getCode()));
    result.setProducer(legacy.getProducer());
    result.setDosageForm(legacy.getDosageForm());
    return result;
  }

  /**
   * Inverse of mapFromLegacyOrderableDrug, with the same three fields.
   */
  public LegacyOrderableDrug mapToLegacyOrderableDrug(final OrderableDrug orderableDrug) {
    if (orderableDrug == null) {
      return null;
    }
    final LegacyOrderableDrug result = new LegacyOrderableDrug();
    result.setCode(mapToLegacyCode(orderableDrug.getCode()));
    result.setProducer(orderableDrug.getProducer());
    result.setDosageForm(orderableDrug.getDosageForm());
    return result;
  }

  /**
   * The legacy message text becomes the body. The legacy sender is rendered as a string via
   * toString, and a null sender stays null.
   */
  public Message mapFromLegacyMessage(final LegacyMessage legacy) {
    if (legacy == null) {
      return null;
    }
    final Message result = new Message();
    result.setSubject(legacy.getSubject());
    result.setBody(legacy.getMessage());
    result.setThreadId(legacy.getThreadId());
    result.setSender(legacy.getSender() != null ? legacy.getSender().toString() : null);
    result.setAttachments(legacy.getAttachments());
    return result;
  }

  /**
   * Inverse of mapFromLegacyMessage, so the body becomes the legacy message text.
   */
  public LegacyMessage mapToLegacyMessage(final Message message) {
    if (message == null) {
      return null;
    }
    final LegacyMessage result = new LegacyMessage();
    result.setSubject(message.getSubject());
    result.setMessage(message.getBody());
    result.setThreadId(message.getThreadId());
    // The sender string must be in UUID form, because UUID.fromString throws
    // IllegalArgumentException for malformed input.
    result.setSender(message.getSender() != null ? UUID.fromString(message.getSender()) : null);
    result.setAttachments(message.getAttachments());
    return result;
  }

}//class LegacyConverter
