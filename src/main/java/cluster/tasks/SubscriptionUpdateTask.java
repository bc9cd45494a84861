/*
 * Writes a new session for one client to session persistence, then reconciles the in-memory
 * tracker entry. If the caller's known client ref already equals the tracker entry, nothing is
 * written. When the stored and new sessions are both clean start but connected to different nodes,
 * the session is stored with the flag set and will messages are published for both nodes.
 * Otherwise it is stored with the flag clear.
 */
package cluster.tasks;

import client.ClientRef;
import app.clientsession.PersistenceService;
import persistence.ClientSessionPersistence;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import matcher.ExecutorProvider;
import matcher.IdTracker;
import session.ClientSession;

public class SubscriptionUpdateTask implements ExecutorProvider.Task {

    @NotNull
    private final String clientId;

    @NotNull
    private final ClientSession newSession;

    private final long sessionExpiry;

    @NotNull
    private final ClientSessionPersistence subscriptionStore;

    @NotNull
    private final PersistenceService subscriptionMapper;

    @NotNull
    private final IdTracker<String> sessionCache;

    /**
     * The caller's view of the tracker entry. Null means none was known, which makes the task
     * reset the entry instead of merging.
     */
    @Nullable
    private final ClientRef oldSession;

    @NotNull
    private final String nodeName;

    public SubscriptionUpdateTask(
            @NotNull final String clientId,
            @NotNull final ClientSession newSession,
            final long sessionExpiry,
            @NotNull final ClientSessionPersistence subscriptionStore,
            @NotNull final PersistenceService subscriptionMapper,
            @NotNull final IdTracker<String> sessionCache,
            @Nullable final ClientRef oldSession,
            @NotNull final String nodeName) {

        this.clientId = clientId;
        this.newSession = newSession;
        this.sessionExpiry = sessionExpiry;
        this.subscriptionStore = subscriptionStore;
        this.subscriptionMapper = subscriptionMapper;
        this.sessionCache = sessionCache;
        this.oldSession = oldSession;
        this.nodeName = nodeName;
    }

    public Void updateSession(int shard) {
        // getOrCreate runs first, so an entry exists even after the early return below.
        final var holder = sessionCache.getOrCreate(clientId);
        if (oldSession != null && oldSession.equals(holder)) {
            // session data is up to date in the session cache
            return null;
        }

        boolean hasConflict = false;
        // This local shadows the field: from here on, oldSession is the stored ClientSession and
        // this.oldSession is the client ref.
        final var oldSession = subscriptionStore.getClientSession(clientId);
        // Both sessions must be clean start. Stored on n1 and new on n2 sets the flag; stored on
        // n1 and new on n1, or either not clean start, does not.
        if (oldSession != null && oldSession.isCleanStart() && newSession.isCleanStart()) {
            if (!oldSession.getConnectedNode().equals(newSession.getConnectedNode())) {
                // transfer exists
                hasConflict = true;
                subscriptionStore.storeClientSession(clientId, newSession, sessionExpiry, shard, true);
                final var willExpiry = newSession.willExpiry();
                final var newNode = newSession.getConnectedNode();
                final var oldNode = oldSession.getConnectedNode();
                subscriptionMapper.publishWillMessage(clientId, newNode, willExpiry);
                // Both publishes use the new session's will expiry, first for the new node and
                // then for the old one.
                subscriptionMapper.publishWillMessage(clientId, oldNode, willExpiry);
            }
        }

        // Together with the branch above, exactly one store call happens on every run that passes
        // the early return.
        if (!hasConflict) {
            subscriptionStore.storeClientSession(clientId, newSession, sessionExpiry, shard, false);
        }

        if (this.oldSession == null) {
            // Without a known ref, the entry is reset for this node and no merge happens.
            sessionCache.reset(clientId, nodeName);
            return null;
        }

        // The caller's ref is merged into the tracker entry, which is then put back under the same
        // client id.
        holder.merge(this.oldSession);
        sessionCache.put(clientId, holder);

        return null;
    }

    @Override
    public Object doTask(int number) {
        return updateSession(number);
    }
}
