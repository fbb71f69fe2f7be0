/*
 * Builds a LoginState by writing into one internal instance through chained with* calls, and build
 * returns a shallow clone of it. withLoginState copies most fields of an existing state, and
 * withLoginResult copies the fields a login response carries. The other methods each set one group
 * of fields, and a later call overwrites whatever an earlier call set for the same fields. Because
 * the clone is shallow, every built state shares its cache maps and referenced objects with the
 * builder's instance and with other builds.
 */
package com.jalmenex.life.client.util;

import com.jalmenex.life.client.util.adhoc.AdHocContext;
import com.jalmenex.life.common.dto.UserType;
import com.jalmenex.life.mdm.core.personal.Profile;
import com.jalmenex.life.security.dto.LoginResult;

import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * This is a builder to create an instance of LoginState through
 * the builder pattern.
 */
public class LoginStateBuilder {
	/**
	 * Every with* call mutates this single instance. Being protected lets subclasses write to it
	 * as well.
	 */
	protected final LoginState loginState;

	public LoginStateBuilder() {
		this.loginState = new LoginState();
	}

	@Nonnull
	public LoginStateBuilder withLoginState(@Nonnull LoginState loginState) {
		// Fields not read here keep the builder's current values: admin hash, tokens, pro-user
		// permissions, patient lookup, last login, ad hoc context and practice group parent id.
		// The source's caches are not copied either.
		withParticipant(loginState.getParticipantId(), loginState.getParticipantNumber(), loginState.getParticipantName());
		withClaim(loginState.getClaim(), loginState.getClaimType());
		withCredentials(loginState.getCredentialId(), loginState.getCredentialKey(),
				loginState.getAuthenticationKey(), loginState.getDerivationKey(),
				loginState.getPrivateSymRC(), loginState.getPrivateRC(), loginState.getPublicRC(),
				loginState.getDomainParameters());
		withRoles(loginState.getRoles(), loginState.getTenantRoles());
		withFeaturesPerService(loginState.getFeaturesPerService());
		withCustodian(loginState.getCustodianId(), loginState.getCustodianPublicRC());
		// Personal data is not copied from the source; withProfile derives it again from the
		// profile.
		withProfile(loginState.getProfile());
		withUserType(loginState.getUserType());
		withProUser(loginState.getProUserId(), loginState.getProUserClaim(),
				loginState.getProUserKey(), loginState.getProUserAuthenticationKey(),
				loginState.getProUserDerivationKey());
		return this;
	}

	@Nonnull
	public LoginStateBuilder withLoginResult(@Nonnull LoginResult loginResult) {
		// Sets no credentials, profile or custodian, so pseudonym methods on the result return
		// empty arrays until withCredentials supplies privateRC. Calling this after withLoginState
		// overwrites participant, claim, roles, features and user type.
		withParticipant(loginResult.getCgmId(), loginResult.getCgmNumber(), loginResult.getName());
		withClaim(loginResult.getClaim(), loginResult.getClaimType());
		withRoles(loginResult.getRoles(), loginResult.getTenantRoles());
		withFeaturesPerService(loginResult.getFeaturesPerServices());
		withUserType(loginResult.getUserType());
		withProUserPermissions(loginResult.getProUserPermissions());
		withLastLogin(loginResult.getLastLogin());
		withPracticeGroupParentCgmId(loginResult.getPracticeGroupParentCgmId());
		return this;
	}

	@Nonnull
	public LoginStateBuilder withProfile(@Nullable Profile profile) {
		loginState.setProfile(profile);
		// Personal data is always replaced together with the profile, so a null profile also
		// resets it to whatever MappingHelper.map returns for null.
		loginState.setPersonalData(MappingHelper.map(profile));
		return this;
	}

	@Nonnull
	public LoginStateBuilder withAdminHash(@Nullable byte[] adminHash) {
		loginState.setAdminHash(adminHash);
		return this;
	}

	@Nonnull
	public LoginStateBuilder withParticipant(@Nullable String participantId, @Nullable String participantNumber, @Nullable String participantName) {
		loginState.setParticipantId(participantId);
		loginState.setParticipantNumber(participantNumber);
		loginState.setParticipantName(participantName);
		return this;
	}

	@Nonnull
	public LoginStateBuilder withClaim(@Nullable String claim, @Nullable String claimType) {
		loginState.setClaim(claim);
		loginState.setClaimType(claimType);
		return this;
	}

	@Nonnull
	public LoginStateBuilder withCredentials(@Nullable String credentialId, @Nullable ECPrivateKey credentialKey, @Nullable byte[] authenticationKey,
																					 @Nullable byte[] derivationKey, @Nullable byte[] privateSymRC, @Nullable ECPrivateKey privateRC,
																					 @Nullable ECPublicKey publicRC, @Nullable String domainParameters) {
		// All eight values are set together, so passing null for any of them clears a value set by
		// an earlier call.
		loginState.setCredentialId(credentialId);
		loginState.setCredentialKey(credentialKey);
		loginState.setAuthenticationKey(authenticationKey);
		loginState.setDerivationKey(derivationKey);
		loginState.setPrivateSymRC(privateSymRC);
		loginState.setPrivateRC(privateRC);
		loginState.setPublicRC(publicRC);
		loginState.setDomainParameters(domainParameters);
		return this;
	}

	@Nonnull
	public LoginStateBuilder withRoles(Collection<String> roles, Map<String, Collection<String>> tenantRoles) {
		loginState.setRoles(roles);
		loginState.setTenantRoles(tenantRoles);
		return this;
	}

	@Nonnull
	public LoginStateBuilder withFeaturesPerService(Map<String, Collection<String>> featuresPerService) {
		loginState.setFeaturesPerService(featuresPerService);
		return this;
	}

	@Nonnull
	public LoginStateBuilder withCustodian(@Nullable String custodianId, @Nullable ECPublicKey custodianPublicRC) {
		loginState.setCustodianId(custodianId);
		loginState.setCustodianPublicRC(custodianPublicRC);
		return this;
	}

	@Nonnull
	public LoginStateBuilder withProUser(@Nullable String proUserId, @Nullable String proUserClaim, @Nullable ECPrivateKey proUserKey,
																			 @Nullable byte[] proUserAuthenticationKey, @Nullable byte[] proUserDerivationKey) {
		loginState.setProUserId(proUserId);
		loginState.setProUserClaim(proUserClaim);
		loginState.setProUserKey(proUserKey);
		loginState.setProUserAuthenticationKey(proUserAuthenticationKey);
		loginState.setProUserDerivationKey(proUserDerivationKey);
		return this;
	}

	@Nonnull
	public LoginStateBuilder withUserType(UserType userType) {
		loginState.setUserType(userType);
		return this;
	}

	@Nonnull
	public LoginStateBuilder withProUserPermissions(Set<String> proUserPermissions) {
		loginState.setProUserPermissions(proUserPermissions);
		return this;
	}

	public LoginStateBuilder withLastLogin(DateTime time) {
		loginState.setLastLogin(time);
		return this;
	}

	public LoginStateBuilder withAdHocContext(AdHocContext context) {
		loginState.setAdHocContext(context);
		return this;
	}

	public LoginStateBuilder withPracticeGroupParentCgmId(String practiceGroupParentCgmId) {
		loginState.setPracticeGroupParentCgmId(practiceGroupParentCgmId);
		return this;
	}

	@Nonnull
	public LoginState build() {
		// Later with* calls do not change the fields of states already built. However, two builds
		// still share the same cache maps, arrays and collections.
		return loginState.clone();
	}
}
