/*
 * Forwards patient group create, update, delete and lookup requests to the ProStorage backend.
 * Each call goes through a proxy that the shell's backend proxy factory builds for that call, so
 * no proxy is kept between calls. The shell is the only state. Methods that take a collection
 * refuse an empty one before any remote call, while getPatientGroupById and getAllPatientGroups
 * pass straight through.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.core.validation.LifePreconditions;
import com.jalmenex.life.prostorage.dto.PatientGroup;

import java.util.Collection;

import javax.annotation.Nonnull;

public class PatientGroupServiceImpl implements PatientGroupService {

	private final Shell shell;

	public PatientGroupServiceImpl(Shell shell) {
		this.shell = shell;
	}

	@SuppressWarnings("nls")
	@Nonnull
	public Collection<PatientGroup> createPatientGroups(@Nonnull Collection<PatientGroup> patientGroups) {
		LifePreconditions.checkNotNullOrEmpty(patientGroups, "At least one patient group must be provided");
		// The name string selects the backend; all six methods repeat it, so renaming it means
		// changing every call.
		return this.shell
				.getBackendProxyFactory()
				.createProxy("ProStorage", com.jalmenex.life.prostorage.api.PatientGroupService.class)
				.createPatientGroups(patientGroups);
	}

	@SuppressWarnings("nls")
	@Nonnull
	public Collection<PatientGroup> updatePatientGroups(@Nonnull Collection<PatientGroup> patientGroups) {
		// Unlike createPatientGroups, this checks only for emptiness; a null collection fails with
		// a NullPointerException from isEmpty, not a BadArgumentException.
		if (patientGroups.isEmpty()) {
			throw new BadArgumentException("At least one patient group must be provided");
		}
		return this.shell
				.getBackendProxyFactory()
				.createProxy("ProStorage", com.jalmenex.life.prostorage.api.PatientGroupService.class)
				.updatePatientGroups(patientGroups);
	}

	@SuppressWarnings("nls")
	@Nonnull
	public Collection<PatientGroup> deletePatientGroups(@Nonnull Collection<String> patientGroupsExIds) {
		if (patientGroupsExIds.isEmpty()) {
			throw new BadArgumentException("At least one patient group ExId must be provided");
		}
		return this.shell
				.getBackendProxyFactory()
				.createProxy("ProStorage", com.jalmenex.life.prostorage.api.PatientGroupService.class)
				.deletePatientGroups(patientGroupsExIds);
	}

	@SuppressWarnings("nls")
	public PatientGroup getPatientGroupById(@Nonnull String patientGroupId) {
		// No argument check here; the id, even a null one, goes straight to the backend.
		return this.shell
				.getBackendProxyFactory()
				.createProxy("ProStorage", com.jalmenex.life.prostorage.api.PatientGroupService.class)
				.getPatientGroupById(patientGroupId);
	}

	@SuppressWarnings("nls")
	public Collection<PatientGroup> findPatientGroupsByExIds(@Nonnull Collection<String> patientGroupsExIds) {
		if (patientGroupsExIds.isEmpty()) {
			throw new BadArgumentException("At least one patient group ExId must be provided");
		}
		return this.shell
				.getBackendProxyFactory()
				.createProxy("ProStorage", com.jalmenex.life.prostorage.api.PatientGroupService.class)
				.findPatientGroupsByExIds(patientGroupsExIds);
	}

	@SuppressWarnings("nls")
	public Collection<PatientGroup> getAllPatientGroups() {
		return this.shell
				.getBackendProxyFactory()
				.createProxy("ProStorage", com.jalmenex.life.prostorage.api.PatientGroupService.class)
				.getAllPatientGroups();
	}

	@Override
	public String getServiceName() {
		return "LegacyPatientGroupService";
	}

}
