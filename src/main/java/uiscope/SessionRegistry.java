package uiscope;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.ThreadSafe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

/**
 * A SessionRegistry allows registering and destroying listeners for session objects, identified by
 * their unique session id.
 */
@Singleton
@ThreadSafe
public class SessionRegistry {
    @NotNull
    private final Map<String, List<DestroyListener>> listeners = new ConcurrentHashMap<>();

    /**
     * Registers a destroy listener for the given session id.
     *
     * @param sessionId the vaadin session id
     * @param listener  the listener will be called when the session with the given id is destroyed
     */
    public void addListener(@NotNull final String sessionId, @NotNull final DestroyListener listener) {
        // compute runs atomically per key, so two registrations for the same session id at once
        // cannot lose a listener. Duplicate listeners are kept and each copy is called.
        listeners.compute(sessionId, (String key, List<DestroyListener> destroyListeners) -> {
            if (destroyListeners == null) {
                final List<DestroyListener> l = new ArrayList<>();
                l.add(listener);
                return l;
            } else {
                destroyListeners.add(listener);
                return destroyListeners;
            }
        });
    }

    /**
     * Destroys the session with the given session id. All listeners for this session will be called.
     *
     * @param sessionId the vaadin session id
     */
    public void destroySession(@NotNull final String sessionId) {
        // The list is removed before any listener runs, so each listener fires at most once, even
        // if destroySession is called twice or concurrently. An unknown id does nothing.
        final List<DestroyListener> removedListeners = listeners.remove(sessionId);
        if (removedListeners != null) {
            removedListeners.forEach(DestroyListener::onSessionDestroyed);
        }
    }

    /**
     * Removes the session without calling its listeners.
     *
     * @param sessionId the vaadin session id
     */
    public void removeSession(@NotNull final String sessionId) {
        // Listeners are dropped without being called, and a later destroySession for this id finds
        // nothing to run.
        listeners.remove(sessionId);
    }

    @FunctionalInterface
    public interface DestroyListener {
        /**
         * Called when the vaadin session has been destroyed.
         */
        void onSessionDestroyed();
    }
}
