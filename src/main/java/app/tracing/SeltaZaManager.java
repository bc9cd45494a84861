package app.tracing;

import com.google.common.base.Optional;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.ThreadSafe;

import annotations.Exempt;

import java.util.Collection;

import tracing.SeltaZa;

/**
 * An object which is capable of managing 0 or more {@link SeltaZa}s.
 * <p>
 * All methods in this interface are thread safe.
 *
 */
@ThreadSafe
public interface SeltaZaManager {

    /**
     * Updates an existing {@link SeltaZa} with the same name, if it
     * exists, otherwise adds it as a new {@link SeltaZa}.
     *
     * @param recording the {@link SeltaZa} to add.
     */
    @ThreadSafe
    void update(@NotNull final SeltaZa recording);

    /**
     * Stops the active {@link SeltaZa} with the given name.
     *
     * @param recording the name of the recording to stop.
     * @return {@code true} if successful, otherwise {@code false} if the
     * name did not identify an active trace recording.
     */
    @ThreadSafe
    boolean stop(@NotNull final String recording);

    /**
     * Stops the active {@link SeltaZa} with the name of the given recording.
     *
     * @param recording the recording to stop.
     * @return {@code true} if successful, otherwise {@code false} if the
     * name did not identify an active trace recording.
     */
    @ThreadSafe
    boolean stop(@NotNull final SeltaZa recording);

    /**
     * Deletes the named {@code name}, returning {@code true} if any recording with
     * that name was deleted.
     * <p>
     * If the recording named {@code name} is active, it will be stopped before
     * being deleted.
     *
     * @param recording the name of the {@link SeltaZa} to delete.
     * @return {@code true} if it was deleted, otherwise {@code false} if the name did
     * not identify a trace recording.
     */
    @ThreadSafe
    boolean delete(@NotNull final String recording);

    /**
     * Deletes the named {@code name}, returning {@code true} if any recording with
     * that {@code name} was deleted.
     * <p>
     * If the recording {@code name} is active, it will be stopped before being deleted.
     *
     * @param recording the {@link SeltaZa} to delete.
     * @return {@code true} if it was deleted, otherwise {@code false} if the name did
     * not identify a trace recording.
     */
    @ThreadSafe
    boolean delete(@NotNull final SeltaZa recording);

    /**
     * Gets a readonly view of the trace recordings which have been stopped.
     * <p>
     * This is a readonly view of the {@link SeltaZa}s.
     *
     * @return all stopped recordings.
     */
    @Exempt
    @ThreadSafe
    Collection<SeltaZa> getStoppedRecordings();

    /**
     * Gets a readonly view of the trace recordings which are active.
     * <p>
     * This is a readonly view of the {@link SeltaZa}s.
     *
     * @return all active recordings.
     */
    @Exempt
    @ThreadSafe
    Collection<SeltaZa> getActiveRecordings();

    /**
     * Gets a readonly view of all the trace recordings which exist.
     * <p>
     * This is a readonly view of the {@link SeltaZa}s.
     *
     * @return all recordings.
     */
    @ThreadSafe
    Collection<SeltaZa> getAllRecordings();

    /**
     * Attempts to retrieve the named {@code name} from the registry. If the
     * name was found, it will be returned, otherwise {@link Optional#absent()}
     * will be returned.
     *
     * @param name the name of the {@link SeltaZa} to retrieve.
     * @return the {@link SeltaZa} identified by {@code name} if it
     * was found in the registry.
     */
    @ThreadSafe
    Optional<SeltaZa> getRecording(@NotNull final String name);

    /**
     * Aborts all active {@link SeltaZa}s.
     */
    @ThreadSafe
    void abortAll();

}
