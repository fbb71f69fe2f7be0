/*
 * Records a patient's search queries in the data analysis backend under a pseudonym.
 * getSearchTerms turns search terms and filters into AnalyzedSearchTerm objects through the two
 * transfer overloads. saveSearchInAnalysisServer then asks getPseudonym whether recording applies,
 * wraps the terms in a MedicalData record and sends it through a proxy from the shell. If the
 * authorization has expired, it retries once. All state comes from the Shell given at
 * construction.
 */
package com.jalmenex.life.client.decorators;

import com.jalmenex.life.analysis.api.DataAnalysisService;
import com.jalmenex.life.analysis.dto.MedicalData;
import com.jalmenex.life.client.Shell;
import com.jalmenex.life.client.util.EncodingTools;
import com.jalmenex.life.client.util.analyzable.AnalyzedSearchTerm;
import com.jalmenex.life.client.util.analyzable.Search;
import com.jalmenex.life.common.dto.SearchFilter;
import com.jalmenex.life.common.dto.SearchTerm;
import com.jalmenex.life.common.dto.UserType;
import com.jalmenex.life.common.exceptions.AuthorizationExpiredException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base Analyzer class, which sets up basic capabilities.
 */
public class BaseAnalyzer {

  private static final Logger LOG = LoggerFactory.getLogger(BaseAnalyzer.class);

  private final Shell shell;

  /**
   * Creates a new instance which wraps the given arguments.
   */
  public BaseAnalyzer(final Shell shell) {
    this.shell = shell;
  }

  /**
   * Null means "do not record". It is returned unless the user is a PATIENT and analysis is
   * enabled for the current login's participant id.
   */
  protected byte[] getPseudonym() {
    final UserType userType = shell.getLoginState().getUserType();

    if (userType != UserType.PATIENT || !shell.isAnalysisEnabled(shell.getLoginState().getParticipantId())) {
      return null;
    }

    return shell.getPseudonym("CGM.Analysis");
  }


  /**
   * Never throws: every failure, including one from the retry, is caught by the outer block and
   * logged, so the search that triggered the call is unaffected.
   */
  protected void saveSearchInAnalysisServer(@Nullable Collection<AnalyzedSearchTerm> searchTerms, @Nonnull final String type) {
    try {
      final byte[] pseudonym = this.getPseudonym();

      if (pseudonym != null) {
        // prepare Search object
        final Search search = new Search();
        search.setTerms(searchTerms);
        search.setType(type);

        final MedicalData medicalData = new MedicalData();

        final String pseudonymBase64 = EncodingTools.encodeBase64String(pseudonym);

        medicalData.setCreator(pseudonymBase64);
        medicalData.setOwner(pseudonymBase64);
        // A random id makes each call a new record; the retry below sends the same record and so
        // reuses this id.
        medicalData.setId(UUID.randomUUID().toString());
        medicalData.setType("search_search");
        medicalData.setData(search);

        // send query to Data Analysis backend
        try {
          this.shell
              .getBackendProxyFactory()
              .createProxyForDataAnalysis("Analysis", DataAnalysisService.class, false)
              .createMedicalDatas(Collections.singleton(medicalData));

        } catch (AuthorizationExpiredException e) {
          LOG.info("token expired, get new one.");

          // Retries once with the proxy flag set to true; a second expiry reaches the outer catch
          // and is only logged.
          this.shell
              .getBackendProxyFactory()
              .createProxyForDataAnalysis("Analysis", DataAnalysisService.class, true)
              .createMedicalDatas(Collections.singleton(medicalData));
        }
      }
    } catch (final Exception e) {
      LOG.error("Search query of type " + type + " could not be saved in Data Analysis backend: " + e.toString());
    }
  }

  /**
   * A null term still yields a one-element list, holding null.
   */
  protected AnalyzedSearchTerm transfer(final SearchTerm searchTerm) {
    final AnalyzedSearchTerm analyzedSearchTerm = new AnalyzedSearchTerm();
    analyzedSearchTerm.setFieldsToSearch(searchTerm.getFieldsToSearch());
    analyzedSearchTerm.setTerms(Collections.singletonList(searchTerm.getTerm()));

    return analyzedSearchTerm;
  }

  protected AnalyzedSearchTerm transfer(final SearchFilter searchFilter) {
    final AnalyzedSearchTerm analyzedSearchTerm = new AnalyzedSearchTerm();
    analyzedSearchTerm.setFieldsToSearch(Collections.singletonList(searchFilter.getField()));

    // A non-empty from or to makes this a range, and both bounds are copied as given. So from "10"
    // with to null records the range 10 to null, and the filter's values are ignored. Otherwise
    // the values become the terms.
    if ((searchFilter.getFrom() != null && searchFilter.getFrom().length() > 0)
        || (searchFilter.getTo() != null && searchFilter.getTo().length() > 0)) {
      analyzedSearchTerm.setRangeFrom(searchFilter.getFrom());
      analyzedSearchTerm.setRangeTo(searchFilter.getTo());
    } else {
      analyzedSearchTerm.setTerms(searchFilter.getValues());
    }

    return analyzedSearchTerm;
  }

  /**
   * Never returns null: null or empty inputs add nothing, so two nulls give an empty list. Terms
   * come before filters, with one output entry per input.
   */
  protected Collection<AnalyzedSearchTerm> getSearchTerms(final Collection<SearchTerm> searchTerms, final Collection<SearchFilter> searchFilters) {
    final Collection<AnalyzedSearchTerm> analyzedSearchTerms = new ArrayList<>();

    if (searchTerms != null && !searchTerms.isEmpty()) {
      for (final SearchTerm searchTerm : searchTerms) {
        analyzedSearchTerms.add(transfer(searchTerm));
      }
    }

    if (searchFilters != null && !searchFilters.isEmpty()) {
      for (final SearchFilter searchFilter : searchFilters) {
        analyzedSearchTerms.add(transfer(searchFilter));
      }
    }

    return analyzedSearchTerms;
  }

}
