// Stand-in for the platform's API: participant service interface TodoService.
package com.jalmenex.life.participant.api;

import com.jalmenex.life.participant.dto.ParticipantTodo;
import java.util.Collection;

public interface TodoService {
    Collection<ParticipantTodo> createTodos(Collection<ParticipantTodo> todos);
    void deleteTodos(Collection<String> todoIds);
    Collection<ParticipantTodo> getTodos(String participantId);
}
