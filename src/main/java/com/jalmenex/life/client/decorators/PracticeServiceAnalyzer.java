/*
 * Implements PracticeService as a recorder of practice searches for data analysis. Only
 * extendedSearch and search do anything. Each builds AnalyzedSearchTerm objects with the inherited
 * getSearchTerms and hands them to saveSearchInAnalysisServer with the type "practice", which
 * records only for patients with analysis enabled and swallows its own failures. Both then return
 * null, as do the remaining object-returning methods. Boolean queries return false, the count
 * returns 0 and void operations do nothing. No method here keeps state of its own.
 */
package com.jalmenex.life.client.decorators;

import com.jalmenex.life.catalogs.dto.SimpleCatalogEntry;
import com.jalmenex.life.catalogs.dto.Specialisation;
import com.jalmenex.life.catalogs.dto.SpecialisationGroup;
import com.jalmenex.life.client.Shell;
import com.jalmenex.life.client.util.analyzable.AnalyzedSearchTerm;
import com.jalmenex.life.common.dto.ListFilter;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.common.dto.SearchFilter;
import com.jalmenex.life.common.dto.SearchSort;
import com.jalmenex.life.common.dto.SearchTerm;
import com.jalmenex.life.common.dto.SuggestionRequest;
import com.jalmenex.life.common.dto.SuggestionResponse;
import com.jalmenex.life.practice.api.PracticeService;
import com.jalmenex.life.practice.dto.ExtendedPracticeSearchResult;
import com.jalmenex.life.practice.dto.ImageRole;
import com.jalmenex.life.practice.dto.InstitutionSpecialisation;
import com.jalmenex.life.practice.dto.OfferedTreatment;
import com.jalmenex.life.practice.dto.Practice;
import com.jalmenex.life.practice.dto.PracticeFilter;
import com.jalmenex.life.practice.dto.PracticeSearchResult;
import com.jalmenex.life.shared.cdm.Coordinate;
import com.jalmenex.life.shared.cdm.SearchLocation;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * Decorator implementation of the <code>PracticeService</code> interface with support for sending
 * search queries to the Data Analysis backend.
 */
public class PracticeServiceAnalyzer extends BaseAnalyzer implements PracticeService {

  /**
   * Creates a new instance which wraps the given arguments.
   */
  public PracticeServiceAnalyzer(final Shell shell) {
    // Only the shell is passed on; the inherited recording helpers draw the login state, pseudonym
    // and proxy from it.
    super(shell);
  }

  /** {@inheritDoc} */
  @Override
  public @Nonnull String getVersion() {
    // No version string is reported; callers receive null.
    return null;
  }

  @Override
  public @Nullable Practice findById(@Nonnull String id) {
    return null;
  }

  @Override
  public @Nonnull Practice getById(@Nonnull String id, String directoryDiscriminator) {
    return null;
  }

  @Override
  public @Nonnull List<Practice> getByIds(@Nonnull List<String> ids) {
    return null;
  }

  @Override
  public @Nullable Practice findByOrganizationIdentification(@Nonnull String type, @Nonnull String identificationNumber, @Nullable String practiceDirectory) {
    return null;
  }

  @Override
  public @Nonnull Collection<Practice> findMultipleByOrganizationIdentification(@Nonnull String type, @Nonnull String identificationNumber, @Nonnull String practiceDirectory) {
    return null;
  }

  @Override
  public @Nonnull Collection<String> getOrganizationIdentificationTypes() {
    return null;
  }

  /**
   * Records only the free-text terms and the filters. Directory, country, location, sorting,
   * result fields, paging and correlation id are not part of the stored query.
   */
  @Override
  public @Nonnull ExtendedPracticeSearchResult extendedSearch(@Nullable String practiceDirectory, @Nullable String country,
      @Nullable Collection<SearchTerm> searchTerms, @Nullable SearchLocation searchLocation, @Nullable Collection<SearchFilter> searchFilters, @Nullable List<SearchSort> sortFields,
      @Nullable Collection<String> resultFields, @Nullable ListPage page, @Nullable String correlationId) {
    // Null term or filter collections are allowed; getSearchTerms then yields an empty list, and
    // that empty search is still sent.
    final Collection<AnalyzedSearchTerm> analyzedSearchTerms = getSearchTerms(searchTerms, searchFilters);
    // Recording happens before the return and cannot throw, so an analysis backend failure never
    // changes what this method returns.
    saveSearchInAnalysisServer(analyzedSearchTerms, "practice");


    return null;
  }

  /**
   * Searches over several directories are not recorded; only extendedSearch and search reach the
   * analysis backend.
   */
  @Override
  public @Nonnull ExtendedPracticeSearchResult searchDirectories(@Nullable Collection<String> directories, @Nullable String country, @Nullable Collection<SearchTerm> searchTerms,
      @Nullable SearchLocation searchLocation, @Nullable Collection<SearchFilter> searchFilters, @Nullable List<SearchSort> sortFields, @Nullable Collection<String> resultFields,
      @Nullable ListPage page) {
    return null;
  }

  /**
   * Records a simple search as one SearchTerm with no filters, then returns null. Coordinates,
   * page, filter, country and directory are not stored.
   */
  @Override
  public @Nonnull List<PracticeSearchResult> search(@Nullable String searchString, @Nullable Coordinate coordinates, @Nullable ListPage page, @Nullable ListFilter filter,
      @Nullable String country, @Nullable String practiceDirectory) {
    final SearchTerm searchTerm = new SearchTerm();
    searchTerm.setTerm(searchString);
    // For searchString "Hamburg", the stored Search holds one entry with terms ["Hamburg"] over
    // name, address.city and address.postalCode. A null string is still recorded, as a term list
    // holding null.
    searchTerm.setFieldsToSearch(Arrays.asList("name", "address.city", "address.postalCode"));

    final Collection<AnalyzedSearchTerm> analyzedSearchTerms = getSearchTerms(Collections.singletonList(searchTerm), null);
    // Uses the same "practice" label as extendedSearch, so stored records do not tell the two
    // entry points apart.
    saveSearchInAnalysisServer(analyzedSearchTerms, "practice");


    return null;
  }

  /**
   * Location-only searches are not recorded, even though they take the same kind of arguments as
   * search.
   */
  @Override
  public @Nonnull List<PracticeSearchResult> spatialSearch(@Nonnull Coordinate coordinates, @Nullable ListPage page, @Nullable ListFilter filter, @Nullable String country,
      @Nullable String practiceDirectory) {
    return null;
  }

  /**
   * Name-only searches are not recorded either, although the parameters match those of search
   * exactly.
   */
  @Override
  public @Nonnull List<PracticeSearchResult> searchByName(@Nullable String searchString, @Nullable Coordinate coordinates, @Nullable ListPage page, @Nullable ListFilter filter,
      @Nullable String country, @Nullable String practiceDirectory) {
    return null;
  }

  @Override
  public @Nonnull List<String> getKnownEservicesTypes(@Nullable String nameLike) {
    return null;
  }

  @Override
  public @Nonnull List<String> getKnownFlags(@Nullable String nameLike) {
    return null;
  }

  @Override
  public @Nullable Practice findByCgmUid(@Nonnull String cgmUid) {
    return null;
  }

  @Override
  public @Nonnull Collection<Practice> findByCgmUidsAndDiscriminator(@Nonnull Collection<String> cgmUids, @Nonnull String discriminator) {
    return null;
  }


  @Override
  public @Nonnull Collection<Practice> findByCgmUids(@Nonnull Collection<String> cgmUids) {

    return null;
  }

  @Override
  public Collection<SimpleCatalogEntry> getAvailableDirectories() {
    return null;
  }

  @Override
  public @Nonnull Practice getByCgmUid(@Nonnull String cgmUid) {
    return null;
  }

  /**
   * Answers false for any uid; no lookup takes place.
   */
  @Override
  public boolean existsPracticeByCgmUid(@Nonnull String cgmUid) {
    return false;
  }

  @Override
  public @Nullable Collection<Practice> findMatchedCgmPractice(@Nullable String practiceId) {
    return null;
  }

  @Override
  public @Nonnull String createExtendedPhysician(@Nonnull Practice practice) {
    return null;
  }

  @Override
  public @Nonnull String create(@Nonnull Practice practice, @Nullable String practiceDirectory) {
    return null;
  }

  @Override
  public Practice updateExtendedPhysician(@Nonnull Practice practice) {
    return null;
  }

  @Override
  public Practice update(@Nonnull Practice practice) {
    return null;
  }

  /**
   * Here and in deleteInternal, setVisible and setVisibleInternal, the bodies are empty, so no
   * change is made and no exception is raised.
   */
  @Override
  public void delete(@Nonnull String id) {

  }

  @Override
  public void deleteInternal(@Nonnull String id, @Nonnull Boolean sendIndexEvent) {

  }

  @Override
  public void setVisible(@Nonnull String id, boolean visible) {

  }

  @Override
  public void setVisibleInternal(@Nonnull String uid, boolean visible, boolean changeConfirmation) {

  }

  /**
   * This method, isConfirmed and isInstitutionVisible all answer false for any id without a
   * lookup.
   */
  @Override
  public boolean isVisible(@Nonnull String id) {
    return false;
  }

  @Override
  public boolean isConfirmed(@Nonnull String id) {
    return false;
  }

  @Override
  public boolean isInstitutionVisible(@Nonnull String institutionId) {
    return false;
  }

  @Override
  public void validateAccess(@Nonnull Collection<String> institutionIds) {

  }

  @Override
  public @Nonnull List<Specialisation> getTopSpecialisations(int amount, @Nonnull String practiceDirectory) {
    return null;
  }

  @Override
  public @Nonnull List<SpecialisationGroup> getTopSpecialisationGroups(int amount, @Nonnull String practiceDirectory) {
    return null;
  }

  @Override
  public void countDoctorInvites(Practice practice) {

  }

  @Override
  public @Nonnull List<OfferedTreatment> findOfferedTreatmentsByCgmId(@Nonnull String institutionId) {
    return null;
  }

  /**
   * Suggestion requests are not recorded for analysis; only full searches are.
   */
  @Override
  public @Nonnull List<SuggestionResponse> findSuggestions(@Nonnull SuggestionRequest request, @Nonnull String practiceDirectory) {
    return null;
  }

  @Override
  public @Nonnull Collection<Practice> findUnmatchedDirectoryPhysicians(@Nonnull String cgmUid, @Nonnull String country) {
    return null;
  }


  /**
   * The image bytes are neither stored nor inspected, and null is returned.
   */
  @Override
  public @Nonnull Practice uploadImage(@Nonnull String id, @Nonnull byte[] imageData, @Nonnull ImageRole role, int position, @Nonnull String imageExtension) {
    return null;
  }

  @Override
  public @Nullable Practice findByPhysicianId(@Nonnull String physicianId) {
    return null;
  }


  @Override
  public @Nullable Collection<Practice> findByPhysicianIds(Collection<String> esPhysicianIds) {
    return null;
  }

  @Override
  public Collection<Practice> findCallCenterPractice() {
    return null;
  }

  @Override
  public @Nonnull Collection<InstitutionSpecialisation> findSpecialisationsByCgmUids(@Nonnull Collection<String> institutionIds) {
    return null;
  }




  @Override
  public boolean isActiveAndConfirmed(final String cgmId) {
    return false;
  }





  @Override
  public @Nullable Collection<Practice> findExtendedPhysiciansForSync(@Nullable String cgmId) {
    return null;
  }

  @Override
  public @Nonnull Collection<Practice> findExtendedPhysiciansByCgmId(final String cgmId) {
    return null;
  }





  /**
   * Empty body; no image is removed for any role or index.
   */
  @Override
  public void deleteImage(@Nonnull String id, @Nonnull ImageRole role, int index) {

  }




  /**
   * Empty body; the flag value is discarded.
   */
  @Override
  public void setFlag(@Nonnull String physicianId, @Nonnull String flag, @Nonnull Boolean value) {

  }

  @Override
  public @Nullable Practice getUpdatableOrCreatableExtendedPhysician(@Nonnull String cgmId, @Nonnull String extendedPhysicianId, String calendarId) {
    return null;
  }



  @Override
  public void unsetCalendarId(String calendarId) {
  }

  /**
   * This method and findActiveCgmIds return null for any paging arguments.
   */
  @Override
  public List<Practice> findActivePracticesByDirectory(@Nonnull final String discriminator, @Nullable final Boolean confirmed, @Nullable final ListPage listPage) {
    return null;
  }

  @Override
  public List<String> findActiveCgmIds(int start, int rows) {
    return null;
  }

  /**
   * Returns 0 whatever the directory and confirmation filter.
   */
  @Override
  public long countActivePracticesByDirectory(final String discriminator,final Boolean confirmed) {
    return 0;
  }

  @Override
  public Map<String,String> retrieveMatchedPracticeIds(final Collection<String> physicianIds) {
    return null;
  }

  /**
   * This method and existsMatch answer false for any filter, id or directory.
   */
  @Override
  public boolean exists(final PracticeFilter filter) {
    return false;
  }

  @Override
  public DateTime getLastModifiedAppointmentConfig() {
    return null;
  }

  @Override
  public void removePracticesFromBlacklist(final @Nonnull Collection<String> ids) {
  }


  @Override
  public boolean existsMatch(final String bId,final String directory) {
    return false;
  }

  @Override
  public Collection<Practice> findByIds(final Collection<String> ids) {
    return null;
  }

  /**
   * Empty body; no match is created, whether or not cgmId is null.
   */
  @Override
  public void createManualMatch(@Nonnull String targetDbId, @Nullable String cgmId) { }

  @Override
  public @Nonnull Collection<Practice> findByFilter(@Nonnull final PracticeFilter filter, @Nullable final ListPage page) {
    return null;
  }




  @Override
  public @Nonnull Collection<String> getBlackListedPracticeIds(final @Nonnull Collection<String> ids) {
    return null;
  }

  /**
   * Empty body; like removePracticesFromBlacklist above, calling it changes nothing.
   */
  public void addPracticesToBlacklist(@Nonnull final Collection<String> ids) {

  }
}
