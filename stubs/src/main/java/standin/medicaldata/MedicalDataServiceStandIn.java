// Stand-in for the platform's backend: MedicalData MedicalDataService (medical data objects, classifications, documents).
package standin.medicaldata;

import com.jalmenex.life.common.dto.DataFilter;
import com.jalmenex.life.common.dto.KeyContainer;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.common.exceptions.ElementNotFoundException;
import com.jalmenex.life.common.exceptions.NotAuthorizedException;
import com.jalmenex.life.communication.dto.MessagingTemplateUseCase;
import com.jalmenex.life.communication.dto.Template;
import com.jalmenex.life.medicaldata.api.MedicalDataService;
import com.jalmenex.life.medicaldata.dto.AccessRight;
import com.jalmenex.life.medicaldata.dto.MdoReceipt;
import com.jalmenex.life.medicaldata.dto.MedicalDataFilter;
import com.jalmenex.life.medicaldata.dto.MedicalDataObject;
import com.jalmenex.life.medicaldata.dto.MedicalDataRecord;
import com.jalmenex.life.medicaldata.dto.MedicalDataSynchronization;
import com.jalmenex.life.medicaldata.dto.Privacy;
import com.jalmenex.life.medicaldata.dto.SubmittedMdo;
import com.jalmenex.life.medicaldata.dto.SymmetricKeyAndSignature;
import org.joda.time.DateTime;
import standin.StandIn;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class MedicalDataServiceStandIn extends StandIn<MedicalDataService> {

    /** What the platform keeps of a medical data object. */
    static final class Entry {
        MedicalDataObject mdo;
        Collection<byte[]> classifications = List.of();
        final Collection<byte[]> actionContexts = new ArrayList<>();
        String contentUrl;
        final Map<String, String> thumbnailUrls = new LinkedHashMap<>();
        /** Symmetric key copies supplemented by readers other than the owner. */
        final Map<String, byte[]> symmetricKeys = new HashMap<>();
        /** Earlier versions by objVersion. */
        final Map<Integer, MedicalDataObject> versions = new HashMap<>();
        DateTime modified = DateTime.now();
        boolean deleted;
    }

    /** The classification tree (category TYPE): id -> path, from the meta-model's types; plus the action contexts. */
    private final Map<String, String[]> types = new LinkedHashMap<>();
    private final Map<String, String[]> actionContexts = new LinkedHashMap<>();
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    /** Parent id -> ids of its children. */
    private final Map<String, Set<String>> children = new HashMap<>();

    public MedicalDataServiceStandIn() {
        for (String typeId : MetaModelServiceStandIn.TYPES.keySet()) {
            String[] p = typeId.toLowerCase().substring(1).split("/");
            List<String> path = new ArrayList<>(List.of("type"));
            path.addAll(Arrays.asList(p).subList("core".equals(p[0]) ? 1 : 0, p.length));
            if (!path.contains("thumbnail")) {
                types.put(UUID.randomUUID().toString(), path.toArray(String[]::new));
            }
        }
        // the SDK names no action context; one stands for those a platform would define
        actionContexts.put(UUID.randomUUID().toString(), new String[] {"actioncontext", "review"});
    }

    // ---- writes

    public synchronized MdoReceipt createEntry(MedicalDataObject mdo, Collection<byte[]> classifications,
            byte[] permissionsToken, byte[] content, Collection<byte[]> actionContexts, Map<String, byte[]> thumbnails) {
        String me = caller();
        if (mdo.getOwner() != null && !mdo.getOwner().equals(me) && !rights().hasInsertRight(mdo.getOwner(), me)) {
            throw new NotAuthorizedException("no right to insert data for " + mdo.getOwner());
        }
        Entry e = new Entry();
        mdo.setId(UUID.randomUUID().toString());
        mdo.setObjVersion(1);
        if (mdo.getCreator() == null) {
            mdo.setCreator(me);
        }
        clearReaderFields(mdo);
        e.mdo = mdo;
        e.classifications = classifications == null ? List.of() : classifications;
        if (actionContexts != null) {
            e.actionContexts.addAll(actionContexts);
        }
        storeDocuments(e, content, thumbnails);
        entries.put(mdo.getId(), e);
        return receipt(e, me);
    }

    /**
     * By owner, creator or holder of the owner's insert right: stored keys, owner, creator and classifications stay;
     * a stale objVersion is refused.
     */
    public synchronized MdoReceipt updateEntry(MedicalDataObject mdo, byte[] content, Map<String, byte[]> thumbnails,
            boolean deleteDocuments) {
        String me = caller();
        Entry e = entry(mdo.getId());
        if (!me.equals(e.mdo.getOwner()) && !me.equals(e.mdo.getCreator())
                && (e.mdo.getOwner() == null || !rights().hasInsertRight(e.mdo.getOwner(), me))) {
            throw new NotAuthorizedException("no right to update " + mdo.getId());
        }
        if (mdo.getObjVersion() != null && !mdo.getObjVersion().equals(e.mdo.getObjVersion())) {
            throw new BadStateException("version " + mdo.getObjVersion() + " is not the stored version "
                    + e.mdo.getObjVersion() + " of " + mdo.getId());
        }
        MedicalDataObject old = e.mdo;
        e.versions.put(old.getObjVersion(), old);
        MedicalDataObject merged = copy(old);
        merged.setObjVersion(old.getObjVersion() + 1);
        if (mdo.getExId() != null) {
            merged.setExId(mdo.getExId());
        }
        merged.setFuzzyTime(mdo.getFuzzyTime());
        merged.setMetaData(mdo.getMetaData());
        merged.setData(mdo.getData());
        merged.setSignature(mdo.getSignature());
        merged.setSignatureCredentials(mdo.getSignatureCredentials());
        if (mdo.getSymmetricSignatureOwner() != null && mdo.getSymmetricSignatureOwner().length > 0) {
            merged.setSymmetricSignatureOwner(mdo.getSymmetricSignatureOwner());
        }
        if (mdo.getSymmetricSignatureCreator() != null) {
            merged.setSymmetricSignatureCreator(mdo.getSymmetricSignatureCreator());
        }
        e.mdo = merged;
        if (deleteDocuments) {
            e.contentUrl = null;
            e.thumbnailUrls.clear();
            e.mdo.setSize(0);
        }
        storeDocuments(e, content, thumbnails);
        e.modified = DateTime.now();
        return receipt(e, null);
    }

    /** Creates (no id) and updates in record order; the receipts come back in the same order. */
    public List<MdoReceipt> createOrUpdateEntries(List<MedicalDataRecord> records, byte[] permissionsToken) {
        List<MdoReceipt> receipts = new ArrayList<>();
        for (MedicalDataRecord r : records) {
            receipts.add(r.getMdo().getId() == null
                    ? createEntry(r.getMdo(), r.getClassifications(), permissionsToken, r.getContent(), null,
                            r.getThumbnails())
                    : updateEntry(r.getMdo(), r.getContent(), r.getThumbnails(), r.getContent() != null));
        }
        return receipts;
    }

    public synchronized void supplementSymmetricMdoInfo(Set<SymmetricKeyAndSignature> keysAndSignatures) {
        String me = caller();
        for (SymmetricKeyAndSignature s : keysAndSignatures) {
            Entry e = entries.get(s.getMdoId());
            if (e == null || readable(e, me, null) == null) {
                continue;
            }
            boolean owner = me.equals(e.mdo.getOwner());
            if (s.getKey() != null) {
                if (owner && empty(e.mdo.getSymmetricKeyOwner())) {
                    e.mdo.setSymmetricKeyOwner(s.getKey());
                } else if (!owner) {
                    e.symmetricKeys.put(me, s.getKey());
                }
            }
            if (s.getSignature() != null && owner && empty(e.mdo.getSymmetricSignatureOwner())) {
                e.mdo.setSymmetricSignatureOwner(s.getSignature());
            }
        }
    }

    public void deleteEntry(String id, Boolean withHistory) {
        deleteEntries(List.of(id), withHistory);
    }

    public synchronized void deleteEntries(Collection<String> ids, Boolean withHistory) {
        String me = caller();
        List<Entry> doomed = new ArrayList<>();
        for (String id : ids) {
            Entry e = entry(id);
            if (!me.equals(e.mdo.getOwner()) && !me.equals(e.mdo.getCreator())) {
                throw new NotAuthorizedException("no right to delete " + id);
            }
            doomed.add(e);
        }
        for (Entry e : doomed) {
            e.deleted = true;
            e.modified = DateTime.now();
        }
    }

    public synchronized void deleteEntriesByExId(Collection<String> exIds, String creator, String owner,
            Boolean withHistory) {
        deleteEntries(byExId(exIds, creator, owner).stream().map(e -> e.mdo.getId()).toList(), withHistory);
    }

    // ---- reads

    public synchronized MedicalDataObject getEntry(String id) {
        MedicalDataObject m = readable(entry(id), caller(), null);
        if (m == null) {
            throw new NotAuthorizedException("no right to read " + id);
        }
        return m;
    }

    public Collection<MedicalDataObject> getEntries(MedicalDataFilter filter, DataFilter dataFilter) {
        return getEntriesByMultipleFilters(List.of(filter), dataFilter);
    }

    public synchronized Collection<MedicalDataObject> getEntriesByMultipleFilters(Collection<MedicalDataFilter> filters,
            DataFilter dataFilter) {
        String me = caller();
        Map<String, MedicalDataObject> result = new LinkedHashMap<>();
        for (MedicalDataFilter f : filters) {
            for (Entry e : live()) {
                if (!result.containsKey(e.mdo.getId()) && matches(e, f, me)) {
                    MedicalDataObject m = readable(e, me, f);
                    if (m != null) {
                        result.put(e.mdo.getId(), exclude(m, dataFilter));
                    }
                }
            }
        }
        return new ArrayList<>(result.values());
    }

    public synchronized Collection<MedicalDataObject> getAllEntries(Collection<byte[]> classifications, ListPage page) {
        MedicalDataFilter f = new MedicalDataFilter();
        f.setClassifications(classifications);
        return page(getEntriesByMultipleFilters(List.of(f), null), page);
    }

    /** Objects changed after {@code after}, and the ids of those deleted since. */
    public synchronized MedicalDataSynchronization synchronize(DateTime after, MedicalDataFilter filter,
            DataFilter dataFilter, ListPage page) {
        String me = caller();
        MedicalDataSynchronization sync = new MedicalDataSynchronization();
        sync.setCurrentTimestamp(DateTime.now());
        List<MedicalDataObject> changed = new ArrayList<>();
        List<String> deleted = new ArrayList<>();
        for (Entry e : entries.values()) {
            if (!e.modified.isAfter(after) || !matches(e, filter, me)) {
                continue;
            }
            if (e.deleted) {
                deleted.add(e.mdo.getId());
            } else {
                MedicalDataObject m = readable(e, me, filter);
                if (m != null) {
                    changed.add(exclude(m, dataFilter));
                }
            }
        }
        sync.setNewOrChangedMdos(page(changed, page));
        sync.setDeletedMdos(deleted);
        return sync;
    }

    /** The readable objects of those ids or external ids, with their keys and meta data but without data. */
    public synchronized Collection<MedicalDataObject> getMdoKeys(Collection<String> ids, Collection<String> exIds,
            String creator, String owner) {
        String me = caller();
        List<Entry> found = new ArrayList<>();
        if (ids != null) {
            ids.stream().map(entries::get).filter(e -> e != null && !e.deleted).forEach(found::add);
        }
        if (exIds != null) {
            found.addAll(byExId(exIds, creator, owner));
        }
        List<MedicalDataObject> result = new ArrayList<>();
        for (Entry e : found) {
            MedicalDataObject m = readable(e, me, null);
            if (m != null) {
                m.setData(null);
                result.add(m);
            }
        }
        return result;
    }

    public synchronized Collection<MedicalDataObject> getMdosByExId(Collection<String> exIds, String creator,
            String owner) {
        String me = caller();
        return byExId(exIds, creator, owner).stream().map(e -> readable(e, me, null)).filter(m -> m != null).toList();
    }

    /** The root and its children (deep: all its descendants), those the caller may read. */
    public synchronized Collection<MedicalDataObject> getMdosByHierarchy(String rootMdoId, boolean deep) {
        String me = caller();
        List<MedicalDataObject> result = new ArrayList<>(List.of(getEntry(rootMdoId)));
        List<String> next = new ArrayList<>(children.getOrDefault(rootMdoId, Set.of()));
        Set<String> seen = new HashSet<>(Set.of(rootMdoId));
        while (!next.isEmpty()) {
            String id = next.remove(0);
            if (seen.add(id)) {
                MedicalDataObject m = readable(id, me);
                if (m != null) {
                    result.add(m);
                }
                if (deep) {
                    next.addAll(children.getOrDefault(id, Set.of()));
                }
            }
        }
        return result;
    }

    /** Per child, its parents that the caller may read. */
    public synchronized Map<String, Collection<MedicalDataObject>> getParentMdosForChildren(
            Collection<String> childMdoIds) {
        String me = caller();
        Map<String, Collection<MedicalDataObject>> result = new HashMap<>();
        for (String child : childMdoIds) {
            result.put(child, children.entrySet().stream().filter(link -> link.getValue().contains(child))
                    .map(link -> readable(link.getKey(), me)).filter(m -> m != null).toList());
        }
        return result;
    }

    /** Links a child object to its parent: platform state that no SDK call sets (the SDK sends no links). */
    public synchronized void addChild(String parentMdoId, String childMdoId) {
        children.computeIfAbsent(parentMdoId, id -> new LinkedHashSet<>()).add(childMdoId);
    }

    // ---- classifications and permissions

    public Map<String, String[]> getClassificationsByCategory(List<String> categories) {
        Map<String, String[]> result = new LinkedHashMap<>();
        if (categories.contains("TYPE")) {
            result.putAll(types);
        }
        if (categories.contains("ACTIONCONTEXT")) {
            result.putAll(actionContexts);
        }
        return result;
    }

    /** Type names ("type.vitals") of classification ids (UUID bytes). */
    public Collection<String> getClassificationTypes(Collection<byte[]> classificationIds) {
        List<String> result = new ArrayList<>();
        for (byte[] id : classificationIds) {
            ByteBuffer b = ByteBuffer.wrap(id);
            String[] path = types.get(new UUID(b.getLong(), b.getLong()).toString());
            if (path != null) {
                result.add(String.join(".", path));
            }
        }
        return result;
    }

    public Collection<byte[]> getMedicalDataPermissions(byte[] permissionsToken) {
        return server.standIn(MedicalDataPermissionServiceStandIn.class)
                .classifications(com.compugroup.vitax.crypto.CryptoEngine.getSoftwareCrypt().sha256(permissionsToken));
    }

    // ---- documents

    /** The keys and download URL of an object's content ({@code documentId} null) or thumbnail ("id/thumbnails/t"). */
    public synchronized KeyContainer fillKeyContainer(String objectId, String documentId) {
        Entry e = entry(objectId);
        MedicalDataObject m = readable(e, caller(), null);
        if (m == null) {
            throw new NotAuthorizedException("no right to read " + objectId);
        }
        return keyContainer(m, m.getCurrentUserKey(), m.getCurrentUserSymmetricKey(), documentUrl(e, documentId));
    }

    public synchronized KeyContainer fillAdHocKeyContainer(byte[] adHocId, byte[] adHocTokenId) {
        Entry e = adHoc(adHocId, adHocTokenId);
        KeyContainer k = keyContainer(e.mdo, e.mdo.getKeyAdHoc(), null, e.contentUrl);
        k.setCurrentUser(null);
        return k;
    }

    public synchronized KeyContainer fillKeyContainerForSubmission(String submissionId, String mdoId, Integer version) {
        String me = caller();
        SubmittedMdo s = server.standIn(SubmissionServiceStandIn.class).submittedMdo(submissionId, mdoId, me);
        if (s == null) {
            throw new NotAuthorizedException("no submission " + submissionId + " of " + mdoId + " for the caller");
        }
        Entry e = entry(mdoId);
        return keyContainer(e.mdo, s.getEncryptedMdoKey(), null, e.contentUrl);
    }

    // ---- ad-hoc objects

    public synchronized MedicalDataObject getAdHocMdo(byte[] adHocId, byte[] adHocTokenId) {
        return copy(adHoc(adHocId, adHocTokenId).mdo);
    }

    /** The patient takes an ad-hoc object: it gets an owner and the owner's key copies. */
    public synchronized MdoReceipt acquireAdHocMdo(MedicalDataObject mdo, Collection<byte[]> classifications) {
        String me = caller();
        Entry e = adHoc(mdo.getAdHocId(), mdo.getAdHocTokenId());
        e.mdo.setOwner(me);
        e.mdo.setAsymmetricKeyOwner(mdo.getAsymmetricKeyOwner());
        e.mdo.setSymmetricKeyOwner(mdo.getSymmetricKeyOwner());
        e.mdo.setSymmetricSignatureOwner(mdo.getSymmetricSignatureOwner());
        e.mdo.setAdHocId(null);
        e.mdo.setAdHocTokenId(null);
        e.mdo.setKeyAdHoc(null);
        e.classifications = classifications;
        e.modified = DateTime.now();
        return receipt(e, me);
    }

    // ---- for the other stand-ins of this module

    /** The stored object of that id (not deleted), or ElementNotFoundException. */
    synchronized Entry entry(String id) {
        Entry e = id == null ? null : entries.get(id);
        if (e == null || e.deleted) {
            throw new ElementNotFoundException("no medical data object " + id);
        }
        return e;
    }

    /** The owner or creator drops those action contexts from those objects. */
    synchronized void removeActionContexts(Collection<String> mdoIds, Collection<byte[]> contexts) {
        String me = caller();
        for (String id : mdoIds) {
            Entry e = entry(id);
            if (!me.equals(e.mdo.getOwner()) && !me.equals(e.mdo.getCreator())) {
                throw new NotAuthorizedException("no right to change " + id);
            }
            e.actionContexts.removeIf(c -> contexts.stream().anyMatch(x -> Arrays.equals(x, c)));
            e.modified = DateTime.now();
        }
    }

    /** A copy of the stored object for an emergency reader: its only key copy is the one given (as owner's). */
    synchronized MedicalDataObject copyWithSymmetricKey(String id, byte[] symmetricKey) {
        MedicalDataObject m = copy(entry(id).mdo);
        m.setCurrentUserSymmetricKey(symmetricKey);
        m.setSymmetricKeyOwner(symmetricKey);
        m.setAsymmetricKeyOwner(null);
        m.setSymmetricKeyCreator(null);
        m.setAsymmetricKeyCreator(null);
        return m;
    }

    synchronized String documentUrl(Entry e, String documentId) {
        String url = documentId == null ? e.contentUrl
                : e.thumbnailUrls.get(documentId.substring(documentId.lastIndexOf('/') + 1));
        if (url == null) {
            throw new ElementNotFoundException("no document " + (documentId == null ? e.mdo.getId() : documentId));
        }
        return url;
    }

    // ---- helpers

    /**
     * The object as that reader gets it, with the key fields filled from the reader's copy (owner, creator, access
     * right, view record or submission), or null if the reader has none.
     */
    private MedicalDataObject readable(Entry e, String me, MedicalDataFilter f) {
        Integer version = f == null || f.getMdoIdToVersion() == null ? null : f.getMdoIdToVersion().get(e.mdo.getId());
        MedicalDataObject stored = version == null || version.equals(e.mdo.getObjVersion()) ? e.mdo
                : e.versions.get(version);
        if (stored == null) {
            return null;
        }
        MedicalDataObject m = copy(stored);
        if (f != null && f.getMedicalViewId() != null) {
            byte[] key = server.standIn(MedicalViewServiceStandIn.class).recordKey(f.getMedicalViewId(), m.getId());
            m.setCurrentUserSymmetricKey(key);
            return key == null ? null : m;
        }
        m.setCurrentUser(me);
        if (f != null && f.getSubmissionId() != null) {
            SubmittedMdo s = server.standIn(SubmissionServiceStandIn.class).submittedMdo(f.getSubmissionId(), m.getId(), me);
            m.setCurrentUserKey(s == null ? null : s.getEncryptedMdoKey());
            return s == null ? null : m;
        }
        if (me.equals(m.getOwner())) {
            m.setCurrentUserKey(m.getAsymmetricKeyOwner());
            m.setCurrentUserSymmetricKey(empty(m.getSymmetricKeyOwner()) ? e.symmetricKeys.get(me) : m.getSymmetricKeyOwner());
        } else if (me.equals(m.getCreator())) {
            m.setCurrentUserKey(m.getAsymmetricKeyCreator());
            m.setCurrentUserSymmetricKey(m.getSymmetricKeyCreator());
        } else {
            AccessRight right = rights().accessRight(me, m.getId());
            if (right == null) {
                return null;
            }
            m.setCurrentUserKey(right.getAsymmetricKey());
            m.setCurrentUserSymmetricKey(e.symmetricKeys.get(me));
        }
        return m;
    }

    /** The stored object of that id as the reader gets it, or null if it is gone or the reader has no key copy. */
    private MedicalDataObject readable(String id, String me) {
        Entry e = entries.get(id);
        return e == null || e.deleted ? null : readable(e, me, null);
    }

    /**
     * Whether an object meets a filter: owner (none given: any the caller may read), classifications and action
     * contexts (any of), creators, ids, view and submission; with the privacy filter, objects denied to all are left
     * out. Dates and the permissions token are left to the client.
     */
    private boolean matches(Entry e, MedicalDataFilter f, String me) {
        MedicalDataObject m = e.mdo;
        return (f.getOwner() == null || f.getOwner().equals(m.getOwner()))
                && (f.getOwner() != null || f.getSubmissionId() != null || f.getMedicalViewId() != null
                        || f.getMdoIds() != null || f.getMdoIdToVersion() != null || me.equals(m.getOwner()))
                && anyOf(f.getClassifications(), e.classifications) && anyOf(f.getActionContexts(), e.actionContexts)
                && (f.getCreators() == null || f.getCreators().contains(m.getCreator()))
                && (f.getMdoIds() == null || f.getMdoIds().contains(m.getId()))
                && (f.getMdoIdToVersion() == null || f.getMdoIdToVersion().containsKey(m.getId()))
                && (!f.isApplyPrivacyFilter() || rights().privacy(m.getId(), null) != Privacy.DENY);
    }

    private static boolean anyOf(Collection<byte[]> wanted, Collection<byte[]> have) {
        return wanted == null || wanted.stream().anyMatch(w -> have.stream().anyMatch(h -> Arrays.equals(w, h)));
    }

    private List<Entry> live() {
        return entries.values().stream().filter(e -> !e.deleted).toList();
    }

    private List<Entry> byExId(Collection<String> exIds, String creator, String owner) {
        return live().stream().filter(e -> exIds.contains(e.mdo.getExId())
                && (creator == null || creator.equals(e.mdo.getCreator()))
                && (owner == null || owner.equals(e.mdo.getOwner()))).toList();
    }

    private Entry adHoc(byte[] adHocId, byte[] adHocTokenId) {
        return live().stream().filter(e -> e.mdo.getAdHocId() != null && Arrays.equals(adHocId, e.mdo.getAdHocId())
                && Arrays.equals(adHocTokenId, e.mdo.getAdHocTokenId())).findFirst()
                .orElseThrow(() -> new ElementNotFoundException("no ad-hoc medical data object"));
    }

    /** Keeps content and thumbnails as blobs; empty thumbnails keep the stored ones. The size is the content's. */
    private void storeDocuments(Entry e, byte[] content, Map<String, byte[]> thumbnails) {
        if (content != null) {
            e.contentUrl = server.storeBlob(content);
            e.mdo.setSize(plainLength(content));
        }
        if (thumbnails != null) {
            thumbnails.forEach((id, bytes) -> {
                if (bytes.length > 0) {
                    e.thumbnailUrls.put(id, server.storeBlob(bytes));
                }
            });
        }
    }

    /** The longest plaintext an AES payload (4-byte header, 16-byte IV, padded CBC) can hold. */
    private static int plainLength(byte[] encrypted) {
        return Math.max(0, encrypted.length - 20 - 1);
    }

    private MdoReceipt receipt(Entry e, String creator) {
        MdoReceipt r = new MdoReceipt();
        r.setId(e.mdo.getId());
        r.setObjVersion(e.mdo.getObjVersion());
        if (creator != null && e.mdo.getOwner() != null) {
            r.setTakeRights(rights().takeRights(e.mdo.getOwner(), creator));
        }
        Map<MessagingTemplateUseCase, Template> templates = new EnumMap<>(MessagingTemplateUseCase.class);
        for (MessagingTemplateUseCase useCase : List.of(MessagingTemplateUseCase.FINDINGS_NOTIFICATION,
                MessagingTemplateUseCase.MEDICATION_DATA_NOTIFICATION,
                MessagingTemplateUseCase.MEDICATION_DATA_NOTIFICATION_E_REZEPT,
                MessagingTemplateUseCase.MEDICATION_PLAN_NOTIFICATION)) {
            templates.put(useCase, server.standIn(standin.messaging.TemplateServiceStandIn.class).template(useCase.name()));
        }
        r.setTemplates(templates);
        return r;
    }

    private KeyContainer keyContainer(MedicalDataObject m, byte[] currentUserKey, byte[] currentUserSymmetricKey,
            String url) {
        KeyContainer k = new KeyContainer();
        k.setOwner(m.getOwner());
        k.setCreator(m.getCreator());
        k.setCurrentUser(session().participantId);
        k.setAsymmetricKeyOwner(m.getAsymmetricKeyOwner());
        k.setSymmetricKeyOwner(m.getSymmetricKeyOwner());
        k.setAsymmetricKeyCreator(m.getAsymmetricKeyCreator());
        k.setSymmetricKeyCreator(m.getSymmetricKeyCreator());
        k.setAsymmetricKeyCurrentUser(currentUserKey);
        k.setSymmetricKeyCurrentUser(currentUserSymmetricKey);
        k.setDocumentUrl(url);
        k.setExpires(3600);
        return k;
    }

    private static MedicalDataObject exclude(MedicalDataObject m, DataFilter dataFilter) {
        if (dataFilter != null && dataFilter.getExcludes() != null && dataFilter.getExcludes().contains("data")) {
            m.setData(null);
        }
        return m;
    }

    private static <T> List<T> page(Collection<T> all, ListPage page) {
        int start = page == null || page.getStart() == null ? 0 : page.getStart();
        int rows = page == null || page.getRows() == null ? Integer.MAX_VALUE : page.getRows();
        return all.stream().skip(start).limit(rows).collect(Collectors.toList());
    }

    private static void clearReaderFields(MedicalDataObject m) {
        m.setCurrentUser(null);
        m.setCurrentUserKey(null);
        m.setCurrentUserSymmetricKey(null);
    }

    private static boolean empty(byte[] b) {
        return b == null || b.length == 0;
    }


    /** The participant id of the caller, who must be logged in. */
    static String caller() {
        String id = standin.StandInServer.session().participantId;
        if (id == null) {
            throw new com.jalmenex.life.common.exceptions.NotLoggedInException("not logged in");
        }
        return id;
    }

    private RightsServiceStandIn rights() {
        return server.standIn(RightsServiceStandIn.class);
    }
}
