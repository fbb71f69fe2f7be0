/*
 * Checks profile data through ProfileService. It covers the own default profile and the SMS
 * contact taken from its mobile number, and a practice writing a patient's profile after an
 * invitation grant. It also covers an emergency profile read in an emergency-PIN session apart
 * from the default one, personal photo storage and validation, and the contract and identification
 * facts of a fresh patient. The profile helper builds a profile with a fixed family name and a
 * single PHONE_MOBILE telecom.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.data.MDO;
import com.jalmenex.life.mdm.core.personal.Profile;
import com.jalmenex.life.mdm.core.personal.PersonalPhoto;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.contract.dto.EnrollPatient;
import com.jalmenex.life.participant.dto.NotificationContactInfo;
import com.jalmenex.life.mdm.core.CodedEntry;
import com.jalmenex.life.mdm.core.Telecom;
import org.junit.jupiter.api.Test;

import java.util.Base64;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The own profile (default and emergency), the personal photo and the profile facts kept by the platform. */
class ProfileJobsTest extends StandInTest {

    /**
     * Decoded once into image bytes that the photo check accepts; the photo test compares the
     * stored bytes with these byte for byte.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    static Profile profile(String givenName, String mobile) {
        Profile profile = new Profile();
        profile.setGivenName(givenName);
        profile.setFamilyName("Mustermann");
        CodedEntry type = new CodedEntry();
        // The PHONE_MOBILE type code is what makes the number show up as the SMS notification
        // contact in the first test.
        type.setCode("PHONE_MOBILE");
        Telecom telecom = new Telecom();
        telecom.setType(type);
        telecom.setTelecomData(mobile);
        profile.setTelecoms(List.of(telecom));
        return profile;
    }

    @Test
    void ownProfileIsStoredReadBackAndUpdatedWithItsMobileAsSmsContact() throws Exception {
        Shell shell = loggedInPatient();
        ProfileService profiles = shell.getProfileService();
        profiles.updateMyData(profile("Erika", "+49170111"));
        assertEquals("Erika", profiles.getMyData().getGivenName());
        // The second update replaces the given name, which is then read back through a cloned
        // shell rather than the shell that wrote it.
        profiles.updateMyData(profile("Erika Maria", "+49170222"));
        assertEquals("Erika Maria", newShellOf(shell).getProfileService().getMyData().getGivenName());
        // The SMS contact follows the latest mobile number, and no EMAIL contact arises from a
        // profile without such a telecom.
        NotificationContactInfo sms = profiles.getNotificationContactInfos("SMS").iterator().next();
        assertEquals("+49170222", sms.getValue());
        assertTrue(profiles.getNotificationContactInfos("EMAIL").isEmpty());
    }

    @Test
    void practiceStoresAndReadsThePatientsProfileAfterTheGrant() throws Exception {
        Shell[] shells = {RegistrationJobsTest.loggedInPractice(), loggedInPatient()};
        // The grant comes first; the practice then writes the patient's profile by passing the
        // patient id as the target.
        AccountJobsTest.grantByInvitation(shells[0], shells[1]);
        String patientId = shells[1].getLoginState().getParticipantId();
        shells[0].getProfileService().updateProfile(ProfileService.ProfileType.DEFAULT, profile("Paula", "+49170444"),
                patientId);
        assertEquals("Paula", shells[0].getProfileService().getProfile(patientId, ProfileService.ProfileType.DEFAULT)
                .getGivenName());
    }

    @Test
    void emergencyProfileIsReadInTheEmergencySessionApartFromTheDefaultOne() throws Exception {
        String username = uniqueName("patient");
        registerPatient(username, "pw");
        Shell shell = newShell();
        shell.getLoginService().login(username, "pw");
        // The PIN is generated and then activated with the account password before the emergency
        // profile is written.
        String pin = shell.getEmergencyService().generateEmergencyPin();
        shell.getEmergencyService().activateEmergencyPin("pw", pin, "card", "wallet");
        // A null participant id targets the logged-in patient's own profile.
        shell.getProfileService().updateProfile(ProfileService.ProfileType.EMERGENCY, profile("Notfall", "+49170333"), null);
        // The default profile's given name is unchanged, so writing the EMERGENCY type leaves the
        // DEFAULT one alone.
        assertEquals("Erika", shell.getProfileService().getMyData().getGivenName());

        Shell emergency = newShell();
        // The emergency shell logs in with the PIN alone and reads the EMERGENCY profile with a
        // null participant id.
        emergency.getLoginService().emergencyLogin(pin);
        assertEquals("Notfall", emergency.getProfileService().getProfile(null, ProfileService.ProfileType.EMERGENCY)
                .getGivenName());
    }

    @Test
    void personalPhotoIsStoredOnceAndABadPictureIsRefused() throws Exception {
        Shell shell = loggedInPatient();
        ProfileService profiles = shell.getProfileService();
        PersonalPhoto photo = new PersonalPhoto();
        photo.setPhoto(PNG);
        photo.setMimeType("image/png");
        String id = profiles.createOrUpdatePersonalPhoto(null, photo, null);
        // Storing the same photo a second time still leaves one photo whose id is the one returned
        // by the first call.
        profiles.createOrUpdatePersonalPhoto(null, photo, null);
        MDO stored = profiles.getPersonalPhoto(null);
        assertEquals(id, stored.getId());
        assertArrayEquals(PNG, ((PersonalPhoto) stored.getValue()).getPhoto());

        PersonalPhoto bad = new PersonalPhoto();
        // The mime type says PNG but the bytes are no image, so the content itself is checked and
        // BadArgumentException results.
        bad.setPhoto("not a picture".getBytes());
        bad.setMimeType("image/png");
        assertThrows(BadArgumentException.class, () -> profiles.createOrUpdatePersonalPhoto(null, bad, null));
    }

    @Test
    void freshPatientHasNoIdentifyingInstitutionAndTheContractOfTheServiceItEnrolsIn() throws Exception {
        Shell shell = loggedInPatient();
        ProfileService profiles = shell.getProfileService();
        assertFalse(profiles.hasContract("MYLIFEACCOUNT"));
        assertTrue(profiles.getIdentifiedInstitutions().isEmpty());
        EnrollPatient enrolment = new EnrollPatient();
        enrolment.setServiceIdentifier("MYLIFEACCOUNT");
        // Enrolling in the service adds the contract that was absent before.
        shell.getAccountService().enrollPatient(enrolment);
        assertTrue(profiles.hasContract("MYLIFEACCOUNT"));
    }

    /** Another shell logged in as the same participant (a clone, as the SDK makes for background work). */
    static Shell newShellOf(Shell shell) {
        return shell.clone();
    }
}
