/*
 * Declares operations on customized hints: a paged, filtered read by pseudonym, counts per
 * campaign id either one at a time or in a bundle, and a batch update.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.analysis.dto.CustomizedHint;
import com.jalmenex.life.analysis.dto.CustomizedHintCountResult;
import com.jalmenex.life.analysis.dto.HintStatus;
import com.jalmenex.life.analysis.dto.PaginationWrapperCustomizedHint;
import com.jalmenex.life.common.dto.ListPage;
import java.util.List;

/**
 * Unlike most client services here, it does not extend LifeService.
 */
public interface CustomizedHintService {
    PaginationWrapperCustomizedHint getCustomizedHints(String pseudonym, List<HintStatus> statuses, boolean excluded, ListPage listPage, List<String> customers, List<String> custodianClientPseudonyms);
    CustomizedHintCountResult getCustomizedHintCountByCampaignId(String campaignId);
    /**
     * The bundle form takes a list of campaign ids and returns a list of count results.
     */
    List<CustomizedHintCountResult> getCustomizedHintCountByCampaignIdBundle(List<String> campaignIds);
    void updateCustomizedHint(List<CustomizedHint> customizedHints);
}
