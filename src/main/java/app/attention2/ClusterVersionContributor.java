/*
 * Asks the cluster store, using this node's version, whether the cluster's versions disagree, and
 * adds a warning event to the caller's list when they do. One event object is shared by every
 * call. An atomic flag remembers whether the previous check found a mismatch, so the warn log and
 * the timestamp refresh happen only when the state changes to mismatch, and the info log only when
 * it changes back. The result arrives asynchronously through a future that completes after the
 * list has been updated.
 */
package app.attention2;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import storage.DataDirectory;
import cluster4.ClusterStore;
import controlcenter.ControlCenterExecutor;
import dashboard.metrics.DashboardEvent;
import dashboard.metrics.EventLevel;
import dashboard.metrics.EventType;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ClusterVersionContributor implements AttentionContributor {
    private static final Logger logger = LoggerFactory.getLogger(ClusterVersionContributor.class);

    @NotNull
    private final ClusterStore clusterService;

    @NotNull
    private final String hiveMqVersion;

    @NotNull
    private final ListeningExecutorService executor;
    /**
     * Created once in the constructor and mutated later, so every list that gets the warning holds
     * this same instance.
     */
    @NotNull
    private final DashboardEvent versionMismatchMessage;
    /**
     * Starts false; it becomes true on the first mismatch and false again on the first later check
     * without one.
     */
    private final AtomicBoolean mismatchActive = new AtomicBoolean();

    @Inject
    public ClusterVersionContributor(
            final @NotNull ClusterStore clusterService,
            final @NotNull DataDirectory dataDirectory,
            final @ControlCenterExecutor @NotNull ListeningExecutorService executor) {
        this.clusterService = clusterService;
        // Read once at construction; the same value is passed to every later check.
        this.hiveMqVersion = dataDirectory.getHiveMqVersion();
        this.executor = executor;
        versionMismatchMessage = new DashboardEvent(
                System.currentTimeMillis(),
                "One or more cluster nodes have different HiveMQ versions.<br/>The HiveMQ Control Center may not work as expected until every version is the same.",
                EventLevel.WARN, EventType.CONNECTION_LIMIT);
    }

    public @NotNull ListenableFuture<Void> collectAttention(final @NotNull List<DashboardEvent> list) {
        return checkVersionMismatch(list);
    }

    private @NotNull SettableFuture<Void> checkVersionMismatch(final @NotNull List<DashboardEvent> attentionMessages) {
        final SettableFuture<Void> result = SettableFuture.create();
        // The callback runs on the injected executor, so the list is appended to from that thread.
        Futures.addCallback(clusterService.checkNodeShutdown(hiveMqVersion), new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(@Nullable final Boolean versionMismatch) {
                // A null answer counts as no mismatch.
                if (versionMismatch != null && versionMismatch) {
                    if (mismatchActive.compareAndSet(false, true)) {
                        // we've just found a version mismatch
                        logger.warn("One or more cluster nodes have a different HiveMQ version than: {}", hiveMqVersion);
                        // The timestamp marks when the current run of mismatches began. For
                        // example, if checks 1 to 3 all report a mismatch, only check 1 sets it;
                        // after a check with matching versions, the next mismatch sets a fresh
                        // time.
                        versionMismatchMessage.setTimestamp(System.currentTimeMillis());
                    }
                    // always add the message
                    attentionMessages.add(versionMismatchMessage);
                } else if (mismatchActive.compareAndSet(true, false)) {
                    // we've just found the version to be the same
                    logger.info("Every cluster node has the same HiveMQ version: {}", hiveMqVersion);
                }
                // The future is completed only after the add, so anyone continuing from it already
                // sees the warning in the list.
                result.set(null);
            }

            @Override
            public void onFailure(@NotNull final Throwable t) {
                // The failure is passed on unchanged, and nothing is added to the list.
                result.setException(t);
            }
        }, executor);
        return result;
    }

    @Override
    public @NotNull Object contribute(final @NotNull List list) {
        return collectAttention(list);
    }
}
