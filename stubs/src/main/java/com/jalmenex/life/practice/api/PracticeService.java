// Stand-in for the platform's API: practice backend service.
package com.jalmenex.life.practice.api;

import com.jalmenex.life.catalogs.dto.SimpleCatalogEntry;
import com.jalmenex.life.catalogs.dto.Specialisation;
import com.jalmenex.life.catalogs.dto.SpecialisationGroup;
import com.jalmenex.life.common.dto.ListFilter;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.common.dto.SearchFilter;
import com.jalmenex.life.common.dto.SearchSort;
import com.jalmenex.life.common.dto.SearchTerm;
import com.jalmenex.life.common.dto.SuggestionRequest;
import com.jalmenex.life.common.dto.SuggestionResponse;
import com.jalmenex.life.practice.dto.ExtendedPracticeSearchResult;
import com.jalmenex.life.practice.dto.ImageRole;
import com.jalmenex.life.practice.dto.InstitutionSpecialisation;
import com.jalmenex.life.practice.dto.OfferedTreatment;
import com.jalmenex.life.practice.dto.Practice;
import com.jalmenex.life.practice.dto.PracticeFilter;
import com.jalmenex.life.practice.dto.PracticeSearchResult;
import com.jalmenex.life.shared.cdm.Coordinate;
import com.jalmenex.life.shared.cdm.SearchLocation;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import org.joda.time.DateTime;

public interface PracticeService {
    String getVersion();

    Practice findById(String id);

    Practice getById(String id, String directoryDiscriminator);

    List<Practice> getByIds(List<String> ids);

    Practice findByOrganizationIdentification(String type, String identificationNumber, String practiceDirectory);

    Collection<Practice> findMultipleByOrganizationIdentification(String type, String identificationNumber, String practiceDirectory);

    Collection<String> getOrganizationIdentificationTypes();

    ExtendedPracticeSearchResult extendedSearch(String practiceDirectory, String country, Collection<SearchTerm> searchTerms, SearchLocation searchLocation, Collection<SearchFilter> searchFilters, List<SearchSort> sortFields, Collection<String> resultFields, ListPage page, String correlationId);

    ExtendedPracticeSearchResult searchDirectories(Collection<String> directories, String country, Collection<SearchTerm> searchTerms, SearchLocation searchLocation, Collection<SearchFilter> searchFilters, List<SearchSort> sortFields, Collection<String> resultFields, ListPage page);

    List<PracticeSearchResult> search(String searchString, Coordinate coordinates, ListPage page, ListFilter filter, String country, String practiceDirectory);

    List<PracticeSearchResult> spatialSearch(Coordinate coordinates, ListPage page, ListFilter filter, String country, String practiceDirectory);

    List<PracticeSearchResult> searchByName(String searchString, Coordinate coordinates, ListPage page, ListFilter filter, String country, String practiceDirectory);

    List<String> getKnownEservicesTypes(String nameLike);

    List<String> getKnownFlags(String nameLike);

    Practice findByCgmUid(String cgmUid);

    Collection<Practice> findByCgmUidsAndDiscriminator(Collection<String> cgmUids, String discriminator);

    Collection<Practice> findByCgmUids(Collection<String> cgmUids);

    Collection<SimpleCatalogEntry> getAvailableDirectories();

    Practice getByCgmUid(String cgmUid);

    boolean existsPracticeByCgmUid(String cgmUid);

    Collection<Practice> findMatchedCgmPractice(String practiceId);

    String createExtendedPhysician(Practice practice);

    String create(Practice practice, String practiceDirectory);

    Practice updateExtendedPhysician(Practice practice);

    Practice update(Practice practice);

    void delete(String id);

    void deleteInternal(String id, Boolean sendIndexEvent);

    void setVisible(String id, boolean visible);

    void setVisibleInternal(String uid, boolean visible, boolean changeConfirmation);

    boolean isVisible(String id);

    boolean isConfirmed(String id);

    boolean isInstitutionVisible(String institutionId);

    void validateAccess(Collection<String> institutionIds);

    List<Specialisation> getTopSpecialisations(int amount, String practiceDirectory);

    List<SpecialisationGroup> getTopSpecialisationGroups(int amount, String practiceDirectory);

    void countDoctorInvites(Practice practice);

    List<OfferedTreatment> findOfferedTreatmentsByCgmId(String institutionId);

    List<SuggestionResponse> findSuggestions(SuggestionRequest request, String practiceDirectory);

    Collection<Practice> findUnmatchedDirectoryPhysicians(String cgmUid, String country);

    Practice uploadImage(String id, byte[] imageData, ImageRole role, int position, String imageExtension);

    Practice findByPhysicianId(String physicianId);

    Collection<Practice> findByPhysicianIds(Collection<String> esPhysicianIds);

    Collection<Practice> findCallCenterPractice();

    Collection<InstitutionSpecialisation> findSpecialisationsByCgmUids(Collection<String> institutionIds);

    boolean isActiveAndConfirmed(String cgmId);

    Collection<Practice> findExtendedPhysiciansForSync(String cgmId);

    Collection<Practice> findExtendedPhysiciansByCgmId(String cgmId);

    void deleteImage(String id, ImageRole role, int index);

    void setFlag(String physicianId, String flag, Boolean value);

    Practice getUpdatableOrCreatableExtendedPhysician(String cgmId, String extendedPhysicianId, String calendarId);

    void unsetCalendarId(String calendarId);

    List<Practice> findActivePracticesByDirectory(String discriminator, Boolean confirmed, ListPage listPage);

    List<String> findActiveCgmIds(int start, int rows);

    long countActivePracticesByDirectory(String discriminator, Boolean confirmed);

    Map<String, String> retrieveMatchedPracticeIds(Collection<String> physicianIds);

    boolean exists(PracticeFilter filter);

    DateTime getLastModifiedAppointmentConfig();

    void removePracticesFromBlacklist(Collection<String> ids);

    boolean existsMatch(String bId, String directory);

    Collection<Practice> findByIds(Collection<String> ids);

    void createManualMatch(String targetDbId, String cgmId);

    Collection<Practice> findByFilter(PracticeFilter filter, ListPage page);

    Collection<String> getBlackListedPracticeIds(Collection<String> ids);
}
