/*
 * Reads and writes the participant's profile and personal photo as medical-data entries, mirrors
 * selected profile fields to an analysis backend, and forwards participant queries to a remote
 * service. Profile lookups go through getProfiles, which queries the medical store for the default
 * type or filters the emergency store's entries. createOrUpdate then either creates a new entry or
 * overwrites the first one found with the profile serialized as JSON. After a default-type write,
 * when analysis is enabled, saveToAnalysisServer builds pseudonymous records with the add*MDO
 * helpers and createMDO. All remote access and the cached login state come from the injected
 * shell.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.analysis.api.DataAnalysisService;
import com.jalmenex.life.analysis.dto.CampaignRuleFields;
import com.jalmenex.life.analysis.dto.MedicalData;
import com.jalmenex.life.client.data.MDO;
import com.jalmenex.life.client.util.AgeUtils;
import com.jalmenex.life.client.util.EncodingTools;
import com.jalmenex.life.client.util.MappingHelper;
import com.jalmenex.life.client.util.analyzable.Age;
import com.jalmenex.life.client.util.analyzable.CountryIsoCode;
import com.jalmenex.life.client.util.analyzable.Gender;
import com.jalmenex.life.client.util.analyzable.GenderCode;
import com.jalmenex.life.client.util.analyzable.Tenant;
import com.jalmenex.life.client.util.analyzable.Zip;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.core.validation.PersonalPhotoValidator;
import com.jalmenex.life.jsonmapping.JsonMapper;
import com.jalmenex.life.jsonmapping.JsonMappingFactory;
import com.jalmenex.life.mdm.core.Address;
import com.jalmenex.life.mdm.core.CodedEntry;
import com.jalmenex.life.mdm.core.Telecom;
import com.jalmenex.life.mdm.core.personal.PersonalPhoto;
import com.jalmenex.life.mdm.core.personal.Profile;
import com.jalmenex.life.medicaldata.dto.MdoReceipt;
import com.jalmenex.life.messaging.dto.NotificationChannel;
import com.jalmenex.life.participant.dto.NotificationContactInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileServiceImpl implements ProfileService {

	private static final Logger LOG = LoggerFactory.getLogger(ProfileServiceImpl.class);

	/**
	 * Message for the BadArgumentException thrown when PersonalPhotoValidator rejects a photo.
	 */
	private static final String PERSONAL_PHOTO_INVALID = "Personal photo is not valid. It should be of mime type png, jpeg or tiff and not exceed 20 MB.";

	private final Shell shell;

	/**
	 * The shell supplies the proxy factory, storage services, login state and pseudonyms that the
	 * other methods use.
	 */
	ProfileServiceImpl(final Shell shell) {
		this.shell = shell;
	}

	/**
	 * Pass-through to the remote participant profile service; a proxy is requested from the
	 * factory on every call, as in the other pass-through methods here.
	 */
	public boolean hasContract(final String identifierOfService) {
		return this.shell.getBackendProxyFactory().createProxy("Participant", com.jalmenex.life.participant.api.ProfileService.class).hasContract(identifierOfService);
	}

	@Override
	@Nullable
	public Profile getMyData() {
		return getProfile(null, ProfileType.DEFAULT);
	}

	@Nullable
	public Profile getProfile(@Nullable final String patientUid, @Nonnull final ProfileType profileType) {
		final Collection<MDO> entries = getProfiles(patientUid, profileType);
		Profile result;
		if (entries.isEmpty()) {
			result = null;
		} else {
			if (entries.size() > 1) {
				LOG.error("More than one profile found, returning first");
			}
			final MDO profile = entries.iterator().next();
			result = (Profile) profile.getValue();
			assert (result != null);
		}
		return result;
	}

	@Override
	public void updateMyData(@Nonnull final Profile profile) {
		updateProfile(ProfileType.DEFAULT, profile, null);
	}

	@Override
	public void updateProfile(@Nonnull final ProfileType profileType, @Nonnull final Profile profile, @Nullable final String patientUid) {
		final Collection<MDO> entries = getProfiles(patientUid, profileType);

		if (profileType == ProfileType.DEFAULT) {
			updateNotificationMobilePhoneNumber(profile);
		}

		try {
			createOrUpdate(entries, profile, profileType, patientUid);
			// The cached login-state profile is replaced only when the caller's own profile is
			// edited, meaning patientUid is null, empty or equals the participant id. Editing another
			// patient's profile leaves the in-memory copy untouched.
			if ((patientUid == null) || patientUid.isEmpty() || this.shell.getLoginState().getParticipantId().equals(patientUid)) {
				// Keep in memory copy up to date too
				this.shell.getLoginState().setProfile(profile);
				this.shell.getLoginState().setPersonalData(MappingHelper.map(profile));
			}
		} catch (final IOException exn) {
			throw new BadStateException(exn.getMessage(), exn);
		}
	}

	/**
	 * Sends the complete list each time: every telecom whose type code is PHONE_MOBILE becomes an
	 * SMS contact. Null telecoms or no mobile numbers send an empty list. Each telecom must have a
	 * non-null type.
	 */
	private void updateNotificationMobilePhoneNumber(@Nonnull final Profile profile) {
		final Collection<NotificationContactInfo> notificationContactInfos = new ArrayList<>();
		if (profile.getTelecoms() != null) {
			for (final Telecom telecom : profile.getTelecoms()) {
				if ("PHONE_MOBILE".equals(telecom.getType().getCode())) {
					final NotificationContactInfo notificationContactInfo = new NotificationContactInfo();
					notificationContactInfo.setValue(telecom.getTelecomData());
					notificationContactInfo.setChannel(NotificationChannel.SMS.name());
					notificationContactInfos.add(notificationContactInfo);
				}
			}
		}
		this.shell.getBackendProxyFactory().createProxy("Participant", com.jalmenex.life.participant.api.ProfileService.class).setNotificationContactInfo(notificationContactInfos);
	}

	@Nonnull
	public Collection<NotificationContactInfo> getNotificationContactInfos(@Nonnull final String channel) {
		return this.shell.getBackendProxyFactory().createProxy("Participant", com.jalmenex.life.participant.api.ProfileService.class).getNotificationContactInfos(channel);
	}

	@Nonnull
	public Collection<String> getIdentifiedInstitutions() {
		return this.shell.getBackendProxyFactory().createProxy("Participant", com.jalmenex.life.participant.api.ProfileService.class).getIdentifiedInstitutions();
	}

	/**
	 * A null or empty owner falls back to the logged-in participant. DEFAULT queries the medical
	 * service by the type's classification and owner. EMERGENCY ignores the owner and keeps
	 * emergency entries typed "emergency.profile", compared case-insensitively. Any other type
	 * throws BadArgumentException carrying its classification.
	 */
	private Collection<MDO> getProfiles(String ownerId, final ProfileType profileType) {
		if ((ownerId == null) || ownerId.isEmpty()) {
			ownerId = this.shell.getLoginState().getParticipantId();
		}
		switch (profileType) {
		case DEFAULT: {
			return this.shell.getMedicalService().getEntriesForTargetClass(null, null, new String[] {
					profileType.getClassification()
			}, null, Collections.singletonList(ownerId), Profile.class);
		}
		case EMERGENCY: {
			final Collection<MDO> entries = this.shell.getEmergencyService().getEntries();
			final Collection<MDO> result = new ArrayList<>(1);
			for (final MDO mdo : entries) {
				if ("emergency.profile".equalsIgnoreCase(mdo.getType())) {
					result.add(mdo);
				}
			}
			return result;
		}
		default: {
			throw new BadArgumentException(profileType.getClassification());
		}
		}
	}

	/**
	 * With no entry, a new one is created with a receipt under patientUid, which defaults to the
	 * logged-in participant only in this branch. Otherwise the first entry's content is
	 * overwritten. Emergency profiles are then registered with the emergency service. Other types
	 * go to the analysis server only if isAnalysisEnabled accepts patientUid.
	 */
	private void createOrUpdate(final Collection<MDO> entries, @Nonnull final Profile profile, final ProfileType profileType, String patientUid) throws IOException {

		final MDO mdo;
		if (entries.isEmpty()) {
			if ((patientUid == null) || patientUid.isEmpty()) {
				patientUid = this.shell.getLoginState().getParticipantId();
			}
			mdo = this.shell.getRawMedicalService().createEntryWithReceipt(
					profileType.getClassification(),
					patientUid,
					null,
					DateTime.now(),
					JsonMapper.toJson(JsonMappingFactory.tolerantFactory(), profile));
		} else {
			this.shell.getRawMedicalService().updateEntry(entries.iterator().next().getId(), DateTime.now(), JsonMapper.toJson(JsonMappingFactory.tolerantFactory(), profile));
			// The update's return value is not kept. This bare MDO carries only the existing id,
			// which is what the emergency branch hands to addEntries.
			mdo = new MDO();
			mdo.setId(entries.iterator().next().getId());
		}

		if (profileType == ProfileType.EMERGENCY) {
			final List<MDO> singleton = new ArrayList<>(1);
			singleton.add(mdo);
			this.shell.getEmergencyService().addEntries(singleton);
		} else {
			if (this.shell.isAnalysisEnabled(patientUid)) {
				saveToAnalysisServer(profile, null);
			}
		}
	}

	/**
	 * Builds all records under one pseudonym, the shell's analysis pseudonym in Base64, and sends
	 * them in a single call through a proxy created with the flag true. Gender is always included;
	 * age, zip and country only when the profile has the data. Any exception is logged and
	 * swallowed, so the analysis backend cannot make a profile save fail.
	 */
	private void saveToAnalysisServer(@Nonnull final Profile profile, @Nullable final Set<String> profileTenants) {
		try {
			final DataAnalysisService dataAnalysisService = this.shell.getBackendProxyFactory().createProxyForDataAnalysis("Analysis", DataAnalysisService.class, true);
			final String pseudonymBase64 = EncodingTools.encodeBase64String(this.shell.getPseudonym("CGM.Analysis"));

			final Collection<MedicalData> saveThis = new HashSet<>();
			addGenderMDO(profile, pseudonymBase64, saveThis);
			addAgeMDO(profile, pseudonymBase64, saveThis);
			final Address address = profile.getAddress();
			if (address != null) {
				addZipMDO(address, pseudonymBase64, saveThis);
				addCountryMDO(address, pseudonymBase64, saveThis);
			}
			if (profileTenants != null) {
				addTenantMDO(profileTenants, pseudonymBase64, saveThis);
			}

			dataAnalysisService.createMedicalDatas(saveThis);
		} catch (final Exception exception) {
			LOG.error("Profile data could not be saved in Data Analysis backend: " + exception.toString());
		}
	}

	/**
	 * Mutates the caller's set: null and empty-string identifiers are removed in place, e.g. {"a",
	 * "", null} becomes {"a"}. A single tenant record holds the remaining identifiers; if none
	 * remain, nothing is added.
	 */
	private void addTenantMDO(final Set<String> profileTenants, final String pseudonymBase64, final Collection<MedicalData> saveThis) {
		profileTenants.removeAll(Collections.singleton(null));
		profileTenants.removeAll(Collections.singleton(""));

		if (!profileTenants.isEmpty()) {
			final Tenant tenant = new Tenant();
			tenant.setTenantIdentifiers(profileTenants);
			saveThis.add(createMDO(tenant, pseudonymBase64, "profile_tenant"));
		}
	}

	/**
	 * The country string is copied unchanged; a null or empty country adds no record.
	 */
	private void addCountryMDO(final Address address, final String pseudonymBase64, final Collection<MedicalData> saveThis) {
		final String country = address.getCountry();
		if ((country != null) && !country.isEmpty()) {
			final CountryIsoCode code = new CountryIsoCode();
			code.setCountryIsoCode(country);
			saveThis.add(createMDO(code, pseudonymBase64, "profile_country"));

		}
	}

	/**
	 * The age group is derived from the total days since birth; without a birth date no record is
	 * added.
	 */
	private void addAgeMDO(@Nonnull final Profile profile, final String pseudonymBase64, final Collection<MedicalData> saveThis) {
		final LocalDate birthday = profile.getDateOfBirth();
		if (birthday != null) {
			final Age age = new Age();
			age.setAgeGroup(AgeUtils.ageGroupValueOf(AgeUtils.getTotalDaysFromBirth(birthday)));
			saveThis.add(createMDO(age, pseudonymBase64, "profile_age"));
		}
	}

	private void addZipMDO(final Address address, final String pseudonymBase64, final Collection<MedicalData> saveThis) {
		// Only zips of exactly five characters are used, cut to their first three, e.g. "80331"
		// becomes "803". Other lengths are dropped.
		if ((address.getZip() != null) && (address.getZip().length() == 5)) {
			final String zipCode = address.getZip();
			final String analyzableCode = zipCode.substring(0, 3);
			final Zip zip = new Zip();
			zip.setZipCode(analyzableCode);
			saveThis.add(createMDO(zip, pseudonymBase64, "profile_zip"));
		}
	}

	/**
	 * A gender record is always produced. The code is matched case-insensitively against the
	 * FEMALE and MALE names; any other code, or no gender entry, gives UNKNOWN. A present coded
	 * entry must have a non-null code.
	 */
	private void addGenderMDO(@Nonnull final Profile profile, final String pseudonymBase64, final Collection<MedicalData> saveThis) {
		final Gender gender = new Gender();
		GenderCode genderCode = GenderCode.UNKNOWN;
		final CodedEntry genderCodedEntry = profile.getGender();
		if (genderCodedEntry != null) {
			if (genderCodedEntry.getCode().equalsIgnoreCase(GenderCode.FEMALE.name())) {
				genderCode = GenderCode.FEMALE;
			} else if (genderCodedEntry.getCode().equalsIgnoreCase(GenderCode.MALE.name())) {
				genderCode = GenderCode.MALE;
			}
		}
		gender.setProfileGenderCode(genderCode);
		saveThis.add(createMDO(gender, pseudonymBase64, "profile_gender"));
	}

	/**
	 * Each record gets a random UUID id, and the pseudonym is used as both creator and owner.
	 */
	private MedicalData createMDO(final Object object, final String pseudonymBase64, final String type) {
		final MedicalData mdo = new MedicalData();
		mdo.setId(UUID.randomUUID().toString());
		mdo.setCreator(pseudonymBase64);
		mdo.setOwner(pseudonymBase64);
		mdo.setType(type);
		mdo.setData(object);
		return mdo;
	}

	/**
	 * Invalid photos are rejected before any lookup. A given entry is overwritten directly.
	 * Otherwise the patient resolves to the logged-in participant when null or empty, and an
	 * existing photo is updated or a new "core.personal.photo" entry is created. Returns
	 * createEntry's string or the update receipt's id.
	 */
	public String createOrUpdatePersonalPhoto(@Nullable final MDO entry, @Nonnull final PersonalPhoto personalPhoto, @Nullable final String patientUid) throws IOException {
		if (!PersonalPhotoValidator.isValid(personalPhoto)) {
			throw new BadArgumentException(PERSONAL_PHOTO_INVALID);
		}
		if (entry == null) {
			String localpatientUid = patientUid;
			if ((localpatientUid == null) || (localpatientUid.length() <= 0)) {
				localpatientUid = this.shell.getLoginState().getParticipantId();
			}
			final MDO existingPhoto = getPersonalPhoto(localpatientUid);
			if (existingPhoto == null) {
				return this.shell.getRawMedicalService().createEntry(
						"core.personal.photo",
						localpatientUid,
						null,
						DateTime.now(),
						JsonMapper.toJson(JsonMappingFactory.tolerantFactory(), personalPhoto));
			} else {
				return updatePersonalPhoto(personalPhoto, existingPhoto);
			}
		} else {
			return updatePersonalPhoto(personalPhoto, entry);
		}
	}

	private String updatePersonalPhoto(@Nonnull final PersonalPhoto personalPhoto, @Nonnull final MDO existingPhoto) throws IOException {
		final MdoReceipt receipt = this.shell.getRawMedicalService()
				.updateEntry(existingPhoto.getId(), DateTime.now(), JsonMapper.toJson(JsonMappingFactory.tolerantFactory(), personalPhoto));
		return receipt.getId();
	}

	/**
	 * Only a null uid falls back to the logged-in participant; an empty string is queried as
	 * given. Returns the first matching entry, or null when none exist.
	 */
	public MDO getPersonalPhoto(@Nullable final String patientUid) {
		String localpatientUid = patientUid;
		if (localpatientUid == null) {
			localpatientUid = this.shell.getLoginState().getParticipantId();
		}
		final Collection<MDO> mdos = this.shell.getMedicalService().getEntriesForTargetClass(null, null, new String[] {
				"core.personal.photo"
		}, null, Collections.singletonList(localpatientUid), PersonalPhoto.class);
		final Iterator<MDO> iterator = mdos.iterator();
		if (iterator.hasNext()) {
			return iterator.next();
		} else {
			return null;
		}
	}

	@Override
	public void createAnalysisProfile(@Nullable final Set<String> profileTenants) {
		// With no stored profile, an error is logged and nothing is sent.
		final Profile profile = getMyData();
		if (profile != null) {
			addEntriesToAnalysisProfile(profile, profileTenants);
		} else {
			LOG.error("could not create analysis profile: profile == null");
		}
	}

	@Override
	public void createProfileTenantIfNotExist(@Nonnull final String ownerPseudonym, final Set<String> profileTenants) {
		// Uses a proxy created with the flag false and writes tenants only when the backend
		// reports none for this pseudonym and the set is non-empty. The pseudonym is used exactly
		// as passed, and profileTenants must be non-null.
		final DataAnalysisService dataAnalysisService = this.shell.getBackendProxyFactory().createProxyForDataAnalysis("Analysis", DataAnalysisService.class, false);

		final Boolean hasTenantsDefined = dataAnalysisService.hasTenantsDefined(ownerPseudonym);

		if (!hasTenantsDefined && !profileTenants.isEmpty()) {
			final Collection<MedicalData> saveThis = new HashSet<>();
			addTenantMDO(profileTenants, ownerPseudonym, saveThis);
			dataAnalysisService.createMedicalDatas(saveThis);
		}

	}

	@Override
	public void addEntriesToAnalysisProfile(@Nullable final Profile profile, @Nullable final Set<String> profileTenants) {
		try {
			final DataAnalysisService dataAnalysisService = this.shell.getBackendProxyFactory().createProxyForDataAnalysis("Analysis", DataAnalysisService.class, false);
			final String pseudonymBase64 = EncodingTools.encodeBase64String(this.shell.getPseudonym("CGM.Analysis"));

			// MDO Types to check
			final List<CampaignRuleFields> typesToCheck = Arrays.asList(
					CampaignRuleFields.PROFILE_AGE_GROUP,
					CampaignRuleFields.PROFILE_COUNTRY,
					CampaignRuleFields.PROFILE_GENDER,
					CampaignRuleFields.PROFILE_ZIPCODE);

			final Profile myData = profile == null ? getMyData() : profile;
			final Collection<MedicalData> saveThis = checkIfTypesExistForUser(myData, dataAnalysisService, pseudonymBase64, typesToCheck);
			if (profileTenants != null) {
				addTenantMDO(profileTenants, pseudonymBase64, saveThis);
			}

			if (saveThis.size() > 0) {
				dataAnalysisService.createMedicalDatas(saveThis);
			}
		} catch (final Exception exception) {
			LOG.error("Profile data could not be added to the Data Analysis backend: " + exception.toString());
		}

	}

	/**
	 * Makes one hasEntryOfType query per type. A missing type calls its helper, which may still
	 * add nothing, e.g. with no address or a zip that is not five characters long. The returned
	 * set is mutable so the caller can append tenant records.
	 */
	private Collection<MedicalData> checkIfTypesExistForUser(
			final Profile profile, final DataAnalysisService dataAnalysisService,
			final String pseudonymBase64,
			final List<CampaignRuleFields> typesToCheck) {
		final Collection<MedicalData> saveThis = new HashSet<>();
		for (final CampaignRuleFields type : typesToCheck) {
			final boolean entryOfTypeExists = dataAnalysisService.hasEntryOfType(pseudonymBase64, type.getType());
			if (!entryOfTypeExists) {
				// No entry was found in the data analysis backend
				// --> save it

				if (type == CampaignRuleFields.PROFILE_AGE_GROUP) {
					addAgeMDO(profile, pseudonymBase64, saveThis);
				} else if ((type == CampaignRuleFields.PROFILE_COUNTRY) || (type == CampaignRuleFields.PROFILE_ZIPCODE)) {
					final Address address = profile.getAddress();
					if ((address != null) && (type == CampaignRuleFields.PROFILE_COUNTRY)) {
						addCountryMDO(address, pseudonymBase64, saveThis);
					}
					if ((address != null) && (type == CampaignRuleFields.PROFILE_ZIPCODE)) {
						addZipMDO(address, pseudonymBase64, saveThis);
					}
				} else if (type == CampaignRuleFields.PROFILE_GENDER) {
					addGenderMDO(profile, pseudonymBase64, saveThis);
				}
			}
		}
		return saveThis;
	}

	@Override
	public String getServiceName() {
		return "LegacyProfileService";
	}

}
