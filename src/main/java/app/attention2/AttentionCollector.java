/*
 * Collects the dashboard attention events by passing one shared list to six contributors and
 * returning a future that completes with that list. Five contributors append synchronously, one
 * after another, in the order written. The cluster version check runs last and is the only
 * asynchronous step. A Guava callback on the injected executor completes the returned future with
 * the same list once that check ends, whether it succeeded or failed. As a result the returned
 * future always completes normally, and any version-mismatch event appears after the synchronously
 * added entries.
 */
package app.attention2;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.metrics3.MetricCollector;
import controlcenter.ControlCenterExecutor;
import dashboard.metrics.DashboardEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class AttentionCollector implements MetricCollector<List<DashboardEvent>>, AttentionSource {
    private static final Logger logger = LoggerFactory.getLogger(AttentionCollector.class);

    @NotNull
    private final ClusterVersionContributor clusterVersionCheck;
    @NotNull
    private final DroppedMessagesContributor droppedMessagesCollector;
    @NotNull
    private final TrialModeContributor trialModeCollector;
    @NotNull
    private final BackupInProgressContributor backupCollector;
    @NotNull
    private final ImportInProgressContributor dataImportCollector;
    @NotNull
    private final RemoteLogContributor remoteLogCollector;
    /**
     * Runs the completion callback in collect, so the returned future is completed on this
     * executor's thread and not on the caller's.
     */
    @NotNull
    private final ListeningExecutorService executor;

    @Inject
    public AttentionCollector(
            final @NotNull ClusterVersionContributor clusterVersionCheck,
            final @ControlCenterExecutor @NotNull ListeningExecutorService executor,
            final @NotNull DroppedMessagesContributor droppedMessagesCollector,
            final @NotNull TrialModeContributor trialModeCollector,
            final @NotNull BackupInProgressContributor backupCollector,
            final @NotNull ImportInProgressContributor dataImportCollector,
            final @NotNull RemoteLogContributor remoteLogCollector) {
        this.clusterVersionCheck = clusterVersionCheck;
        this.droppedMessagesCollector = droppedMessagesCollector;
        this.backupCollector = backupCollector;
        this.executor = executor;
        this.trialModeCollector = trialModeCollector;
        this.dataImportCollector = dataImportCollector;
        this.remoteLogCollector = remoteLogCollector;
    }

    @Override
    public @NotNull ListenableFuture<List<DashboardEvent>> collect() {
        // A fresh CopyOnWriteArrayList is built per call, because the version check's callback may
        // append to it from an executor thread after collect has returned.
        final CopyOnWriteArrayList<DashboardEvent> events = new CopyOnWriteArrayList<>();
        // These five calls finish before the version check starts, so their entries are already in
        // the list when the asynchronous step begins.
        droppedMessagesCollector.addAttentionMessages(events);
        trialModeCollector.addAttentionMessages(events);
        backupCollector.addAttentionMessages(events);
        dataImportCollector.addAttentionMessages(events);
        remoteLogCollector.addAttentionMessages(events);
        // The returned future completes only after the callback has added any mismatch warning, so
        // waiting on it is what makes the list final.
        final ListenableFuture<Void> future = clusterVersionCheck.collectAttention(events);

        // This separate future hides the version check's Void result and any failure, exposing
        // only the list.
        final SettableFuture<List<DashboardEvent>> result = SettableFuture.create();
        Futures.addCallback(future, new FutureCallback<Void>() {
            @Override
            public void onSuccess(@Nullable final Void nothing) {
                result.set(events);
            }

            @Override
            public void onFailure(@NotNull final Throwable t) {
                // Only the cause is logged, at debug level; the failure never reaches callers of
                // collect.
                logger.debug("Collecting remote attention log messages failed: ", t);
                // even if the version check fails, return the events already added to the list
                result.set(events);
            }
        }, executor);
        // Callers get the future at once; it is filled later on the executor.
        return result;
    }
}
