/*
 * Fills the login state's cached profile from the stored profile, falling back to a profile mapped
 * from the login personal data, and writes it back when it was changed.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.util.MappingHelper;
import com.jalmenex.life.mdm.core.personal.Profile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileUtil {
	private static final Logger LOG = LoggerFactory.getLogger(ProfileUtil.class);

	public static void setLoginStateProfile(final Shell shell) {
		boolean modified = false;
		boolean loadFailed = false;
		Profile profile = null;
		try {
			profile = shell.getProfileService().getMyData();
		} catch (final Exception exn) {
			LOG.warn("Failed to load user profile", exn);
			loadFailed = true;
		}
		if (profile != null) {
			// A missing birth date is taken from the login personal data.
			if ((profile.getDateOfBirth() == null) && ((shell.getLoginState().getPersonalData() != null) && (shell.getLoginState().getPersonalData().getDateOfBirth() != null))) {
				profile.setDateOfBirth(shell.getLoginState().getPersonalData().getDateOfBirth());
				modified = true;
			}
		} else {
			profile = MappingHelper.map(shell.getLoginState().getPersonalData());
			// After a failed load, the mapped profile is cached but not saved, so only a profile
			// that is truly absent gets written.
			modified = !loadFailed;
		}

		shell.getLoginState().setProfile(profile);

		if (modified) {
			try {
				shell.getProfileService().updateProfile(ProfileService.ProfileType.DEFAULT, profile, null);
			} catch (final Exception exn) {
				LOG.warn("Failed to update user profile", exn);
			}
		}
	}
}
