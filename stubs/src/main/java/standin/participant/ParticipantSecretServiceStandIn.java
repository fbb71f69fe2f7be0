// Stand-in for the platform's backend: Participant ParticipantSecretService (secrets kept for a recipient).
package standin.participant;

import com.jalmenex.life.participant.api.ParticipantSecretService;
import com.jalmenex.life.participant.dto.ParticipantSecret;
import com.jalmenex.life.participant.dto.ParticipantSecretData;
import org.joda.time.DateTime;
import standin.StandIn;
import standin.security.AccountServiceStandIn;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

public class ParticipantSecretServiceStandIn extends StandIn<ParticipantSecretService> {

    static final int PAGE = 100;

    private record Entry(ParticipantSecret secret, DateTime created) {
    }

    private final List<Entry> entries = new CopyOnWriteArrayList<>();

    /** Stores a new secret, or replaces the one of the same id, or of the same type, recipient and encrypted owner id. */
    public void storeParticipantSecret(ParticipantSecret secret) {
        server.standIn(AccountServiceStandIn.class).current();
        Entry old = entries.stream().filter(e -> secret.getId() != null ? secret.getId().equals(e.secret.getId())
                : same(e.secret, secret)).findFirst().orElse(null);
        if (old != null) {
            entries.remove(old);
        }
        secret.setId(old != null ? old.secret.getId() : UUID.randomUUID().toString());
        entries.add(new Entry(secret, old != null ? old.created : DateTime.now()));
    }

    public void storeParticipantSecrets(List<ParticipantSecret> secrets) {
        secrets.forEach(this::storeParticipantSecret);
    }

    public List<ParticipantSecret> getPendingParticipantSecrets(String type) {
        String me = server.standIn(AccountServiceStandIn.class).current().participant.getId();
        return of(type, me).filter(ParticipantSecret::isPending).toList();
    }

    public ParticipantSecret findByRecipientAndOwner(String type, String recipient, byte[] owner) {
        return of(type, recipient).filter(s -> !s.isPending() && Arrays.equals(s.getOwner(), owner))
                .findFirst().orElse(null);
    }

    /** The recipient's secrets of that type created from startDate on, oldest first, a page from marker on. */
    public ParticipantSecretData findByRecipientAndStartDate(String type, String recipient, DateTime startDate,
            int marker) {
        List<ParticipantSecret> all = entries.stream()
                .filter(e -> mine(e.secret, type, recipient) && !e.created.isBefore(startDate))
                .sorted((a, b) -> a.created.compareTo(b.created)).map(Entry::secret).toList();
        ParticipantSecretData data = new ParticipantSecretData();
        data.setParticipantSecrets(all.subList(Math.min(marker, all.size()), Math.min(marker + PAGE, all.size())));
        data.setTruncated(marker + PAGE < all.size());
        data.setNextMarker(data.isTruncated() ? marker + PAGE : 0);
        return data;
    }

    public List<ParticipantSecret> getParticipantSecretsByRecipientAndType(String recipient, String type) {
        return of(type, recipient).toList();
    }

    /** Removes the secrets of the probe's type, recipient and encrypted owner id. */
    public void removeParticipantSecret(ParticipantSecret probe) {
        server.standIn(AccountServiceStandIn.class).current();
        entries.removeIf(e -> same(e.secret, probe));
    }

    private Stream<ParticipantSecret> of(String type, String recipient) {
        server.standIn(AccountServiceStandIn.class).current();
        return entries.stream().map(Entry::secret).filter(s -> mine(s, type, recipient));
    }

    private static boolean mine(ParticipantSecret s, String type, String recipient) {
        return s.getType().equals(type) && s.getRecipient().equals(recipient);
    }

    private static boolean same(ParticipantSecret a, ParticipantSecret b) {
        return mine(a, b.getType(), b.getRecipient()) && Arrays.equals(a.getOwnerIdEncrypted(), b.getOwnerIdEncrypted());
    }

    private String caller() {
        return server.standIn(AccountServiceStandIn.class).current().participant.getId();
    }
}
