package com.jalmenex.life.client;

import com.jalmenex.life.client.util.Cache;
import com.jalmenex.life.core.validation.LifePreconditions;
import com.jalmenex.life.pki.api.ParticipantService;
import com.jalmenex.life.pki.dto.Participant;
import com.jalmenex.life.pki.dto.PublicCredential;

import java.util.ArrayList;
import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * Service class that returns {@link Participant}s and {@link PublicCredential}s for their IDs.
 * Participants and credentials are remembered in logic internal caches.
 */
public class CachedParticipantServiceImpl implements CachedParticipantService{

    private final Cache<String, Participant> participantCache = new Cache<String, Participant>(50);
    private final Cache<String, PublicCredential> credentialCache = new Cache<String, PublicCredential>(50);
    private final ParticipantService proxy;

    private final Shell shell;
    /**
     * Stays null until the first server check, so that first check only records the server and
     * never clears the caches.
     */
    private String currentServer = null;

    /**
     * Creates the service. All received participants will be cached.
     * @param shell The shell that provides the current server.
     * @param proxy The remote {@link ParticipantService} used for cache misses.
     */
    public CachedParticipantServiceImpl(Shell shell, ParticipantService proxy) {
        this.proxy = proxy;
        this.shell = shell;
    }

    /**
     * Clears the caches when the server has changed since the last check.
     */
    private void checkCurrentServer() {
        String currentServer = shell.getServer();

        // The caches are cleared only when a server was recorded before and the current one
        // differs. A change to a null server also clears them, because equals(null) is false.
        if (this.currentServer != null && !this.currentServer.equals(currentServer)) {
            participantCache.clear();
            credentialCache.clear();
        }

        // Recorded after clearing, so the next call compares against this server.
        this.currentServer = currentServer;
    }

    /**
     * Returns a {@link Participant} 
     * 
     * @param id the ID of the {@link Participant} to return
     * @return The wanted {@link Participant}
     */
    @Override
    @Nonnull
    public Participant getParticipant(String id) {
        checkCurrentServer();

        // A miss is loaded from the proxy and cached under the requested id, not under the
        // returned participant's own id.
        Participant p = participantCache.get(id);

        if(p == null) {
            p = proxy.getParticipant(id);
            participantCache.put(id, p);
        }

        return p;
    }
    
    /**
     * Creates a {@link Participant} and returns the corresponding ID.
     * 
     * @param participant the {@link Participant} to create
     * @return The ID of the newly created {@link Participant}
     */
    @Override
    @Nonnull
    public String create(Participant participant) {
        String id = proxy.create(participant);
        // The caller's object is changed: it gets the id assigned by the proxy before it is cached
        // under that id.
        participant.setId(id);
        participantCache.put(id, participant);
        return id;
    }
    
    /**
     * Method to give a set of ids, collects a set fo participants
     * @param ids of types Collections
     */
    @Override
    public Collection<Participant> getParticipants(Collection<String> ids) {
        checkCurrentServer();

        // Cached hits come first and loaded participants follow, so the order can differ from ids.
        // For example, with ids [a, b, c] and only b cached, the result is [b, a, c] if the proxy
        // returns a before c. Duplicate ids add duplicate entries.
        Collection<Participant> result = new ArrayList<Participant>(ids.size());
        Collection<String> missing = new ArrayList<String>();

        for(String id : ids) {
            Participant p = participantCache.get(id);

            if(p != null) {
                result.add(p);
            } else {
                missing.add(id);
            }
        }

        if(!missing.isEmpty()) {
            Collection<Participant> loaded = proxy.getParticipants(missing);

            for(Participant p : loaded) {
                // Loaded participants are cached under their own ids, not under the ids that were
                // asked for.
                participantCache.put(p.getId(), p);
            }

            result.addAll(loaded);
        }

        return result;
    }

    /**
     * Collects the participants for the given ids; participants not in the cache are looked up remotely.
     * @param ids the participant ids
     */
    @Override
    public Collection<Participant> findParticipants(Collection<String> ids) {
        checkCurrentServer();

        Collection<Participant> result = new ArrayList<Participant>();
        Collection<String> missing = new ArrayList<String>();

        for(String id : ids) {
            Participant p = participantCache.get(id);

            if(p == null) {
                missing.add(id);
            } else {
                result.add(p);
            }
        }

        if(!missing.isEmpty()) {
            Collection<Participant> loaded = proxy.findParticipants(missing);

            for(Participant p : loaded) {
                // Null elements from the proxy are not cached, but they are still added to the
                // result, so it may contain nulls.
                if(p != null) {
                    participantCache.put(p.getId(), p);
                }
            }

            result.addAll(loaded);
        }

        return result;
    }

    /**
     * Returns the {@link PublicCredential} for the given participant ID.
     * @param id The participant ID for which the {@link PublicCredential} should be returned.
     * @return The {@link PublicCredential} for the given participant ID.
     */
    @Override
    public PublicCredential getCredential(String id) {
        // Credentials are cached per server as well, so a server change clears both caches.
        checkCurrentServer();

        PublicCredential c = credentialCache.get(id);

        if(c == null) {
            c = proxy.getCredential(id);
            credentialCache.put(id, c);
        }

        return c;
    }

    /**
     * Removes the {@link Participant} for the given ID from the cache.
     * 
     * @param id The {@link Participant} with the given ID will be removed from the cache.
     */
    public void removeParticipantFromCache(@Nonnull String id) {
        // Rejected before the cache is touched.
        LifePreconditions.checkNotNull(id, "The id should not be null.");

        participantCache.remove(id);
    }

	@Override
	public String getServiceName() {
		return "LegacyCachedParticipantService";
	}
}
