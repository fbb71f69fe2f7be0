// Stand-in for the platform's backend: MedicalData MedicalViewService (views of a patient's data, their records and accesses).
package standin.medicaldata;

import com.compugroup.vitax.crypto.CryptoEngine;
import com.jalmenex.life.common.exceptions.ElementNotFoundException;
import com.jalmenex.life.common.exceptions.NotAuthorizedException;
import com.jalmenex.life.medicaldata.api.MedicalViewService;
import com.jalmenex.life.medicaldata.dto.MedicalViewAccessEncrypted;
import com.jalmenex.life.medicaldata.dto.MedicalViewAccessFilter;
import com.jalmenex.life.medicaldata.dto.MedicalViewAccessStatus;
import com.jalmenex.life.medicaldata.dto.MedicalViewEncrypted;
import com.jalmenex.life.medicaldata.dto.MedicalViewFilter;
import com.jalmenex.life.medicaldata.dto.MedicalViewRecordEncrypted;
import org.joda.time.DateTime;
import standin.StandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class MedicalViewServiceStandIn extends StandIn<MedicalViewService> {

    private final Map<String, MedicalViewEncrypted> views = new LinkedHashMap<>();
    /** Records by view id, then by object id. */
    private final Map<String, Map<String, MedicalViewRecordEncrypted>> records = new LinkedHashMap<>();
    private final Map<String, MedicalViewAccessEncrypted> accesses = new LinkedHashMap<>();

    public synchronized MedicalViewEncrypted createMedicalView(MedicalViewEncrypted medicalView) {
        medicalView.setId(UUID.randomUUID().toString());
        medicalView.setCgmId(MedicalDataServiceStandIn.caller());
        views.put(medicalView.getId(), medicalView);
        records.put(medicalView.getId(), new LinkedHashMap<>());
        return medicalView;
    }

    public synchronized void deleteMedicalView(String id) {
        own(id);
        views.remove(id);
        records.remove(id);
    }

    public synchronized MedicalViewEncrypted findByCredential(String credentialId) {
        return accesses.values().stream().filter(a -> credentialId.equals(a.getCredentialId()))
                .map(a -> views.get(a.getMedicalViewId())).filter(Objects::nonNull).findFirst()
                .orElseThrow(() -> new ElementNotFoundException("no view for credential " + credentialId));
    }

    /** The views the caller may see (own ones, or those granted to the caller) that meet the filter. */
    public synchronized Collection<MedicalViewEncrypted> findMedicalViewsByFilter(MedicalViewFilter filter) {
        return views.values().stream().filter(v -> visible(v.getId())
                && (filter.getIds() == null || filter.getIds().contains(v.getId()))
                && (filter.getCgmId() == null || filter.getCgmId().equals(v.getCgmId()))
                && (filter.getType() == null || filter.getType() == v.getType())).toList();
    }

    /** The caller's own views whose normalized name equals one of those given, byte for byte. */
    public synchronized Collection<MedicalViewEncrypted> getMedicalViewsByNormalizedLabels(
            List<byte[]> normalizedLabelsEncrypted) {
        String me = MedicalDataServiceStandIn.caller();
        return views.values().stream().filter(v -> me.equals(v.getCgmId()) && v.getNameNormalizedEncrypted() != null
                && normalizedLabelsEncrypted.stream().anyMatch(l -> Arrays.equals(l, v.getNameNormalizedEncrypted())))
                .toList();
    }

    /** An access with a token made here; with a credential (fixed token) it is of status CREDENTIAL. */
    public synchronized MedicalViewAccessEncrypted createMedicalViewAccess(DateTime expiresOn, String credentialId,
            String medicalViewId, String recipientName) {
        MedicalViewAccessEncrypted a = new MedicalViewAccessEncrypted();
        a.setId(UUID.randomUUID().toString());
        a.setToken(CryptoEngine.toBase64(CryptoEngine.getSoftwareCrypt().random(12), true));
        a.setExpiresOn(expiresOn);
        a.setCredentialId(credentialId);
        a.setMedicalViewId(medicalViewId);
        a.setRequestName(recipientName);
        a.setOwnerCgmId(MedicalDataServiceStandIn.caller());
        a.setStatus(credentialId != null ? MedicalViewAccessStatus.CREDENTIAL : null);
        accesses.put(a.getId(), a);
        return a;
    }

    public synchronized void deleteMedicalViewAccess(String id) {
        ownAccess(id);
        accesses.remove(id);
    }

    /** The requester (logged in or not) names its public key for the access of that token. */
    public synchronized void requestAccess(String token, byte[] publicKey, String publicKeyFormat, String receiverName) {
        MedicalViewAccessEncrypted a = accesses.values().stream().filter(x -> token.equals(x.getToken())).findFirst()
                .orElseThrow(() -> new ElementNotFoundException("no access for that token"));
        a.setRequestPublicKey(publicKey);
        a.setRequestPublicKeyFormat(publicKeyFormat);
        a.setRequestName(receiverName);
        a.setRequestCgmId(session().participantId);
        a.setStatus(MedicalViewAccessStatus.REQUESTED);
    }

    public synchronized Collection<MedicalViewAccessEncrypted> findMedicalViewAccess(MedicalViewAccessFilter filter) {
        return accesses.values().stream().filter(a -> (filter.getIds() == null || filter.getIds().contains(a.getId()))
                && (filter.getToken() == null || filter.getToken().equals(a.getToken()))
                && (filter.getOwnerCgmId() == null || filter.getOwnerCgmId().equals(a.getOwnerCgmId()))
                && (filter.getRequestCgmId() == null || filter.getRequestCgmId().equals(a.getRequestCgmId())))
                .toList();
    }

    /** The owner grants: the view and the key copies for the requester and the owner are kept. */
    public synchronized MedicalViewAccessEncrypted grantAccess(MedicalViewAccessEncrypted access) {
        MedicalViewAccessEncrypted a = ownAccess(access.getId());
        own(access.getMedicalViewId());
        a.setMedicalViewId(access.getMedicalViewId());
        a.setRequestMedicalViewKeyEncrypted(access.getRequestMedicalViewKeyEncrypted());
        a.setOwnerMedicalViewKeySymEncrypted(access.getOwnerMedicalViewKeySymEncrypted());
        a.setStatus(MedicalViewAccessStatus.GRANTED);
        return a;
    }

    public synchronized void setRequestMedicalViewKeySymEncrypted(String accessId, byte[] keyEncrypted) {
        MedicalViewAccessEncrypted a = accesses.get(accessId);
        if (a == null || !Objects.equals(a.getRequestCgmId(), MedicalDataServiceStandIn.caller())) {
            throw new NotAuthorizedException("not the requester of access " + accessId);
        }
        a.setRequestMedicalViewKeySymEncrypted(keyEncrypted);
    }

    public synchronized Collection<MedicalViewRecordEncrypted> findMedicalViewRecords(String medicalViewId) {
        if (!visible(medicalViewId)) {
            throw new NotAuthorizedException("no access to view " + medicalViewId);
        }
        return new ArrayList<>(records.get(medicalViewId).values());
    }

    /** The records of the caller's own views for those objects. */
    public synchronized Collection<MedicalViewRecordEncrypted> getMedicalViewRecordsByMDOIds(Collection<String> mdoIds) {
        String me = MedicalDataServiceStandIn.caller();
        List<MedicalViewRecordEncrypted> result = new ArrayList<>();
        records.forEach((viewId, byMdo) -> {
            if (me.equals(views.get(viewId).getCgmId())) {
                byMdo.values().stream().filter(r -> mdoIds.contains(r.getMdoId())).forEach(result::add);
            }
        });
        return result;
    }

    /** Adds or replaces records; a timestamp (from a sync) becomes the view's recordsUpdatedOn. */
    public synchronized void syncMedicalViewRecords(String medicalViewId, Collection<MedicalViewRecordEncrypted> records,
            DateTime timestamp) {
        MedicalViewEncrypted view = own(medicalViewId);
        for (MedicalViewRecordEncrypted r : records) {
            r.setMedicalViewId(medicalViewId);
            this.records.get(medicalViewId).put(r.getMdoId(), r);
        }
        if (timestamp != null) {
            view.setRecordsUpdatedOn(timestamp);
        }
    }

    public synchronized void removeMedicalDataFromMedicalView(String medicalViewId, Collection<String> mdoIds) {
        own(medicalViewId);
        records.get(medicalViewId).keySet().removeAll(mdoIds);
    }

    /** The download URL of an object's content or thumbnail, for its owner or through an access to a view holding it. */
    public String getDownloadUrl(String mdoId, String thumbnailId, String medicalViewAccessId) {
        MedicalDataServiceStandIn mds = server.standIn(MedicalDataServiceStandIn.class);
        MedicalDataServiceStandIn.Entry e = mds.entry(mdoId);
        synchronized (this) {
            MedicalViewAccessEncrypted a = medicalViewAccessId == null ? null : accesses.get(medicalViewAccessId);
            boolean viaAccess = a != null && a.getMedicalViewId() != null
                    && a.getStatus() != MedicalViewAccessStatus.REQUESTED
                    && records.getOrDefault(a.getMedicalViewId(), Map.of()).containsKey(mdoId);
            if (!viaAccess && !Objects.equals(session().participantId, e.mdo.getOwner()) && records.entrySet().stream()
                    .noneMatch(r -> visible(r.getKey()) && r.getValue().containsKey(mdoId))) {
                throw new NotAuthorizedException("no access to " + mdoId);
            }
        }
        return mds.documentUrl(e, thumbnailId);
    }

    /** The view's encrypted key copy of that object, or null (also when the caller may not see the view). */
    synchronized byte[] recordKey(String medicalViewId, String mdoId) {
        MedicalViewRecordEncrypted r = records.getOrDefault(medicalViewId, Map.of()).get(mdoId);
        return r != null && visible(medicalViewId) ? r.getSymmetricMdoKeyEncrypted() : null;
    }

    /** Own views, and views with an access granted to the caller. */
    private boolean visible(String viewId) {
        MedicalViewEncrypted v = views.get(viewId);
        String me = session().participantId;
        return v != null && (Objects.equals(me, v.getCgmId()) || accesses.values().stream().anyMatch(
                a -> viewId.equals(a.getMedicalViewId()) && a.getStatus() == MedicalViewAccessStatus.GRANTED
                        && (a.getRequestCgmId() == null || a.getRequestCgmId().equals(me))));
    }

    private MedicalViewEncrypted own(String viewId) {
        MedicalViewEncrypted v = views.get(viewId);
        if (v == null || !v.getCgmId().equals(MedicalDataServiceStandIn.caller())) {
            throw new NotAuthorizedException("not the owner of view " + viewId);
        }
        return v;
    }

    private MedicalViewAccessEncrypted ownAccess(String id) {
        MedicalViewAccessEncrypted a = accesses.get(id);
        if (a == null || !a.getOwnerCgmId().equals(MedicalDataServiceStandIn.caller())) {
            throw new NotAuthorizedException("not the owner of access " + id);
        }
        return a;
    }
}
