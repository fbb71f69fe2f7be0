// Stand-in for the platform's backend: Participant TodoService (encrypted to-dos for a participant).
package standin.participant;

import com.jalmenex.life.common.exceptions.AccessDeniedException;
import com.jalmenex.life.participant.api.TodoService;
import com.jalmenex.life.participant.dto.ParticipantTodo;
import standin.StandIn;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TodoServiceStandIn extends StandIn<TodoService> {

    private final Map<String, ParticipantTodo> todos = new ConcurrentHashMap<>();

    public Collection<ParticipantTodo> createTodos(Collection<ParticipantTodo> list) {
        me();
        for (ParticipantTodo t : list) {
            t.setId(UUID.randomUUID().toString());
            todos.put(t.getId(), t);
        }
        return list;
    }

    /** Only the recipient reads and deletes its to-dos. */
    public Collection<ParticipantTodo> getTodos(String participantId) {
        if (!participantId.equals(me())) {
            throw new AccessDeniedException("not your to-dos");
        }
        return todos.values().stream().filter(t -> t.getRecipient().equals(participantId)).toList();
    }

    public void deleteTodos(Collection<String> ids) {
        String me = me();
        ids.forEach(id -> todos.computeIfPresent(id, (k, t) -> t.getRecipient().equals(me) ? null : t));
    }
}
