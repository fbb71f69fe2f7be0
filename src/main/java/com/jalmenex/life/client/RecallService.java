/*
 * Declares recall management for an institution: listing, creating, updating and deleting recalls,
 * listing recall templates, and sending a notification email about one recall to a recipient.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.data.recall.Recall;
import com.jalmenex.life.core.LifeService;
import com.jalmenex.life.recall.dto.RecallTemplate;
import java.util.Collection;
import java.util.List;

public interface RecallService extends LifeService {
    Collection<Recall> getRecalls(String institutionId);
    List<Recall> createRecalls(List<Recall> recalls);
    List<Recall> updateRecalls(List<Recall> recalls);
    void deleteRecalls(Collection<String> recallIds);
    Collection<RecallTemplate> getTemplates(String institutionId);
    void sendRecallNotificationEmail(String recipientId, String recallId);
}
