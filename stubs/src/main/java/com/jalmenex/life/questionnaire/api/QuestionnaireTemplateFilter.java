// Stand-in for the platform's API: questionnaire template filter.
package com.jalmenex.life.questionnaire.api;

import com.jalmenex.life.questionnaire.dto.QuestionnaireGenerationStrategy;
import java.util.Collection;

public class QuestionnaireTemplateFilter {
    private Collection<String> ids;
    private QuestionnaireGenerationStrategy questionnaireGenerationStrategy;

    public Collection<String> getIds() { return ids; }
    public void setIds(Collection<String> ids) { this.ids = ids; }

    public QuestionnaireGenerationStrategy getQuestionnaireGenerationStrategy() { return questionnaireGenerationStrategy; }
    public void setQuestionnaireGenerationStrategy(QuestionnaireGenerationStrategy questionnaireGenerationStrategy) { this.questionnaireGenerationStrategy = questionnaireGenerationStrategy; }
}
