// Stand-in for the platform's backend: ProStorage PatientManagementService (an institution's encrypted patients).
package standin.prostorage;

import com.jalmenex.life.common.exceptions.ElementNotFoundException;
import com.jalmenex.life.prostorage.api.PatientManagementService;
import com.jalmenex.life.prostorage.dto.PatientEncrypted;
import com.jalmenex.life.prostorage.dto.PatientIndexBlobEncrypted;
import com.jalmenex.life.prostorage.dto.PatientIndexEncrypted;
import org.joda.time.DateTime;
import standin.StandIn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps patients and their indices (index id = patient id) per institution; deleting marks them deleted. */
public class PatientManagementServiceStandIn extends StandIn<PatientManagementService> {

    private final Map<String, PatientEncrypted> patients = new ConcurrentHashMap<>();
    private final Map<String, PatientIndexBlobEncrypted> blobs = new ConcurrentHashMap<>();

    /** The caller's patient of that id, or null. */
    private PatientEncrypted mine(String id, Boolean includeDeleted) {
        PatientEncrypted p = id == null ? null : patients.get(id);
        return p == null || !p.getInstitutionId().equals(me())
                || (p.getDeletedOn() != null && !Boolean.TRUE.equals(includeDeleted)) ? null : p;
    }

    private List<PatientEncrypted> all() {
        String me = me();
        return patients.values().stream().filter(p -> p.getInstitutionId().equals(me)).toList();
    }

    private PatientEncrypted store(PatientEncrypted p, PatientEncrypted old) {
        DateTime now = DateTime.now();
        p.setInstitutionId(me());
        p.setModifiedOn(now);
        p.setObjVersion(old == null ? 0 : old.getObjVersion() + 1);
        if (old != null) {
            p.setExId(p.getExId() == null ? old.getExId() : p.getExId());
            p.setKeyInstitution(p.getKeyInstitution() == null ? old.getKeyInstitution() : p.getKeyInstitution());
            p.setSymmetricKeyInstitution(p.getSymmetricKeyInstitution() == null
                    ? old.getSymmetricKeyInstitution() : p.getSymmetricKeyInstitution());
        }
        PatientIndexEncrypted index = p.getPatientIndex() != null ? p.getPatientIndex() : old.getPatientIndex();
        index.setId(p.getId());
        index.setInstitutionId(p.getInstitutionId());
        index.setModifiedOn(now);
        p.setPatientIndex(index);
        patients.put(p.getId(), p);
        return p;
    }

    public Collection<PatientEncrypted> createPatients(Collection<PatientEncrypted> list) {
        List<PatientEncrypted> result = new ArrayList<>();
        for (PatientEncrypted p : list) {
            p.setId(UUID.randomUUID().toString());
            result.add(store(p, null));
        }
        return result;
    }

    public Collection<PatientEncrypted> updatePatients(Collection<PatientEncrypted> list) {
        List<PatientEncrypted> result = new ArrayList<>();
        for (PatientEncrypted p : list) {
            PatientEncrypted old = mine(p.getId(), false);
            if (old == null) {
                throw new ElementNotFoundException("no patient " + p.getId());
            }
            result.add(store(p, old));
        }
        return result;
    }

    public void deletePatients(Collection<String> ids) {
        for (String id : ids) {
            PatientEncrypted p = mine(id, false);
            if (p != null) {
                DateTime now = DateTime.now();
                p.setDeletedOn(now);
                p.setModifiedOn(now);
                p.getPatientIndex().setDeletedOn(now);
                p.getPatientIndex().setModifiedOn(now);
            }
        }
    }

    public List<String> deletePatientsByExId(Collection<String> exIds) {
        List<String> ids = findPatientsByExId(exIds).stream().map(PatientEncrypted::getId).toList();
        deletePatients(ids);
        return ids;
    }

    /** Since null: the live indices; otherwise those changed after since, deleted ones too; newest first. */
    public List<PatientIndexEncrypted> findAllPatientIndices(String institutionId, DateTime since) {
        return all().stream().map(PatientEncrypted::getPatientIndex)
                .filter(i -> since == null ? i.getDeletedOn() == null : i.getModifiedOn().isAfter(since))
                .sorted(Comparator.comparing(PatientIndexEncrypted::getModifiedOn).reversed()).toList();
    }

    /** Changed after since (all: null), leaving out the changes made by appId. */
    public Collection<PatientEncrypted> findChangedPatients(DateTime since, String appId) {
        return all().stream().filter(p -> (since == null || p.getModifiedOn().isAfter(since))
                && (appId == null || !appId.equals(p.getModifiedByAppId()))).toList();
    }

    public PatientIndexBlobEncrypted findPatientIndexBlob() {
        return blobs.get(me());
    }

    public DateTime findPatientIndexBlobModifiedOn() {
        PatientIndexBlobEncrypted blob = blobs.get(me());
        return blob == null ? null : blob.getModifiedOn();
    }

    public PatientIndexBlobEncrypted updatePatientIndexBlob(PatientIndexBlobEncrypted blob) {
        PatientIndexBlobEncrypted old = blobs.get(me());
        blob.setId(old == null ? UUID.randomUUID().toString() : old.getId());
        blob.setInstitutionId(me());
        blob.setModifiedOn(DateTime.now());
        blobs.put(me(), blob);
        return blob;
    }

    public Collection<PatientEncrypted> findPatientsByExId(Collection<String> exIds) {
        return all().stream().filter(p -> p.getDeletedOn() == null && exIds.contains(p.getExId())).toList();
    }

    /** In the order asked for; unknown (and, unless asked for, deleted) ones are left out. */
    public List<PatientEncrypted> findPatientsById(List<String> ids, Boolean includeDeleted) {
        return ids.stream().map(id -> mine(id, includeDeleted)).filter(Objects::nonNull).toList();
    }

    public PatientEncrypted getPatientById(String id, Boolean includeDeleted) {
        return mine(id, includeDeleted);
    }

    /** Whether the caller keeps a live patient with that (plain) cgmId. */
    public Map<String, Boolean> patientsExist(Collection<String> cgmIds) {
        Map<String, Boolean> result = new HashMap<>();
        List<PatientEncrypted> live = all().stream().filter(p -> p.getDeletedOn() == null).toList();
        for (String cgmId : cgmIds) {
            result.put(cgmId, live.stream().anyMatch(p -> cgmId.equals(p.getCgmId())));
        }
        return result;
    }
}
