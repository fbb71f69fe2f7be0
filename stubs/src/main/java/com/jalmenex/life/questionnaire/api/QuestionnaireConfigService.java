// Stand-in for the platform's API: questionnaire configuration backend service.
package com.jalmenex.life.questionnaire.api;

import com.jalmenex.life.questionnaire.dto.QuestionnaireCondition;
import com.jalmenex.life.questionnaire.dto.QuestionnaireTemplate;
import java.util.Collection;
import java.util.List;

public interface QuestionnaireConfigService {
    List<QuestionnaireTemplate> getTemplatesByFilter(QuestionnaireTemplateFilter filter);
    List<QuestionnaireCondition> findQuestionnaireConditionsByFilter(QuestionnaireConditionFilter filter);
    List<QuestionnaireCondition> findQuestionnaireConditionsByFilters(Collection<QuestionnaireConditionFilter> filters);
}
