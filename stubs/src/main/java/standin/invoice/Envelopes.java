// Stand-in for the platform's backend: copies, merges and per-reader keys of the encrypted invoice-family objects.
package standin.invoice;

import standin.StandIn;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.common.exceptions.NotAuthorizedException;
import com.jalmenex.life.invoice.dto.AbstractInvoiceEncrypted;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/** Helpers shared by the invoice stand-ins. */
final class Envelopes {

    private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JodaModule())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private static final Set<String> READER_KEYS = Set.of("currentUserKey", "currentUserSymmetricKey");
    private static final Set<String> OWNER_KEYS = Set.of("keyOwner", "symmetricKeyOwner");
    private static final Set<String> CREATOR_KEYS = Set.of("keyCreator", "symmetricKeyCreator");
    private static final Set<String> FIXED = Set.of("id", "ownerId", "creatorId", "createdOn", "objVersion");

    private Envelopes() {
    }

    /**
     * A copy of the stored object for the reader: owner, creator, or (with recipientKey) the recipient of a right;
     * for anybody else without key fields.
     */
    static <T extends AbstractInvoiceEncrypted> T forReader(T stored, String reader, byte[] recipientKey) {
        T c = StandIn.copy(stored);
        c.setCurrentUserKey(null);
        c.setCurrentUserSymmetricKey(null);
        if (reader != null && reader.equals(c.getOwnerId())) {
            c.setCurrentUserKey(c.getKeyOwner());
            c.setCurrentUserSymmetricKey(c.getSymmetricKeyOwner());
        } else if (reader != null && reader.equals(c.getCreatorId())) {
            c.setCurrentUserKey(c.getKeyCreator());
            c.setCurrentUserSymmetricKey(c.getSymmetricKeyCreator());
        } else {
            c.setCurrentUserKey(recipientKey);
        }
        return c;
    }

    /** A new object as stored: fresh id, version 1, creation time, the caller as creator, no reader keys. */
    static <T extends AbstractInvoiceEncrypted> T created(T sent, String creator) {
        T c = StandIn.copy(sent);
        c.setId(java.util.UUID.randomUUID().toString());
        c.setObjVersion(1);
        c.setCreatedOn(org.joda.time.DateTime.now());
        c.setModifiedOn(c.getCreatedOn());
        c.setCreatorId(creator);
        if (c.getOwnerId() == null) {
            c.setOwnerId(creator);
        }
        c.setCurrentUserKey(null);
        c.setCurrentUserSymmetricKey(null);
        return c;
    }

    /** Only the owner or the creator change an object. */
    static void checkWriter(AbstractInvoiceEncrypted stored, String caller) {
        if (caller == null || !caller.equals(stored.getOwnerId()) && !caller.equals(stored.getCreatorId())) {
            throw new NotAuthorizedException("not the owner or creator of " + stored.getId());
        }
    }

    /**
     * The stored object with the update written over it: the named properties only, or (properties null) every
     * property the update sends; key copies only those of the caller's own role; id, owner, creator and creation
     * time never. The version goes up.
     */
    @SuppressWarnings("unchecked")
    static <T extends AbstractInvoiceEncrypted> T merge(T stored, T update, Collection<String> properties,
            String caller) {
        ObjectNode target = MAPPER.valueToTree(stored);
        ObjectNode source = MAPPER.valueToTree(update);
        source.fieldNames().forEachRemaining(name -> {
            boolean sent = properties == null ? !source.get(name).isNull() : properties.contains(name);
            boolean allowed = !FIXED.contains(name) && !READER_KEYS.contains(name)
                    && (!OWNER_KEYS.contains(name) || caller.equals(stored.getOwnerId()))
                    && (!CREATOR_KEYS.contains(name) || caller.equals(stored.getCreatorId()));
            if (sent && allowed) {
                target.set(name, source.get(name));
            }
        });
        T merged = (T) MAPPER.convertValue(target, stored.getClass());
        merged.setObjVersion(stored.getObjVersion() == null ? 1 : stored.getObjVersion() + 1);
        merged.setModifiedOn(org.joda.time.DateTime.now());
        return merged;
    }

    /** The page of the list that listPage asks for (all for null). */
    static <T> List<T> page(List<T> all, ListPage listPage) {
        if (listPage == null) {
            return all;
        }
        int start = listPage.getStart() == null ? 0 : Math.min(listPage.getStart(), all.size());
        int end = listPage.getRows() == null ? all.size() : Math.min(start + listPage.getRows(), all.size());
        return all.subList(start, end);
    }
}
