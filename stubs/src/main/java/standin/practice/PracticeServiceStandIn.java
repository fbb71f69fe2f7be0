// Stand-in for the platform's backend: Practice PracticeService (the practices' directory entries).
package standin.practice;

import com.jalmenex.life.common.dto.ListFilter;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.common.exceptions.ElementNotFoundException;
import com.jalmenex.life.practice.api.PracticeService;
import com.jalmenex.life.practice.dto.Practice;
import com.jalmenex.life.practice.dto.PracticeSearchResult;
import com.jalmenex.life.shared.cdm.Coordinate;
import standin.StandIn;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PracticeServiceStandIn extends StandIn<PracticeService> {

    private final Set<String> visible = ConcurrentHashMap.newKeySet();

    private final Map<String, Practice> practices = new ConcurrentHashMap<>();

    /** Keeps the practice of a newly registered institution (its cgmUid set) under a new id. */
    public void add(Practice practice) {
        practice.setId(UUID.randomUUID().toString());
        practices.put(practice.getId(), practice);
    }

    /** The call-center practices: none is one on the stand-in. */
    public java.util.Collection<Practice> findCallCenterPractice() {
        return new java.util.ArrayList<>();
    }

    /** The practice of that institution, or null. */
    public Practice findByCgmUid(String cgmUid) {
        return practices.values().stream().filter(p -> p.getCgmUid().equals(cgmUid)).findFirst().orElse(null);
    }

    /** All registered practices. */
    public java.util.Collection<Practice> practices() {
        return practices.values();
    }

    /** The caller's practice takes the entry's non-null fields (its id and cgmUid stay). */
    public Practice update(Practice update) {
        Practice stored = getByCgmUid(me());
        update.setId(stored.getId());
        update.setCgmUid(stored.getCgmUid());
        standin.appointment.AppointmentServiceStandIn.merge(stored, update);
        return stored;
    }

    /** The specialisations the practices were registered or updated with. */
    public java.util.Collection<com.jalmenex.life.practice.dto.InstitutionSpecialisation> findSpecialisationsByCgmUids(
            java.util.Collection<String> institutionIds) {
        return institutionIds.stream().map(this::findByCgmUid).filter(p -> p != null && p.getSpecialisations() != null)
                .flatMap(p -> p.getSpecialisations().stream().map(id -> {
                    com.jalmenex.life.practice.dto.InstitutionSpecialisation s =
                            new com.jalmenex.life.practice.dto.InstitutionSpecialisation();
                    s.setInstitutionId(p.getCgmUid());
                    s.setCatalogEntryId(id);
                    return s;
                })).toList();
    }

    public Practice getByCgmUid(String cgmUid) {
        Practice practice = findByCgmUid(cgmUid);
        if (practice == null) {
            throw new ElementNotFoundException("no practice " + cgmUid);
        }
        return practice;
    }

    public void setVisible(String id, boolean isVisible) {
        if (isVisible) {
            visible.add(id);
        } else {
            visible.remove(id);
        }
    }

    public boolean isVisible(String id) {
        return visible.contains(id);
    }

    /** The visible practices whose name contains the search string (case ignored). */
    public List<PracticeSearchResult> search(String searchString, Coordinate coordinates, ListPage page,
            ListFilter filter, String country, String practiceDirectory) {
        String term = searchString == null ? "" : searchString.toLowerCase(Locale.ROOT);
        return practices.values().stream().filter(p -> visible.contains(p.getId()) && p.getName() != null
                && p.getName().toLowerCase(Locale.ROOT).contains(term)).map(p -> {
                    PracticeSearchResult r = new PracticeSearchResult();
                    r.setId(p.getId());
                    r.setCgmUid(p.getCgmUid());
                    r.setName(p.getName());
                    return r;
                }).toList();
    }
}
