// Stand-in for the platform's backend: Participant InstitutionAdminService (institution configs, patient pseudonyms).
package standin.participant;

import com.jalmenex.life.common.exceptions.AccessDeniedException;
import com.jalmenex.life.participant.api.InstitutionAdminService;
import com.jalmenex.life.participant.dto.InstitutionConfig;
import standin.StandIn;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InstitutionAdminServiceStandIn extends StandIn<InstitutionAdminService> {

    private final Map<String, InstitutionConfig> configs = new ConcurrentHashMap<>();
    /** Patient id + "/" + institution id -> the patient's pseudonym, encrypted for the institution. */
    private final Map<String, byte[]> pseudonyms = new ConcurrentHashMap<>();

    /** The institution's config, kept from first use on; a fresh one has no properties set. */
    public InstitutionConfig getInstitutionConfig(String institutionId) {
        return configs.computeIfAbsent(institutionId, id -> {
            InstitutionConfig c = new InstitutionConfig();
            c.setId(id);
            c.setProperties(new ConcurrentHashMap<>());
            return c;
        });
    }

    /** A patient keeps its pseudonym for an institution. */
    public void storePseudonym(String participantId, String institutionId, byte[] pseudonym) {
        if (!participantId.equals(me())) {
            throw new AccessDeniedException("not your pseudonym");
        }
        pseudonyms.put(participantId + "/" + institutionId, pseudonym);
    }

    /** The pseudonym that patient keeps for the calling institution, null for none. */
    public byte[] findPatientPseudonym(String patientId) {
        // none (null) until the patient gave it: the SDK then books without the patient's pseudonym
        return pseudonyms.get(patientId + "/" + me());
    }

    /** Whether that patient gave the institution its pseudonym. */
    public boolean knows(String institutionId, String patientId) {
        return pseudonyms.containsKey(patientId + "/" + institutionId);
    }

    /** Those of the institutions that identified the participant. */
    public java.util.Collection<String> getIdentifiedInstitutionUids(String participantId,
            java.util.Collection<String> institutionUids) {
        java.util.Set<String> identified = server.standIn(ProfileServiceStandIn.class).identifiedBy
                .getOrDefault(participantId, java.util.Set.of());
        return institutionUids.stream().filter(identified::contains).toList();
    }
}
