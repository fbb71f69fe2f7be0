/*
 * Turns client MdoFilters into server MedicalDataFilters. Each input filter is first checked:
 * mdoIds and mdoIdToVersion may not both be set, ids must parse as UUIDs, and versions must not be
 * negative. Filters with a submission id go into the returned list. Filters with types get
 * encrypted classifications and the permissions token, and are appended to the caller's filterSets
 * under their from/until pair. Filters with neither a submission id nor types are dropped.
 */
package com.jalmenex.life.phr;

import com.jalmenex.life.client.Shell;
import com.jalmenex.life.client.data.MdoFilter;
import com.jalmenex.life.client.util.CollectionUtils;
import com.jalmenex.life.client.util.Pair;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.medicaldata.dto.MedicalDataFilter;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.LocalDate;

/**
 * Factory for {@link com.jalmenex.life.medicaldata.dto.MedicalDataFilter}s.
 */
public class MedicalDataFilterFactory {
  private final Shell shell;

  /**
   * Constructor of {@code MedicalDataFilterFactory}.
   *
   * @param shell shell the factory belongs to
   */
  public MedicalDataFilterFactory(Shell shell) {
    this.shell = shell;
  }

  /**
   * Create a filter for submission and encrypted ones.
   *
   * @param mdoFilters the {@link MdoFilter}s for restricting the data items to receive a filter
   *                   for.
   * @param typeMapping with this argument classes can be chosen to deliver objects of this class.
   * @param permissions the permissions token.
   * @param filterSets  the filter sets that were calculated this call (one per called
   *                    {@link MdoFilter}
   *                    with varying date ranges).
   * @return filters the filters that are for querying with submissionId.
   */
  public List<MedicalDataFilter> createMedicalDataFilters(
      Collection<MdoFilter> mdoFilters,
      Map<String, Class<?>> typeMapping,
      byte[] permissions,
      Map<Pair<LocalDate, LocalDate>, List<MedicalDataFilter>> filterSets
  ) {
    List<MedicalDataFilter> submissionFilters = new ArrayList<>();
    for (MdoFilter mdoFilter : mdoFilters) {
      Pair<LocalDate, LocalDate> timeRange = new Pair<>(mdoFilter.getFrom(), mdoFilter.getUntil());
      List<MedicalDataFilter> medicalDataFilters = filterSets.get(timeRange);
      // filterSets is shared with the caller and filled in place. An entry is created for each new
      // date range before validation or routing, so a range may end up mapped to an empty list.
      if (medicalDataFilters == null) {
        medicalDataFilters = new ArrayList<>();
        filterSets.put(timeRange, medicalDataFilters);
      }

      // For example, "BloodPressure" becomes "core.bloodpressure", and null types stay null.
      String[] types = MedicalDataUtils.normalizeTypes(mdoFilter.getTypes());
      // With no types and a mapping holding only the key "*", the mapped class's simple name
      // becomes the single type. For example, {"*": Foo.class} gives ["Foo"], used as is without
      // normalizeTypes.
      if (types == null && typeMapping != null
          && typeMapping.size() == 1 && typeMapping.containsKey("*")) {
        types = new String[] {typeMapping.get("*").getSimpleName()};
      }

      MedicalDataFilter filter = new MedicalDataFilter();
      filter.setFrom(mdoFilter.getFrom());
      filter.setUntil(mdoFilter.getUntil());
      filter.setSubmissionId(mdoFilter.getSubmission());
      // A single creator becomes a one-element set, and no creator leaves creators null.
      filter.setCreators((mdoFilter.getCreator() != null)
          ? Collections.singleton(mdoFilter.getCreator())
          : null);
      filter.setOwner(mdoFilter.getOwner());
      filter.setTransitive(mdoFilter.getTransitive());
      Collection<String> mdoIds = mdoFilter.getMdoIds();
      Map<String, Integer> mdoIdToVersion = mdoFilter.getMdoIdToVersion();
      // Giving both non-empty throws BadArgumentException before either is validated.
      if (CollectionUtils.isNotEmpty(mdoIds)
          && mdoIdToVersion != null && !mdoIdToVersion.isEmpty()
      ) {
        throw new BadArgumentException(
            "You can only use mdoIds or mdoIdToVersion in the MdoFilter.");
      }

      if (CollectionUtils.isNotEmpty(mdoIds)) {
        checkMdoIdsAreValidUUIDs(mdoIds);
        filter.setMdoIds(mdoIds);
      }

      // Each key must parse as a UUID and each version must be zero or more before the map is put
      // on the filter.
      if (mdoIdToVersion != null
          && !mdoIdToVersion.isEmpty()
          && CollectionUtils.isNotEmpty(mdoIdToVersion.keySet())
      ) {
        checkMdoIdsAreValidUUIDs(mdoIdToVersion.keySet());
        checkIfMdoVersionsArePositive(mdoIdToVersion.values());
        filter.setMdoIdToVersion(mdoIdToVersion);
      }

      // A submission id takes precedence: such a filter is returned without classifications or a
      // permissions token, even when types are given.
      if (filter.getSubmissionId() != null) {
        submissionFilters.add(filter);
      } else if (types != null && types.length > 0) {
        try {
          // Classifications are computed for the filter's owner, or for the logged-in participant
          // when no owner is set.
          filter.setClassifications(shell.getMedicalService().getEncryptedClassifications(
              (filter.getOwner() != null) ? filter.getOwner() : shell.getLoginState().getParticipantId(),
              null, types));
        } catch (GeneralSecurityException exn) {
          throw new BadStateException("Failed to compute classifications", exn);
        }
        filter.setPermissionsToken(permissions);
        medicalDataFilters.add(filter);
      }
    }
    return submissionFilters;
  }

  private void checkMdoIdsAreValidUUIDs(Collection<String> mdoIds) {
    for (String mdoId : mdoIds) {
      try {
        // Only whether parsing succeeds matters. A string such as "abc" makes the whole call fail
        // with BadArgumentException.
        UUID.fromString(mdoId);
      } catch (IllegalArgumentException ex) {
        throw new BadArgumentException(String.format("MdoId: %s it's not a valid UUID.", mdoId));
      }
    }
  }

  private void checkIfMdoVersionsArePositive(Collection<Integer> mdoVersions) {
    for (Integer mdoVersion : mdoVersions) {
      // Zero passes and -1 throws. A null version throws NullPointerException when it is unboxed.
      if (mdoVersion < 0) {
        throw new BadArgumentException("MdoVersions must be positive integers");
      }
    }
  }

}
