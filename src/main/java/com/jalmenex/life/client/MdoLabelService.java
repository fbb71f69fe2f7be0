/*
 * Declares labelling of MDOs: finding MDOs by labels within a date range, mapping MDO ids to their
 * label sets, adding or removing one label, searching labels and listing all of them.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.data.MDO;
import com.jalmenex.life.core.LifeService;
import org.joda.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface MdoLabelService extends LifeService {
    Collection<MDO> getMDOsByLabels(Collection<String> labels, LocalDate from, LocalDate until);
    Map<String, Set<String>> getLabelsByMDOIds(Collection<String> mdoIds);
    void addLabel(Collection<MDO> mdos, String label);
    void removeLabel(Collection<String> mdoIds, String label);
    List<String> searchLabels(String searchTerm);
    List<String> getAllLabels();
}
