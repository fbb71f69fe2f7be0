/*
 * Holds one login session's identity, credentials, keys, roles and feature flags, plus in-memory
 * caches of pseudonyms, classification keys and participant public keys. Fields that are not
 * transient travel through Java serialization. The caches are transient: createCaches builds them
 * in the constructor and again in readObject, so a deserialized state starts with empty caches.
 * Identity and credential setters are package-private, so only code in this package, such as
 * LoginStateBuilder, can fill them. getPatientPseudonymsCache hands the logged-in participant's
 * own id to getPseudonym, and both return empty arrays until participantId is set.
 */
package com.jalmenex.life.client.util;

import com.jalmenex.life.client.data.prostorage.PatientIndex;
import com.jalmenex.life.client.util.adhoc.AdHocContext;
import com.jalmenex.life.common.dto.UserType;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.mdm.core.personal.Profile;
import com.jalmenex.life.participant.api.InstitutionAdminService;
import com.jalmenex.life.serviceinformation.api.ServiceInformationService;
import com.jalmenex.life.shared.cdm.Person;
import com.compugroup.vitax.crypto.CryptoEngine;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;

public class LoginState implements Serializable, Cloneable {
	/**
	 * Changing this value makes previously serialized states fail to deserialize with an
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1948262454638483541L;
	/**
	 * Never serialized; createCaches recreates it after construction and after deserialization.
	 */
	private transient DocumentDownloadInfoCacheImpl downloadDocumentInfoCache;

	private Person personalData; // may be null
	private Profile profile; // may be null
	private byte[] adminHash;
	private String participantId;
	private String participantNumber;
	private String participantName;
	private String credentialId;
	private String claim;
	private String claimType;
	private String domainParameters;
	private UserType userType;
	private Collection<String> roles;
	private Map<String, Collection<String>> tenantRoles;
	private Map<String, Collection<String>> featuresPerService;
	private ECPrivateKey credentialKey;
	private byte[] authenticationKey;
	private byte[] derivationKey;
	private byte[] privateSymRC;
	/**
	 * Used both to derive the participant's own pseudonyms and to ECIES-decrypt patient
	 * pseudonyms. Because it is not transient, it is serialized with the rest of the state.
	 */
	private ECPrivateKey privateRC;
	private ECPublicKey publicRC;
	/**
	 * These caches are transient and not part of the serialized form. They are created in the
	 * constructor and again when an instance is deserialized.
	 */
	private transient Map<String, byte[]> pseudonyms;
	// patient id -> (dss project id -> pseudonym)
	private transient Map<String, Map<String, byte[]>> patientPseudonymsCache;
	/**
	 * Keyed by participant id. ConcurrentHashMap rejects null keys and values, so a null id or key
	 * throws NullPointerException.
	 */
	private transient Map<String, byte[]> classificationKey;
	private transient Map<String, Map<String, Collection<byte[]>>> encryptedClassifications;
	private byte[] permissionsToken;
	private String blindStoreToken;
	private ECPublicKey custodianPublicRC;
	private String custodianId;
	private transient Map<String, byte[]> keyLookup;
	// Professional/Non-professional user fields
	private String proUserId;
	private String proUserClaim;
	private ECPrivateKey proUserKey;
	private byte[] proUserAuthenticationKey;
	private byte[] proUserDerivationKey;
	private Set<String> proUserPermissions;
	// End professional/Non-professional user fields
	private Map<String, PatientIndex> patientLookup;
	private DateTime patientLookupModifiedOn;
	private DateTime lastLogin;
	private transient Map<String, ECPublicKey> publicKeyCache;
	private transient Map<String, String> identHashCgmIdMap;
	private AdHocContext adHocContext;
	private String practiceGroupParentCgmId;

	public LoginState() {
		createCaches();
	}

	/**
	 * defaultReadObject restores only the non-transient fields. Without the following createCaches
	 * call, every cache field would be null and the first cache access would throw
	 * NullPointerException.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		createCaches();
	}

	/**
	 * ConcurrentHashMap lets threads that share one state read and write these caches
	 * concurrently.
	 */
	private void createCaches() {
		downloadDocumentInfoCache = new DocumentDownloadInfoCacheImpl();
		pseudonyms = new ConcurrentHashMap<>();
		patientPseudonymsCache = new ConcurrentHashMap<>();
		classificationKey = new ConcurrentHashMap<>();
		publicKeyCache = new ConcurrentHashMap<>();
		encryptedClassifications = new ConcurrentHashMap<>();
		this.keyLookup = new ConcurrentHashMap<>();
	}

	@Override
	public LoginState clone() {
		try {
			return (LoginState) super.clone();
		} catch (CloneNotSupportedException exn) {
			throw new BadStateException("LoginState could not be cloned");
		}
	}

	public Person getPersonalData() {
		return personalData;
	}

	public void setPersonalData(Person value) {
		personalData = value;
	}

	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile value) {
		profile = value;
	}

	public byte[] getAdminHash() {
		return adminHash;
	}

	void setAdminHash(byte[] value) {
		adminHash = value;
	}

	/**
	 * get classification key of the given participant
	 */
	public byte[] getClassificationKey(String participantId) {
		// Returns null when no key has been stored for the participant.
		return classificationKey.get(participantId);
	}

	public void setClassificationKey(String participantId,
			byte[] classificationKey) {
		this.classificationKey.put(participantId, classificationKey);
	}

	/**
	 * get encrypted classifications
	 */
	public Map<String, Map<String, Collection<byte[]>>> getEncryptedClassifications() {
		// Returns the live map, so callers read and fill it in place.
		return encryptedClassifications;
	}

	public byte[] getPermissionsToken() {
		return permissionsToken;
	}

	public void setPermissionsToken(byte[] value) {
		permissionsToken = value;
	}

	public String getBlindStoreToken() {
		return blindStoreToken;
	}

	public void setBlindStoreToken(String blindStoreToken) {
		this.blindStoreToken = blindStoreToken;
	}

	/**
	 * Checks only participantId, so a state with an id but no keys still counts as logged in.
	 */
	public boolean isParticipantLoggedIn() {
		return participantId != null;
	}

	public byte[] getPseudonym(String dssProjectId,
			ServiceInformationService serviceInformationService) {
		// Returns a zero-length array rather than null while no participant or private key is set.
		if (participantId == null || privateRC == null) {
			return new byte[0];
		}

		// The pseudonym is computed once per dssProjectId and then served from the transient map.
		// The map is shared with clones and empty again after deserialization.
		if (!pseudonyms.containsKey(dssProjectId)) {
			pseudonyms.put(dssProjectId, PseudoUtil.getPseudo(dssProjectId,
					serviceInformationService, domainParameters, privateRC));
		}
		return pseudonyms.get(dssProjectId);
	}

	public byte[] getPatientPseudonymsCache(String dssProjectId, String patientId,
			ServiceInformationService serviceInformationService, InstitutionAdminService institutionAdminService) {
		// Either id missing yields a zero-length array, matching getPseudonym's empty result.
		if (participantId == null || patientId == null) {
			return new byte[0];
		}

		// The logged-in participant's own pseudonym is derived locally instead of being fetched
		// from the institution service.
		if (patientId.equals(getParticipantId())){
			return getPseudonym(dssProjectId, serviceInformationService);
		}

		Map<String, byte[]> dssProjectPseudoMap;
		// Lazily creates the per-patient map that holds one pseudonym per project id.
		if (!patientPseudonymsCache.containsKey(patientId)) {
			dssProjectPseudoMap = new ConcurrentHashMap<>();
			patientPseudonymsCache.put(patientId, dssProjectPseudoMap);
		} else {
			dssProjectPseudoMap = patientPseudonymsCache.get(patientId);
		}
		if (!dssProjectPseudoMap.containsKey(dssProjectId)) {
			// The lookup uses only patientId, but the decrypted result is filed under the
			// requested dssProjectId. Each new project id for the same patient therefore repeats
			// the lookup.
			byte[] encryptedPseudonym = institutionAdminService.findPatientPseudonym(patientId);
			// An empty answer is returned without caching, so the next call asks the service
			// again.
			if ( encryptedPseudonym == null ||
					EncodingTools.encodeBase64String(encryptedPseudonym).equals("null") ) {
				return new byte[0];
			}
			try {
				// On a decryption failure nothing is cached and the error surfaces as
				// BadStateException.
				byte[] pseudo = CryptoEngine.getSoftwareCrypt().eciesDecrypt(privateRC, new byte[][]{encryptedPseudonym});
				dssProjectPseudoMap.put(dssProjectId, pseudo);
			} catch (GeneralSecurityException exn) {
				throw new BadStateException("Could not decrypt pseudonym");
			}
		}

		return dssProjectPseudoMap.get(dssProjectId);
	}

	public String getParticipantId() {
		return participantId;
	}

	void setParticipantId(String value) {
		participantId = value;
	}

	public String getParticipantNumber() {
		return participantNumber;
	}

	void setParticipantNumber(String value) {
		participantNumber = value;
	}

	public String getParticipantName() {
		return participantName;
	}

	void setParticipantName(String value) {
		participantName = value;
	}

	public String getClaim() {
		return claim;
	}

	void setClaim(String value) {
		claim = value;
	}

	public String getClaimType() {
		return claimType;
	}

	void setClaimType(String value) {
		claimType = value;
	}

	public String getCredentialId() {
		return credentialId;
	}

	void setCredentialId(String value) {
		credentialId = value;
	}

	public ECPrivateKey getCredentialKey() {
		return credentialKey;
	}

	void setCredentialKey(ECPrivateKey value) {
		credentialKey = value;
	}

	public byte[] getAuthenticationKey() {
		return authenticationKey;
	}

	public void setAuthenticationKey(byte[] value) {
		authenticationKey = value;
	}

	public byte[] getDerivationKey() {
		return derivationKey;
	}

	public void setDerivationKey(byte[] value) {
		derivationKey = value;
	}

	public byte[] getPrivateSymRC() {
		return privateSymRC;
	}

	void setPrivateSymRC(byte[] value) {
		privateSymRC = value;
	}

	public ECPrivateKey getPrivateRC() {
		return privateRC;
	}

	void setPrivateRC(ECPrivateKey value) {
		privateRC = value;
	}

	public ECPublicKey getPublicRC() {
		return publicRC;
	}

	void setPublicRC(ECPublicKey value) {
		publicRC = value;
	}

	public String getDomainParameters() {
		return domainParameters;
	}

	void setDomainParameters(String value) {
		domainParameters = value;
	}

	public UserType getUserType() {
		return userType;
	}

	public void setUserType(UserType value) {
		userType = value;
	}

	public Collection<String> getRoles() {
		return roles;
	}

	public void setRoles(Collection<String> value) {
		roles = value;
	}

	/**
	 * Returns a map with each tenant ID as a key that maps to a list of roles
	 * for that tenant ID.
	 */
	public Map<String, Collection<String>> getTenantRoles() {
		return tenantRoles;
	}

	public void setTenantRoles(Map<String, Collection<String>> value) {
		tenantRoles = value;
	}

	/**
	 * Searches every service's feature collection. A null map gives false. For example, with a.x
	 * and b.y, asking for y returns true from the second collection.
	 */
	public boolean hasFeature(String feature) {
		if (featuresPerService != null) {
			for (Collection<String> features : featuresPerService.values()) {
				if (features.contains(feature)) {
					return true;
				}
			}
		}
		return false;
	}

	public Map<String, Collection<String>> getFeaturesPerService() {
		return featuresPerService;
	}

	public void setFeaturesPerService(
			Map<String, Collection<String>> value) {
		this.featuresPerService = value;
	}

	/**
	 * Recreated empty after deserialization, since the field is transient.
	 */
	public DocumentDownloadInfoCacheImpl getDownloadDocumentInfoCache() {
		return downloadDocumentInfoCache;
	}

	public ECPublicKey getCustodianPublicRC() {
		return custodianPublicRC;
	}

	public void setCustodianPublicRC(ECPublicKey value) {
		custodianPublicRC = value;
	}

	public String getCustodianId() {
		return custodianId;
	}

	public void setCustodianId(String value) {
		custodianId = value;
	}

	/**
	 * Returns the live transient map for callers to fill directly.
	 */
	public Map<String, byte[]> getKeyLookup() {
		return keyLookup;
	}

	public String getProUserId() {
		return proUserId;
	}

	public void setProUserId(String value) {
		proUserId = value;
	}

	public String getProUserClaim() {
		return proUserClaim;
	}

	public void setProUserClaim(String value) {
		proUserClaim = value;
	}

	public ECPrivateKey getProUserKey() {
		return proUserKey;
	}

	public void setProUserKey(ECPrivateKey value) {
		proUserKey = value;
	}

	public byte[] getProUserAuthenticationKey() {
		return proUserAuthenticationKey;
	}

	public void setProUserAuthenticationKey(byte[] value) {
		proUserAuthenticationKey = value;
	}

	public byte[] getProUserDerivationKey() {
		return proUserDerivationKey;
	}

	public void setProUserDerivationKey(byte[] proUserDerivationKey) {
		this.proUserDerivationKey = proUserDerivationKey;
	}

	public Set<String> getProUserPermissions() {
		return proUserPermissions;
	}

	public void setProUserPermissions(Set<String> value) {
		proUserPermissions = value;
	}

	public Map<String, PatientIndex> getPatientLookup() {
		return patientLookup;
	}

	public void setPatientLookup(Map<String, PatientIndex> value) {
		this.patientLookup = value;
	}

	public DateTime getPatientLookupModifiedOn() {
		return patientLookupModifiedOn;
	}

	public void setPatientLookupModifiedOn(DateTime value) {
		this.patientLookupModifiedOn = value;
	}

	public DateTime getLastLogin() {
		return lastLogin;
	}

	public void setLastLogin(DateTime lastLogin) {
		this.lastLogin = lastLogin;
	}

	/**
	 * Returns null when no key has been cached for that participant.
	 */
	public ECPublicKey getParticipantPublicKey(String participantId) {
		return publicKeyCache.get(participantId);
	}

	/**
	 * Returns the key previously cached for that id, or null, following Map.put.
	 */
	public ECPublicKey setParticipantPublicKey(String participantId,
			ECPublicKey publicKey) {
		return publicKeyCache.put(participantId, publicKey);
	}

	public AdHocContext getAdHocContext() {
		return adHocContext;
	}

	public void setAdHocContext(AdHocContext adHocContext) {
		this.adHocContext = adHocContext;
	}

	public String getPracticeGroupParentCgmId() {
		return practiceGroupParentCgmId;
	}

	public void setPracticeGroupParentCgmId(String practiceGroupParentCgmId) {
		this.practiceGroupParentCgmId = practiceGroupParentCgmId;
	}
}
