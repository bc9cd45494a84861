/*
 * Handles the result of one part of a control center table's reload, such as the items from one
 * node or bucket. It stores the part's items in the table's persistence, advances the counter that
 * all parts of the reload share, and posts the progress on the event bus. Then it completes the
 * part's own future, or fails it when storing or the part itself failed.
 */
package persistence;

import app.persistence.EntityQuery;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import controlcenter.model.CountingEventBus;
import retainedhandlers.ClientConnectionModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stores one part of a control center table's reload (the items one node or bucket returned) in
 * the table's snapshot, and completes the part's future. The counter shared by all parts of the
 * reload tells when the last part arrived.
 */
public class CollectingCallback<T> implements FutureCallback<Set<T>> {

    private static final @NotNull Logger log = LoggerFactory.getLogger(CollectingCallback.class);

    private final @NotNull SettableFuture<Void> future;
    private final @NotNull EntityQuery<T> persistence;
    private final @NotNull CountingEventBus eventBus;
    private final @NotNull AtomicInteger loaded;
    private final @NotNull String kind;
    /**
     * The number of parts in the whole reload; the shared counter equals it after the last part
     * has been stored.
     */
    private final int expected;

    public CollectingCallback(final @NotNull SettableFuture<Void> future,
                              final @NotNull EntityQuery<T> persistence,
                              final @NotNull CountingEventBus eventBus,
                              final @NotNull AtomicInteger loaded,
                              final @NotNull String kind,
                              final int expected) {
        this.future = future;
        this.persistence = persistence;
        this.eventBus = eventBus;
        this.loaded = loaded;
        this.kind = kind;
        this.expected = expected;
    }

    @Override
    public void onSuccess(final @Nullable Set<T> items) {
        try {
            // A null or empty part stores nothing, but it still counts as arrived.
            if (items != null && !items.isEmpty()) {
                persistence.persist(items);
            }
            // The counter is advanced only after persist succeeds, so a part that fails to store
            // is never counted. With expected 3, the third stored part takes the count to 3 and
            // logs completion.
            final int count = loaded.incrementAndGet();
            eventBus.postEvent(new ClientConnectionModel(kind, count, expected));
            if (count == expected) {
                log.debug("Loaded all {} parts of the {} table ({} listeners).", expected, kind,
                        eventBus.getRegistrationCount().get());
            }
            future.set(null);
        } catch (final Exception e) {
            // Any exception from persisting or posting fails this part's future instead of
            // escaping into the executor that runs the callback.
            future.setException(e);
        }
    }

    @Override
    public void onFailure(final @NotNull Throwable t) {
        // A failed part leaves the shared counter unchanged, so the count never reaches expected
        // for that reload.
        log.debug("Loading a part of the {} table failed.", kind, t);
        future.setException(t);
    }
}
