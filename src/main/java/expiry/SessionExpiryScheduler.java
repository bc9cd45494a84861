/*
 * Keeps one pending removal task per client id on a single daemon thread. When a task fires, it
 * asks the persistence service to remove that client's session locally. The map's monitor guards
 * the pending map and each task's own future, tying scheduling, replacement and the task's
 * clean-up together.
 */
package expiry;

import app.clientsession.PersistenceService;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Removes a client's session at the time its session expiry runs out. A later schedule for the same
 * client replaces the earlier one.
 */
@Singleton
public class SessionExpiryScheduler {

    private static final @NotNull Logger log = LoggerFactory.getLogger(SessionExpiryScheduler.class);

    private final @NotNull Provider<PersistenceService> persistence;
    private final @NotNull ConcurrentMap<String, ScheduledFuture<?>> pending = new ConcurrentHashMap<>();
    /**
     * One thread runs every removal in turn; as a daemon it does not keep the JVM alive.
     */
    private final @NotNull ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        final Thread thread = new Thread(r, "session-expiry");
        thread.setDaemon(true);
        return thread;
    });

    @Inject
    public SessionExpiryScheduler(final @NotNull Provider<PersistenceService> persistence) {
        this.persistence = persistence;
    }

    /**
     * @param expiryTime the time (epoch millis) the session expires at
     */
    public void schedule(final long expiryTime, final @NotNull String clientId) {
        // An expiry time that has already passed gives delay 0, so the task runs at once; an
        // expiry 5000 ms ahead gives 5000.
        final long delay = Math.max(0, expiryTime - System.currentTimeMillis());
        // A one-element array lets the task refer to its own future, which exists only after
        // schedule returns.
        final ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
        // The lock is held until the future is in self and in the map, so even a zero-delay task
        // waits and never reads an empty self.
        synchronized (pending) {
            self[0] = executor.schedule(() -> {
                synchronized (pending) {
                    // The two-argument remove drops the entry only if it still holds this task's
                    // future, so a newer schedule for the client stays in place.
                    pending.remove(clientId, self[0]);
                }
                try {
                    persistence.get().removeSessionLocally(clientId);
                } catch (final RuntimeException e) {
                    log.warn("Could not remove the expired session of client {}.", clientId, e);
                }
            }, delay, TimeUnit.MILLISECONDS);
            final ScheduledFuture<?> previous = pending.put(clientId, self[0]);
            if (previous != null) {
                // cancel(false) stops the replaced task if it has not started and does not
                // interrupt it if it has.
                previous.cancel(false);
            }
        }
    }
}
