package com.jalmenex.life.client;

import com.jalmenex.life.client.util.Pair;
import com.jalmenex.life.core.LifeService;
import com.jalmenex.life.participant.dto.ParticipantTodo;
import org.joda.time.DateTime;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.Set;

public interface PatientService extends LifeService {
    /**
     * These are the rights grantAccess hands out, and callers pass any subset of them as a Set.
     */
    enum AccessRights { PSEUDONYMS, MDO_READ, MDO_INSERT, MDO_CLASSIFICATION }

    byte[] calculateClassificationKey(String patientId) throws GeneralSecurityException;
    void processTodos();
    /**
     * Going by the parameter name, each Pair holds a patient cgm id first and an appointment id
     * second.
     */
    Collection<ParticipantTodo> createAppointmentTodos(Collection<Pair<String, String>> patientCgmIdAppointmentIdPairs);
    ParticipantTodo createPseudonymAccessTodo(String fromPatientCgmId, String forCgmId);
    void createPseudonymAccess(String institutionId);
    void grantAccess(Collection<String> institutionIds, Set<AccessRights> accessRights, DateTime from, DateTime until, boolean ignorePracticeGroupMember, boolean createInstitutionContacts);
    byte[] findPatientPseudonym(String patientId);
    Collection<ParticipantTodo> createRestoreRightsTodos(Collection<String> custodianClientIds, String custodianCgmUid, DateTime resetAt);
}
