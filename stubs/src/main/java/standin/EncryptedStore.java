// Stand-in for the platform's backend: a store of encrypted envelopes (payload, key slots, pseudonym) by id.
package standin;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.jalmenex.life.common.dto.AbstractEncrypted;
import com.jalmenex.life.common.exceptions.ElementNotFoundException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

/** Keeps envelopes in the order stored, each with the participant who stored it; answers copies. */
public class EncryptedStore<T extends AbstractEncrypted> {

    private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JodaModule())
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /** A kept envelope and who stored it. */
    public record Entry<T>(T value, String storedBy) {
    }

    private final Map<String, Entry<T>> entries = Collections.synchronizedMap(new LinkedHashMap<>());

    /** Keeps the envelope under a new random id and answers a copy. */
    public T add(T sent, String storedBy) {
        sent.setId(UUID.randomUUID().toString());
        entries.put(sent.getId(), new Entry<>(sent, storedBy));
        return StandIn.copy(sent);
    }

    /** Sets what the update sends over the kept envelope (keys not sent stay) and answers a copy. */
    public T update(T sent) {
        Entry<T> e = entry(sent.getId());
        try {
            MAPPER.readerForUpdating(e.value).readValue((com.fasterxml.jackson.databind.JsonNode) MAPPER.valueToTree(sent));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return StandIn.copy(e.value);
    }

    public Entry<T> entry(String id) {
        Entry<T> e = id == null ? null : entries.get(id);
        if (e == null) {
            throw new ElementNotFoundException("no such object: " + id);
        }
        return e;
    }

    public T remove(String id) {
        Entry<T> e = entries.remove(id);
        return e == null ? null : e.value;
    }

    /** The kept entries, oldest first. */
    public Stream<Entry<T>> entries() {
        synchronized (entries) {
            return List.copyOf(entries.values()).stream();
        }
    }

    /** Copies of the kept envelopes with that pseudonym, oldest first. */
    public Stream<T> byPseudo(byte[] pseudo) {
        return entries().map(Entry::value).filter(v -> pseudo != null && Arrays.equals(pseudo, v.getPseudo()))
                .map(StandIn::copy);
    }
}
