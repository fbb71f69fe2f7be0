/*
 * Converts data between two model families in both directions: shared Person, Address and Telecom
 * on one side, and core Profile, Address and Telecom on the other. Enumerated values such as
 * gender and communication type become CodedEntry objects tagged with a catalog name, and they are
 * turned back into typed objects by checking that name. Catalog entries are resolved through a
 * static cache of catalogs that all callers share. Call-center appointment wishes are also
 * converted into AppointmentWish objects, and those into Appointments. Most mappers return null
 * when given null.
 */
package com.jalmenex.life.client.util;

import com.jalmenex.life.appointment.dto.AppointmentWishCallcenter;
import com.jalmenex.life.appointment.dto.TargetType;
import com.jalmenex.life.catalogs.api.CatalogService;
import com.jalmenex.life.catalogs.dto.Catalog;
import com.jalmenex.life.catalogs.dto.CatalogEntry;
import com.jalmenex.life.catalogs.dto.CommunicationType;
import com.jalmenex.life.catalogs.dto.Country;
import com.jalmenex.life.catalogs.dto.Gender;
import com.jalmenex.life.client.data.appointment.Appointment;
import com.jalmenex.life.client.data.appointment.AppointmentWish;
import com.jalmenex.life.mdm.core.Address;
import com.jalmenex.life.mdm.core.CodedEntry;
import com.jalmenex.life.mdm.core.Daytime;
import com.jalmenex.life.mdm.core.Weekday;
import com.jalmenex.life.mdm.core.personal.Profile;
import com.jalmenex.life.practice.dto.Practice;
import com.jalmenex.life.shared.cdm.Person;
import com.jalmenex.life.shared.cdm.Telecom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class MappingHelper {
	
	/**
	 * Keyed by catalog id and never cleared. If the service returns a null catalog, that null is
	 * stored, but it still reads as a miss, so the next call fetches it again.
	 */
	private static Map<String, Catalog> catalogCache = new HashMap<String, Catalog>();
	
	@Nullable
	public static Profile map(@Nullable Person person) {
		if (person == null) {
			return null;
		}
		final Profile profile = new Profile();

		profile.setSalutation(person.getSalutation());
		profile.setTitle(person.getTitle());
		profile.setGivenName(person.getGivenName());
		profile.setMiddleName(person.getMiddleName());
		profile.setFamilyName(person.getFamilyName());
		profile.setDateOfBirth(person.getDateOfBirth());
		profile.setGender(map(person.getGender()));
		
		profile.setAddress(map(person.getAddress()));
		profile.setTelecoms(mapTelecom(person.getTelecoms()));

		return profile;
	}
	
	@Nullable
	public static Person map(@Nullable Profile profile) {
		if (profile == null) {
			return null;
		}
		final Person person = new Person();

		person.setSalutation(profile.getSalutation());
		person.setTitle(profile.getTitle());
		person.setGivenName(profile.getGivenName());
		person.setMiddleName(profile.getMiddleName());
		person.setFamilyName(profile.getFamilyName());
		person.setDateOfBirth(profile.getDateOfBirth());
		person.setGender((Gender)map(profile.getGender()));

		person.setAddress(map(profile.getAddress()));
		person.setTelecoms(map(profile.getTelecoms()));

		return person;
	}
	
	/**
	 * This has a distinct name because the reverse collection mapper takes a Collection with the
	 * same erasure, so the two could not be overloads.
	 */
	private static Collection<com.jalmenex.life.mdm.core.Telecom> mapTelecom(Collection<Telecom> telecoms) {
		if (telecoms == null) {
			return null;
		}
		// The output keeps the input's size and iteration order. Null elements become null
		// elements.
		final Collection<com.jalmenex.life.mdm.core.Telecom> result = new ArrayList<>(telecoms.size());

		for (Telecom telecom : telecoms) {
			result.add(map(telecom));
		}

		return result;
	}
	
	@Nullable
	private static com.jalmenex.life.mdm.core.Telecom map(@Nullable Telecom telecom) {
		if (telecom == null) {
			return null;
		}
		final com.jalmenex.life.mdm.core.Telecom result = new com.jalmenex.life.mdm.core.Telecom();

		result.setTelecomData(telecom.getTelecomData());
		result.setType(map(telecom.getType()));

		return result;
	}

	@Nullable
	public static CodedEntry map(@Nullable CommunicationType type) {
		if (type == null) {
			return null;
		}
		final CodedEntry entry = new CodedEntry();

		entry.setCatalogName("communicationtype");
		entry.setCode(type.getCode());
		entry.setDescription(type.getName());
		entry.setCatalogVersion(type.getCatalogVersion());

		return entry;
	}
	
	@Nullable
	private static Address map(@Nullable com.jalmenex.life.shared.cdm.Address address) {
		if (address == null) {
			return null;
		}
		final Address result = new Address();

		result.setStreet(address.getStreet());
		result.setHouseNumber(address.getHouseNumber());
		result.setZip(address.getPostalCode());
		result.setCity(address.getCity());
		result.setState(address.getMunicipality());
		result.setCountry(map(address.getCountry()));

		return result;
	}

	@Nullable
	private static String map(@Nullable Country country) {
		if (country == null) {
			return null;
		}
		return country.getCode();
	}
	
	@Nullable
	private static String concat(@Nonnull String... args) {
		final StringBuilder result = new StringBuilder();

		for (String arg : args) {

			if (arg != null) {

				if (result.length() > 0) {
					result.append(' ');
				}

				result.append(arg);
			}
		}

		// Returns null instead of an empty string when no argument was non-null, or when nothing
		// was appended.
		return (result.length() > 0) ? result.toString() : null;
	}
	
	@Nullable
	public static CodedEntry map(@Nullable Gender gender) {
		if (gender == null) {
			return null;
		}
		final CodedEntry entry = new CodedEntry();

		entry.setCatalogName("gender");
		entry.setCode(gender.getCode());
		entry.setDescription(gender.getName());
		entry.setCatalogVersion(gender.getCatalogVersion());

		return entry;
	}
	
	@Nullable
	public static CodedEntry map(@Nullable CatalogService catalogService, @Nullable CatalogEntry catalogEntry) {
		
		if (catalogEntry == null) {
			return null;
		}
		final CodedEntry codedEntry = new CodedEntry();
		
		if (catalogEntry.getCatalogId() != null && !catalogEntry.getCatalogId().isEmpty()) {
			
			Catalog catalog = catalogCache.get(catalogEntry.getCatalogId());
			// The service is asked only on a cache miss, and whatever it returns is cached.
			if (catalog == null && catalogService != null) {
				catalog = catalogService.getCatalog(catalogEntry.getCatalogId());
				catalogCache.put(catalogEntry.getCatalogId(), catalog);
			}
			if (catalog != null) {
				codedEntry.setCatalogName(catalog.getCodesystem());
			}
		}
		codedEntry.setCatalogVersion(catalogEntry.getCatalogVersion());
		codedEntry.setCode(catalogEntry.getCode());
		codedEntry.setCodeText(catalogEntry.getName());
		
		return codedEntry;
	}
	
	@Nullable
	private static Object map(@Nullable CodedEntry entry) {
		if (entry == null) {
			return null;
		}
		if ("gender".equalsIgnoreCase(entry.getCatalogName())) {
			final Gender gender = new Gender();
			gender.setCode(entry.getCode());
			gender.setName(entry.getDescription());
			gender.setCatalogId("Gender_id");
			gender.setCatalogVersion(entry.getCatalogVersion());
			return gender;
		} else if ("communicationtype".equalsIgnoreCase(entry.getCatalogName())) {
			final CommunicationType type = new CommunicationType();
			type.setCode(entry.getCode());
			type.setName(entry.getDescription());
			type.setCatalogId("CommunicationType_Id");
			type.setCatalogVersion(entry.getCatalogVersion());
			return type;
		}
		
		return null;
	}
	
	@Nullable
	private static com.jalmenex.life.shared.cdm.Address map(@Nullable Address address) {
		if (address == null) {
			return null;
		}
		final com.jalmenex.life.shared.cdm.Address result = new com.jalmenex.life.shared.cdm.Address();

		result.setStreet(address.getStreet());
		result.setPostalCode(address.getZip());
		result.setCity(address.getCity());
		result.setMunicipality(address.getState());
		result.setCountry(map(address.getCountry()));
		result.setHouseNumber(address.getHouseNumber());

		return result;
	}

	@Nullable
	private static Country map(@Nullable String countryCode) {
		if (countryCode == null) {
			return null;
		}
		final Country country = new Country();
		country.setCode(countryCode);
		return country;
	}
	
	private static Collection<Telecom> map(Collection<com.jalmenex.life.mdm.core.Telecom> telecoms) {
		if (telecoms == null) {
			return null;
		}
		final Collection<Telecom> result = new ArrayList<>(telecoms.size());

		for (com.jalmenex.life.mdm.core.Telecom telecom : telecoms) {
			result.add(map(telecom));
		}

		return result;
	}

	@Nullable
	private static Telecom map(@Nullable com.jalmenex.life.mdm.core.Telecom telecom) {
		if (telecom == null) {
			return null;
		}
		final Telecom result = new Telecom();

		result.setTelecomData(telecom.getTelecomData());
		// The type becomes a CommunicationType when its catalog name is "communicationtype"; for
		// an unknown catalog name it is null.
		result.setType((CommunicationType)map(telecom.getType()));

		return result;
	}
	
	/**
	 * Maps an AppointmentWishCallcenter to an AppointmentWish targeted at the call center.
	 * @param appointmentWishCallcenter
	 * @param callCenterPractice 
	 * @return
	 */
	public static AppointmentWish mapAppointmentWish(@Nonnull AppointmentWishCallcenter appointmentWishCallcenter, Practice callCenterPractice) {
		// The source wish must have a non-null preferred-timeslot map, and callCenterPractice must
		// be non-null, or the calls below throw NullPointerException.
		AppointmentWish appointmentWish = new AppointmentWish();
		
		//basic fields
		appointmentWish.setState(appointmentWishCallcenter.getState());
		appointmentWish.setCreatedOn(appointmentWishCallcenter.getCreatedOn());
		appointmentWish.setModifiedOn(appointmentWishCallcenter.getModifiedOn());
		appointmentWish.setPatient(appointmentWishCallcenter.getPatient());
		appointmentWish.setPhoneNumber(appointmentWishCallcenter.getPhoneNumber());
		appointmentWish.setNewPatient(appointmentWishCallcenter.getNewPatient());
		appointmentWish.setThirdPerson(appointmentWishCallcenter.getThirdPerson());
		appointmentWish.setAppointmentWishReason(appointmentWishCallcenter.getAppointmentWishReason());
		//Note: array fields such as attachments are not transferred.
		
		//calculated fields
		
		Map<Weekday, Map<Daytime, Boolean>> preferredTimeslots = new HashMap<>();
		// Each weekday's set of daytimes becomes a map from daytime to true. For example, a
		// weekday with two daytimes yields a two-entry map, and daytimes not in the set are absent
		// rather than false.
		for (Map.Entry<com.jalmenex.life.common.dto.Weekday, Set<com.jalmenex.life.appointment.dto.Daytime>> entry : appointmentWishCallcenter.getPreferredTimeslots().entrySet()) {
			//for each weekday
			Map<Daytime, Boolean> daytimeBooleanMap = new HashMap<>();
			for (com.jalmenex.life.appointment.dto.Daytime enumEntry : entry.getValue()) {
				//for each daytime
				//transfer entry from this weekday
				daytimeBooleanMap.put(Daytime.valueOf(enumEntry.name()), true);
			}			
			//put into preferredTimeslots map
			preferredTimeslots.put(Weekday.valueOf(entry.getKey().name()), daytimeBooleanMap);
		}
		// The wish is addressed to the call center's institution. The institution the patient
		// asked for is kept separately in requestedInstitutionId.
		appointmentWish.setInstitutionId(callCenterPractice.getCgmUid());
		appointmentWish.setRequestedInstitutionId(appointmentWishCallcenter.getInstitutionId());
		appointmentWish.setPreferredTimeslots(preferredTimeslots);
		// The source practice id is stored as the physician id.
		appointmentWish.setPhysicianId(appointmentWishCallcenter.getPracticeId());
		appointmentWish.setTargetType(TargetType.CALLCENTER);
		
		return appointmentWish;
	}
	
	public static Appointment mapAppointmentWishToAppointment(AppointmentWish appointmentWish) {
		Appointment appointment = new Appointment();
		// Prefers the requested institution, so an appointment made from a call-center wish goes
		// to the institution the patient asked for. The call center is used only when no requested
		// institution is set.
		appointment.setInstitutionId(appointmentWish.getRequestedInstitutionId() != null ? appointmentWish.getRequestedInstitutionId() : appointmentWish.getInstitutionId());
		appointment.setOriginLanguage(appointmentWish.getOriginLanguage());
		appointment.setAppId(appointmentWish.getAppId());
		appointment.setPatient(appointmentWish.getPatient());
		appointment.setThirdPerson(appointmentWish.getThirdPerson());
		
		return appointment;
	}

}
