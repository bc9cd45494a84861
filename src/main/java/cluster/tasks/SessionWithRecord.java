package cluster.tasks;

import app.clientsession.PersistenceService;
import client.ClientRef;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import matcher.ExecutorProvider;
import matcher.VectorClockStore;
import session.ClientSession;
import sessionstore.LocalClientSessionStore;

/**
 * A replicated session write, run on the key's bucket: the incoming session replaces the stored one
 * when its clock is newer; with concurrent clocks the stored session is kept (unless there is none,
 * or the incoming one is clean-start and the stored one not) and the clocks are merged and bumped for
 * this node. An older or equal clock is a stale or duplicate copy and is dropped.
 */
public class SessionWithRecord implements ExecutorProvider.Task {

    private final @NotNull String clientId;
    private final @NotNull ClientSession session;
    private final long creationDate;
    private final @NotNull LocalClientSessionStore sessionStore;
    private final @NotNull PersistenceService persistence;
    private final @NotNull VectorClockStore<String> vectorClocks;
    private final @NotNull ClientRef vectorClock;
    private final @NotNull String localNode;

    public SessionWithRecord(final @NotNull String clientId,
                             final @NotNull ClientSession session,
                             final long creationDate,
                             final @NotNull LocalClientSessionStore sessionStore,
                             final @NotNull PersistenceService persistence,
                             final @NotNull VectorClockStore<String> vectorClocks,
                             final @NotNull ClientRef vectorClock,
                             final @NotNull String localNode) {
        this.clientId = clientId;
        this.session = session;
        this.creationDate = creationDate;
        this.sessionStore = sessionStore;
        this.persistence = persistence;
        this.vectorClocks = vectorClocks;
        this.vectorClock = vectorClock;
        this.localNode = localNode;
    }

    public @NotNull PersistenceService getPersistence() {
        return persistence;
    }

    @Override
    public Object doTask(final int bucket) {
        final ClientRef persistedVectorClock = vectorClocks.get(clientId);
        if (vectorClock.isBefore(persistedVectorClock) || vectorClock.equals(persistedVectorClock)) {
            return null;
        }
        if (persistedVectorClock.isBefore(vectorClock)) {
            sessionStore.put(clientId, session, creationDate, bucket);
            vectorClocks.put(clientId, vectorClock);
            return null;
        }
        final ClientSession persistedSession = sessionStore.get(clientId, bucket);
        if (persistedSession == null || (!persistedSession.isCleanStart() && session.isCleanStart())) {
            sessionStore.put(clientId, session, creationDate, bucket);
        }
        persistedVectorClock.merge(vectorClock);
        persistedVectorClock.increment(localNode);
        vectorClocks.put(clientId, persistedVectorClock);
        return null;
    }
}
