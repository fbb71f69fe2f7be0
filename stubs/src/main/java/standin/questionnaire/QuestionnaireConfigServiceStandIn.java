// Stand-in for the platform's backend: Questionnaire QuestionnaireConfigService (the templates and conditions a
// practice has configured; a fresh platform holds none, tests configure them through addTemplate/addCondition).
package standin.questionnaire;

import com.jalmenex.life.questionnaire.api.QuestionnaireConditionFilter;
import com.jalmenex.life.questionnaire.api.QuestionnaireConfigService;
import com.jalmenex.life.questionnaire.api.QuestionnaireTemplateFilter;
import com.jalmenex.life.questionnaire.dto.QuestionnaireCondition;
import com.jalmenex.life.questionnaire.dto.QuestionnaireGenerationStrategy;
import com.jalmenex.life.questionnaire.dto.QuestionnaireTemplate;
import standin.EncryptedStore;
import standin.StandIn;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class QuestionnaireConfigServiceStandIn extends StandIn<QuestionnaireConfigService> {

    private record Configured(QuestionnaireTemplate template, QuestionnaireGenerationStrategy strategy) {
    }

    private final Map<String, Configured> templates = new ConcurrentHashMap<>();
    private final Map<String, List<QuestionnaireCondition>> conditions = new ConcurrentHashMap<>();

    public void addTemplate(QuestionnaireTemplate template, QuestionnaireGenerationStrategy strategy) {
        templates.put(template.getId(), new Configured(template, strategy));
    }

    public void addCondition(String institutionId, QuestionnaireCondition condition) {
        conditions.computeIfAbsent(institutionId, k -> new CopyOnWriteArrayList<>()).add(condition);
    }

    public List<QuestionnaireTemplate> getTemplatesByFilter(QuestionnaireTemplateFilter filter) {
        return templates.values().stream()
                .filter(c -> filter.getIds() == null || filter.getIds().contains(c.template.getId()))
                .filter(c -> filter.getQuestionnaireGenerationStrategy() == null
                        || filter.getQuestionnaireGenerationStrategy() == c.strategy)
                .map(c -> StandIn.copy(c.template)).toList();
    }

    /** The institution's conditions whose set fields equal the filter's and whose flags agree with it. */
    public List<QuestionnaireCondition> findQuestionnaireConditionsByFilter(QuestionnaireConditionFilter filter) {
        return matching(filter).map(StandIn::copy).toList();
    }

    /** Each condition once, whichever filters it matches. */
    public List<QuestionnaireCondition> findQuestionnaireConditionsByFilters(
            Collection<QuestionnaireConditionFilter> filters) {
        return filters.stream().flatMap(this::matching).distinct().map(StandIn::copy).toList();
    }

    private java.util.stream.Stream<QuestionnaireCondition> matching(QuestionnaireConditionFilter filter) {
        return conditions.getOrDefault(filter.getInstitutionId(), List.of()).stream()
                .filter(c -> same(c.getPhysicianId(), filter.getPhysicianId())
                        && same(c.getAppointmentTypeId(), filter.getAppointmentTypeId())
                        && same(c.getAppointmentTypeName(), filter.getAppointmentTypeName())
                        && (filter.getFlags() == null || filter.getFlags().entrySet().stream().allMatch(
                                f -> c.getFlags() == null || !c.getFlags().containsKey(f.getKey())
                                        || Objects.equals(c.getFlags().get(f.getKey()), f.getValue()))));
    }

    private static boolean same(String configured, String asked) {
        return configured == null || configured.equals(asked);
    }
}
