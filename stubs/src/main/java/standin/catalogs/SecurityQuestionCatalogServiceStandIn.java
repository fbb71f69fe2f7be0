// Stand-in for the platform's backend: Catalogs SecurityQuestionCatalogService (the questions a fresh platform offers).
package standin.catalogs;

import com.jalmenex.life.catalogs.api.SecurityQuestionCatalogService;
import com.jalmenex.life.catalogs.dto.SecurityQuestion;
import standin.StandIn;

import java.util.Collection;
import java.util.List;

public class SecurityQuestionCatalogServiceStandIn extends StandIn<SecurityQuestionCatalogService> {

    private static final List<String> QUESTIONS = List.of("Wie hieß Ihr erstes Haustier?",
            "In welcher Stadt wurde Ihre Mutter geboren?", "Wie hieß Ihre erste Schule?");

    public Collection<SecurityQuestion> getAllEntries() {
        return QUESTIONS.stream().map(text -> {
            SecurityQuestion q = new SecurityQuestion();
            q.setCatalogId("SecurityQuestion");
            q.setCode(Integer.toString(QUESTIONS.indexOf(text) + 1));
            q.setId("SecurityQuestion/" + q.getCode());
            q.setName(text);
            return q;
        }).toList();
    }
}
