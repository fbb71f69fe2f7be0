// Stand-in for the platform's backend: Analysis CustomizedHintService (hints the campaigns made for pseudonyms).
package standin.analysis;

import com.jalmenex.life.analysis.api.CustomizedHintService;
import com.jalmenex.life.analysis.dto.CustomizedHint;
import com.jalmenex.life.analysis.dto.CustomizedHintCountResult;
import com.jalmenex.life.analysis.dto.HintStatus;
import com.jalmenex.life.analysis.dto.PaginationWrapperCustomizedHint;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.common.exceptions.ElementNotFoundException;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CustomizedHintServiceStandIn extends BlindStoreStandIn<CustomizedHintService> {

    private final Map<String, CustomizedHint> hints = new ConcurrentHashMap<>();

    /** A campaign of the platform makes a (NEW) hint for a pseudonym. */
    public CustomizedHint add(String pseudonym, String campaignId, String customer, String text) {
        CustomizedHint h = new CustomizedHint();
        h.setId(UUID.randomUUID().toString());
        h.setPseudonym(pseudonym);
        h.setCampaignId(campaignId);
        h.setCustomer(customer);
        h.setText(text);
        h.setStatus(HintStatus.NEW);
        hints.put(h.getId(), h);
        return h;
    }

    /** The hints of the pseudonym (and the custodian's clients) in the statuses (excluded: in the others), by customer. */
    public PaginationWrapperCustomizedHint getCustomizedHints(String pseudonym, List<HintStatus> statuses,
            boolean excluded, ListPage listPage, List<String> customers, List<String> custodianClientPseudonyms) {
        authorized();
        List<CustomizedHint> found = hints.values().stream()
                .filter(h -> h.getPseudonym().equals(pseudonym)
                        || custodianClientPseudonyms != null && custodianClientPseudonyms.contains(h.getPseudonym()))
                .filter(h -> statuses == null || statuses.contains(h.getStatus()) != excluded)
                .filter(h -> customers == null || customers.contains(h.getCustomer()))
                .sorted(Comparator.comparing(CustomizedHint::getId)).toList();
        int start = listPage == null || listPage.getStart() == null ? 0 : Math.min(listPage.getStart(), found.size());
        int rows = listPage == null || listPage.getRows() == null ? found.size() : listPage.getRows();
        PaginationWrapperCustomizedHint page = new PaginationWrapperCustomizedHint();
        page.setHints(found.subList(start, Math.min(found.size(), start + rows)));
        page.setTotal(found.size());
        return page;
    }

    public CustomizedHintCountResult getCustomizedHintCountByCampaignId(String campaignId) {
        authorized();
        CustomizedHintCountResult r = new CustomizedHintCountResult();
        r.setCampaignId(campaignId);
        r.setCount(hints.values().stream().filter(h -> h.getCampaignId().equals(campaignId)).count());
        r.setRead(hints.values().stream().filter(h -> h.getCampaignId().equals(campaignId)
                && h.getStatus() != HintStatus.NEW).count());
        return r;
    }

    public List<CustomizedHintCountResult> getCustomizedHintCountByCampaignIdBundle(List<String> campaignIds) {
        return campaignIds.stream().map(this::getCustomizedHintCountByCampaignId).toList();
    }

    /** Changes the status of the hints sent (the rest stays as kept). */
    public void updateCustomizedHint(List<CustomizedHint> list) {
        authorized();
        for (CustomizedHint h : list) {
            CustomizedHint kept = hints.get(h.getId());
            if (kept == null) {
                throw new ElementNotFoundException("no hint " + h.getId());
            }
            kept.setStatus(h.getStatus());
        }
    }
}
