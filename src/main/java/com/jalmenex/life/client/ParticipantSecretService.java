/*
 * Declares storage of participant secrets keyed by a type string and another participant: storing
 * a value for a recipient, or as recipient for an owner, finding by owner or by start date,
 * listing by type, and deleting per recipient or per owner.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.data.participant.Secret;
import com.jalmenex.life.client.data.participant.SecretData;
import com.jalmenex.life.core.LifeService;
import org.joda.time.DateTime;
import java.util.Collection;

public interface ParticipantSecretService extends LifeService {
    void storeParticipantSecret(String type, String recipient, byte[] value);
    void storeParticipantSecretAsRecipient(String type, String owner, byte[] value);
    byte[] findParticipantSecret(String type, String owner);
    SecretData findParticipantSecretByTypeAndStartDate(String type, DateTime startDate, int marker);
    Collection<Secret> getParticipantSecrets(String type);
    void deleteSecretForRecipient(String type, String recipient);
    void deleteSecretForOwner(String type, String owner);
}
