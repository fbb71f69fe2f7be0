// Stand-in for the platform's backend: Pki ParticipantService (participants' public root keys).
package standin.pki;

import com.jalmenex.life.common.exceptions.ElementNotFoundException;
import com.jalmenex.life.pki.api.ParticipantService;
import com.jalmenex.life.pki.dto.Participant;
import com.jalmenex.life.pki.dto.PublicCredential;
import standin.StandIn;
import standin.security.AccountServiceStandIn;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ParticipantServiceStandIn extends StandIn<ParticipantService> {

    /** Participants created through this service alone, without an account. */
    private final Map<String, Participant> created = new ConcurrentHashMap<>();

    /** The participant of that id, or null. */
    public Participant find(String id) {
        AccountServiceStandIn.Account account = server.standIn(AccountServiceStandIn.class).account(id);
        return account != null ? account.participant : id == null ? null : created.get(id);
    }

    public Participant getParticipant(String id) {
        Participant p = find(id);
        if (p == null) {
            throw new ElementNotFoundException("no participant " + id);
        }
        return p;
    }

    public String create(Participant participant) {
        participant.setId(UUID.randomUUID().toString());
        created.put(participant.getId(), participant);
        return participant.getId();
    }

    public Collection<Participant> getParticipants(Collection<String> ids) {
        return ids.stream().map(this::getParticipant).toList();
    }

    /** Like getParticipants, but leaves out unknown ids. */
    public Collection<Participant> findParticipants(Collection<String> ids) {
        return ids.stream().map(this::find).filter(Objects::nonNull).toList();
    }

    /** The public root credential of that participant. */
    public PublicCredential getCredential(String id) {
        Participant p = getParticipant(id);
        PublicCredential c = new PublicCredential();
        c.setId(p.getId());
        c.setParticipant(p.getId());
        c.setPublicKey(p.getPublicKey());
        c.setPublicKeyFormat(p.getPublicKeyFormat());
        c.setPublicKeyParameters(p.getPublicKeyParameters());
        return c;
    }
}
