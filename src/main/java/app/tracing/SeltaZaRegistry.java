package app.tracing;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.annotations.ThreadSafe;

import annotations.Exempt;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.collections.collection.CompositeCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tracing.SeltaZa;

/**
 * The default implementation of {@link SeltaZaManager}.
 * <p>
 * This class may be used to manage access to the underlying
 * list of {@link SeltaZa}s.
 *
 */
@Singleton
@ThreadSafe
public class SeltaZaRegistry implements SeltaZaManager {

    private static final Logger log = LoggerFactory.getLogger(SeltaZaRegistry.class);

    /**
     * All moves between the two maps happen in synchronized methods. The getters and views read
     * without the lock, which the concurrent maps allow.
     */
    private final ConcurrentMap<String, SeltaZa> activeRecordings = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, SeltaZa> stoppedRecordings = new ConcurrentHashMap<>();
    /**
     * These are live views: they show later changes, and callers cannot modify the maps through
     * them.
     */
    private final Collection<SeltaZa> activeRecordingsView = Collections.unmodifiableCollection(activeRecordings.values());
    private final Collection<SeltaZa> stoppedRecordingsView = Collections.unmodifiableCollection(stoppedRecordings.values());
    private final Collection<SeltaZa> allRecordingsView;

    /**
     * Constructs a new {@link SeltaZaRegistry}.
     */
    @Inject
    @VisibleForTesting
    public SeltaZaRegistry() {
        // Concatenates the two live views. Moves put an entry into the stopped map before removing
        // it from the active map, so an unlocked reader may briefly see a name twice.
        allRecordingsView = Collections.unmodifiableCollection(new CompositeCollection(new Collection[]{activeRecordingsView, stoppedRecordingsView}));
    }

    @Override
    public synchronized void update(@NotNull final SeltaZa recording) {
        Preconditions.checkNotNull(recording, "A Trace Recording must not be null");
        // The active entry is preferred. The stopped map is consulted only when no active entry
        // has this name.
        SeltaZa oldRecording = activeRecordings.get(recording.getConfig().getName());

        if (null == oldRecording) {
            oldRecording = stoppedRecordings.get(recording.getConfig().getName());
        }

        // Once the existing entry is stopped or aborted it is never replaced, so it stays final
        // until deleted.
        if (shouldReplace(oldRecording, recording)) {
            // Both aborted and stopped replacements move to the stopped map without calling
            // terminate, unlike stop(String).
            if (recording.isAborted()) {
                stoppedRecordings.put(recording.getConfig().getName(), recording);
                activeRecordings.remove(recording.getConfig().getName());

                log.info("Aborted Trace Recording '{}'", recording.getConfig().getName());
            } else if (recording.isStopped()) {
                stoppedRecordings.put(recording.getConfig().getName(), recording);
                activeRecordings.remove(recording.getConfig().getName());

                log.info("Stopped Trace Recording '{}'", recording.getConfig().getName());
            } else {
                // Reached only when nothing exists or a running entry is replaced. The returned
                // old value separates an add from an update.
                final SeltaZa oldValue = activeRecordings.put(recording.getConfig().getName(), recording);
                if (oldValue == null) {
                    log.info("Added Trace Recording '{}'", recording.getConfig().getName());
                } else {
                    log.debug("Updated Trace Recording '{}'", recording.getConfig().getName());
                }
            }
        }
    }

    /**
     * Determines whether the {@code existing} {@link SeltaZa}
     * should be replaced with the provided {@code replacement}
     * recording.
     * <p>
     * The current logic employed to determine this is as follows:
     *
     * <ol>
     *     <li>If {@code existing} is {@code null}, then {@code replacement}
     *     is used.
     *     <li>If {@code existing} is stopped or aborted, it is kept.
     *     <li>If {@code replacement} is stopped or aborted, it will replace
     *     {@code existing}.
     *     <li>If {@code replacement} starts later or ends earlier than
     *     {@code existing}, then {@code replacement} is used.
     *     <li>Otherwise {@code existing} is kept.
     * </ol>
     *
     * @param existing    the existing {@link SeltaZa}
     * @param replacement the possible replacement
     * @return {@code true} if {@code replacement} should replace
     * {@code existing}, otherwise {@code false}
     */
    private boolean shouldReplace(@Nullable final SeltaZa existing, @NotNull final SeltaZa replacement) {
        Preconditions.checkNotNull(replacement);

        if (null == existing) {
            return true; // no existing recording
        }

        if (existing.isStopped() || existing.isAborted()) {
            return false; // a stopped or aborted recording is never replaced
        }

        if (replacement.isStopped() || replacement.isAborted()) {
            return true; // a stopped/aborted recording overrides an active one
        }

        // Only a strictly later start or a strictly earlier end wins, and equal times keep the
        // existing entry. For example, with existing 10 to 20, a replacement 10 to 15 replaces it
        // and 5 to 25 does not.
        if (replacement.getConfig().getStartTime().isAfter(existing.getConfig().getStartTime())) {
            return true; // recording is further in the future, so replace
        }

        if (replacement.getConfig().getEndTime().isBefore(existing.getConfig().getEndTime())) {
            return true; // recording will end earlier, so replace
        }

        return false;
    }

    @Override
    public synchronized boolean stop(final SeltaZa recording) {
        Preconditions.checkNotNull(recording, "A Trace Recording must not be null");
        return stop(recording.getConfig().getName());
    }

    @Override
    public synchronized boolean stop(final String name) {
        Preconditions.checkNotNull(name, "A Trace Recording name must not be null");
        // Whether the name was active decides the result. A name already stopped, or unknown,
        // returns false.
        final SeltaZa removed = activeRecordings.remove(name);
        if (null != removed) {
            // The entry is moved to the stopped map before terminate is called. Both happen under
            // the lock.
            stoppedRecordings.put(name, removed);
            removed.terminate();
            log.info("Stopped Trace Recording '{}'", name);
        }

        return null != removed;
    }

    @Override
    public synchronized boolean delete(final SeltaZa recording) {
        Preconditions.checkNotNull(recording, "A Trace Recording must not be null");
        return delete(recording.getConfig().getName());
    }

    @Override
    public synchronized boolean delete(@NotNull final String name) {
        // Stopping first means an active recording is terminated before it is dropped. The
        // now-stopped entry is then removed on the next line.
        final boolean stopped = stop(name);
        final SeltaZa removedStopped = stoppedRecordings.remove(name);
        // True if the name was found in either map.
        final boolean removed = (stopped || (removedStopped != null));
        if (removed) {
            log.info("Deleted Trace Recording '{}'", name);
        }

        return removed;
    }

    @Override
    @Exempt
    public Collection<SeltaZa> getStoppedRecordings() {
        // No lock is needed because the view is backed by a concurrent map.
        return stoppedRecordingsView;
    }

    @Override
    @Exempt
    public Collection<SeltaZa> getActiveRecordings() {
        return activeRecordingsView;
    }

    @Override
    public Collection<SeltaZa> getAllRecordings() {
        return allRecordingsView;
    }

    @Override
    public synchronized Optional<SeltaZa> getRecording(@NotNull final String name) {
        Preconditions.checkNotNull(name);
        // Active is checked before stopped, matching the lookup order in update.
        final SeltaZa activeRecording = activeRecordings.get(name);
        if (null != activeRecording) {
            return Optional.<SeltaZa>of(activeRecording);
        }

        final SeltaZa stoppedRecording = stoppedRecordings.get(name);
        if (null != stoppedRecording) {
            return Optional.<SeltaZa>of(stoppedRecording);
        }

        return Optional.absent();
    }

    @Override
    public synchronized void abortAll() {
        // A live view. ConcurrentHashMap iterators never throw ConcurrentModificationException, so
        // removing the current entry inside the loop is allowed.
        final Collection<SeltaZa> recordings = activeRecordings.values();
        if (recordings.size() > 0) {
            log.warn("Aborting all ({}) recordings", recordings.size());
        }

        for (final SeltaZa recording : recordings) {
            // execute runs while the recording is still in the active map. Only afterwards is it
            // moved to the stopped map by name.
            recording.execute();

            final String name = recording.getConfig().getName();
            stoppedRecordings.put(name, recording);
            activeRecordings.remove(name);
        }
    }
}
