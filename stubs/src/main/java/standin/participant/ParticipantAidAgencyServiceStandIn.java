// Stand-in for the platform's backend: Participant ParticipantAidAgencyService (aid agencies kept under a pseudonym).
package standin.participant;

import com.jalmenex.life.participant.api.ParticipantAidAgencyService;
import com.jalmenex.life.participant.dto.ParticipantAidAgency;
import standin.StandIn;

import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** One agency per pseudonym; whoever holds the pseudonym reads it. */
public class ParticipantAidAgencyServiceStandIn extends StandIn<ParticipantAidAgencyService> {

    private final Map<String, ParticipantAidAgency> byPseudonym = new ConcurrentHashMap<>();

    private static String key(byte[] pseudonym) {
        return HexFormat.of().formatHex(pseudonym);
    }

    public void storeParticipantAidAgency(ParticipantAidAgency agency) {
        me();
        ParticipantAidAgency old = byPseudonym.get(key(agency.getPseudonym()));
        agency.setId(old != null ? old.getId() : UUID.randomUUID().toString());
        byPseudonym.put(key(agency.getPseudonym()), agency);
    }

    public ParticipantAidAgency findParticipantAidAgency(byte[] pseudonym) {
        me();
        return byPseudonym.get(key(pseudonym));
    }

    /** Those of the pseudonyms (with that agency, if given). */
    public List<ParticipantAidAgency> getParticipantAidAgencies(List<byte[]> pseudonyms, String aidAgency) {
        me();
        return pseudonyms.stream().map(p -> byPseudonym.get(key(p))).filter(Objects::nonNull)
                .filter(a -> aidAgency == null || aidAgency.equals(a.getAidAgency())).toList();
    }

    public boolean deleteParticipantAidAgency(String id) {
        me();
        return byPseudonym.values().removeIf(a -> a.getId().equals(id));
    }
}
