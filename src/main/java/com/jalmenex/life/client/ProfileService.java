/*
 * Declares how a participant's profile is read and written, either through the caller's own data
 * or through a patient's DEFAULT or EMERGENCY profile. It also covers notification contacts per
 * channel, personal photos, identified institutions and analysis profiles. The nested ProfileType
 * pairs each profile kind with the classification string it is stored under.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.data.MDO;
import com.jalmenex.life.core.LifeService;
import com.jalmenex.life.mdm.core.personal.PersonalPhoto;
import com.jalmenex.life.mdm.core.personal.Profile;
import com.jalmenex.life.participant.dto.NotificationContactInfo;
import java.io.IOException;
import java.util.Collection;
import java.util.Set;

public interface ProfileService extends LifeService {
    /** The kind of profile, with the MDO type it is stored under. */
    enum ProfileType {
        /**
         * Each constant hands its classification to the constructor; getProfile and updateProfile
         * take a ProfileType to choose between them.
         */
        DEFAULT("core.personal.profile"), EMERGENCY("emergency.profile");

        private final String classification;

        ProfileType(String classification) {
            this.classification = classification;
        }

        public String getClassification() {
            return classification;
        }
    }

    boolean hasContract(String identifierOfService);
    Profile getMyData();
    Profile getProfile(String patientUid, ProfileType profileType);
    void updateMyData(Profile profile);
    void updateProfile(ProfileType profileType, Profile profile, String patientUid);
    Collection<NotificationContactInfo> getNotificationContactInfos(String channel);
    Collection<String> getIdentifiedInstitutions();
    /**
     * The only method in this contract that declares a checked exception, IOException.
     */
    String createOrUpdatePersonalPhoto(MDO entry, PersonalPhoto personalPhoto, String patientUid) throws IOException;
    MDO getPersonalPhoto(String patientUid);
    void createAnalysisProfile(Set<String> profileTenants);
    void createProfileTenantIfNotExist(String ownerPseudonym, Set<String> profileTenants);
    void addEntriesToAnalysisProfile(Profile profile, Set<String> profileTenants);
}
