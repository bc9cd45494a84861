/*
 * Coordinates cluster-wide data exports and keeps this node's record of the backups they produce.
 * getBackup marks an export as in progress and waits until the client session exporter is ready.
 * It then sends a trigger request to every node and hands all their results to NodeExportMerger.
 * The merger pulls each other node's archive in chunks into the local backup directory and
 * finishes through the archiver. fetchBackup runs the three exporters on this node alone. Atomic
 * flags and counters in the shared instance guard against overlapping local exports and repeated
 * cleanup, and they also feed the status getters. The listing methods combine backup folders on
 * disk with the in-memory state held by exportStateTracker.
 */
package backup2;

import app.backup.export.ClientSessionExporter;
import app.backup.export.TelmeLinExporter;
import app.backup.export.SharedSubscriptionExporter;
import app.backup3.BackupChunkWriter;
import app.backup3.BackupFileContent;
import app.backup3.BackupResult;
import app.backup3.EntryListHolder;
import app.backup3.EntrySetHolder;
import bucket.BucketRegistry;
import app.cluster4.ClusterIdGenerator;
import app.core.UiUtils;
import storage.DataDirectory;
import app.executors.BackupExecutorBinding;
import app.executors.ExecutorQualifier;
import app.export.DataExportChunkRequestCallback;
import app.futures.FutureUtils;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;
import app.runtime.DashboardEvents;
import app.runtime.ThrowableHelper;
import responses.AppTimeZone;
import app.trace.io.TraceFiles;
import backup3.BackupEntry;
import backup3.BackupInformation;
import backup3.BackupInformation.BackupState;
import callback.AdaptiveDelayCallback;
import callback.FutureResponseCallback;
import callback.ResponseClassCallbackSupplier;
import cluster4.ClusterStore;
import cluster5.ClusterMessenger;
import cluster5.Factory;
import config2.ConfigReader;
import controlcenter.model.CountingEventBus;
import dataexport.DataExportCancelRequest;
import dataexport.DataExportDeleteRequest;
import dataexport.DataExportFinishedRequest;
import dataexport.DataExportListInfoRequest;
import dataexport.DataExportListRequest;
import dataexport.DataExportTriggerRequest;
import dataexport.FileChunkRequest;
import exceptions.CantReadException;
import exceptions.NotEnoughDiskSpaceException;
import request.RequestExecution;
import values.BackupStartedEvent;
import values.IntValue;
import values.NullValue;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.services.exception.IncompatibleHiveMQVersionException;

import java.io.File;
import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One lazily created shared instance, so the atomic fields below carry state across every export
 * and status call made through it.
 */
@LazySingleton
public class LocalBackupManager implements BackupService, BackupRepository {

    /**
     * Tag passed to each exporter's startExport; runLocalExport gives each of the three exporters
     * its own fixed constant.
     */
    public enum ExportType {
        RETAINED_MESSAGE,
        CLIENT_SESSION,
        SHARED_SUBSCRIPTION
    }

    static final Logger logger = LoggerFactory.getLogger(LocalBackupManager.class);
    private static final @NotNull String previousVersion = "4.2.0";
    /**
     * Version string passed to checkNodeRunning in getBackups and to compareNodeVersion in
     * copyNodeBackup, where a negative comparison selects the older folder name pattern.
     */
    private static final @NotNull String currentVersion = "4.4.0";
    private final @NotNull TelmeLinExporter telmeLinExporter;
    private final @NotNull ClientSessionExporter clientSessionExporter;
    private final @NotNull SharedSubscriptionExporter sharedSubscriptionExporter;
    private final @NotNull ListeningExecutorService exportExecutor;
    private final @NotNull ListeningExecutorService mergeExecutor;
    private final @NotNull ClusterMessenger requestSender;
    /**
     * Its getAll size gives the node count posted when an export starts, and NodeExportMerger
     * reads its entries as the nodes to copy archives from.
     */
    final @NotNull BucketRegistry exportStatusStore;
    final @NotNull BucketRegistry clusterStateStore;
    /**
     * In-memory BackupInformation cache keyed by the folder name of a timestamp. Entries are added
     * for in-progress, failed or empty exports. They are removed on success, so that listBackups
     * falls back to what is on disk.
     */
    private final @NotNull BackupCache exportStateTracker;
    @VisibleForTesting
    final @NotNull AtomicLong exportTimestamp = new AtomicLong();

    @VisibleForTesting
    final @NotNull AtomicBoolean exportRunning = new AtomicBoolean(false);

    final @NotNull DataDirectory dataDirectoryProvider;

    private final @NotNull Archiver archiver;

    @VisibleForTesting
    final @NotNull AtomicBoolean exportPending = new AtomicBoolean(false);

    final @NotNull ClusterStore versionChecker;

    final @NotNull String nodeId;

    /**
     * Chunk length read from config once. findBackup uses it to slice files, and NodeExportMerger
     * uses it as chunkSize to work out how many chunks to fetch.
     */
    private final int maxFileSize;

    /**
     * Minimum free space, compared with File.getFreeSpace, which counts bytes.
     */
    final long diskSpaceThreshold;

    final @NotNull CountingEventBus eventPublisher;

    /**
     * Number of nodes taking part in the current cluster export; getMaxBackups exposes it.
     */
    private final @NotNull AtomicInteger nodeCount = new AtomicInteger();
    /**
     * Starts equal to nodeCount and is decremented once per node reply by ExportCallbackFactory.
     * For example, with 3 nodes the posted values are 2, 1 and then 0.
     */
    private final @NotNull AtomicInteger remainingNodeCount = new AtomicInteger();
    /**
     * Makes replicateState send its finished request at most once. Once it is set, later failing
     * nodes send nothing.
     */
    final @NotNull AtomicBoolean replicationTriggered = new AtomicBoolean();
    /**
     * Lets only the first cleanUpDirectory call proceed. runLocalExport resets it to false before
     * starting each new local export.
     */
    private final @NotNull AtomicBoolean cleanupInProgress = new AtomicBoolean(false);

    @Inject
    public LocalBackupManager(
            final @NotNull TelmeLinExporter telmeLinExporter,
            final @NotNull ClientSessionExporter clientSessionExporter,
            final @NotNull SharedSubscriptionExporter sharedSubscriptionExporter,
            final @NotNull @BackupExecutorBinding ListeningExecutorService exportExecutor,
            final @NotNull @ExecutorQualifier ListeningExecutorService mergeExecutor,
            final @NotNull ClusterMessenger requestSender,
            final @NotNull BackupCache exportStateTracker,
            final @NotNull CountingEventBus eventPublisher,
            final @NotNull ClusterStore versionChecker,
            final @NotNull ClusterIdGenerator idGenerator,
            final @NotNull @ClusterQualifier BucketRegistry exportStatusStore,
            final @NotNull @ClusterStoreQualifier BucketRegistry clusterStateStore,
            final @NotNull DataDirectory dataDirectoryProvider,
            final @NotNull ConfigReader configReader,
            final @NotNull Archiver archiver) {
        this.telmeLinExporter = telmeLinExporter;
        this.clientSessionExporter = clientSessionExporter;
        this.sharedSubscriptionExporter = sharedSubscriptionExporter;
        this.exportExecutor = exportExecutor;
        this.mergeExecutor = mergeExecutor;
        this.requestSender = requestSender;
        this.exportStateTracker = exportStateTracker;
        this.eventPublisher = eventPublisher;
        this.versionChecker = versionChecker;
        // The cluster id serves as this node's id in every BackupResult and BackupEntry created
        // here.
        this.nodeId = idGenerator.getClusterId();
        this.exportStatusStore = exportStatusStore;
        this.clusterStateStore = clusterStateStore;
        this.dataDirectoryProvider = dataDirectoryProvider;
        this.archiver = archiver;

        // Both settings are read once at construction, so later config changes do not reach this
        // instance.
        maxFileSize = configReader.getInt("data-backup.collect-chunk.max-file-size");
        diskSpaceThreshold = configReader.getLong("data-backup.disk-space.threshold");
    }

    @Override
    public @NotNull ListenableFuture<BackupResult> getBackup(final long timestamp) {
        // The IN_PROGRESS entry is recorded before scheduling so that listBackups shows the export
        // at once. ExportResultCallback later replaces or removes it.
        exportStateTracker.addBackup(new BackupInformation(timestamp, BackupInformation.BackupState.IN_PROGRESS));
        final ListenableFuture<BackupResult> result = scheduleExport(timestamp);
        // The callback runs on whichever thread completes the export future, because the direct
        // executor is used.
        Futures.addCallback(result, new ExportResultCallback(timestamp), MoreExecutors.directExecutor());
        return result;
    }

    private @NotNull ListenableFuture<BackupResult> scheduleExport(final long timestamp) {
        // Completed only by the readiness callback below. A not-ready exporter yields a normal
        // result with size 0, not an exception, so ExportResultCallback records it as FAILED with
        // that state's description.
        final SettableFuture<BackupResult> settableFuture = SettableFuture.create();

        Futures.addCallback(clientSessionExporter.isReadyForExport(), new FutureCallback<>() {
            @Override
            public void onSuccess(final @Nullable Boolean result) {
                if (Boolean.TRUE.equals(result)) {
                    doRemoteExport(settableFuture, timestamp);
                } else {
                    logger.info("Skipping data export, verify that all clients are disconnected and re-try.");
                    settableFuture.set(new BackupResult(BackupErrorMessage.INTERRUPTED_BY_CLIENT_FILE_UPDATE, 0, nodeId));
                }
            }

            @Override
            public void onFailure(final @NotNull Throwable t) {
                // Errors are rethrown rather than stored in the future; any other throwable fails
                // the export future.
                ThrowableHelper.rethrowIfError(t);
                logger.debug("Exception thrown while waiting for the client session exporter to be ready for export: ",
                        t);
                settableFuture.setException(t);
            }
        }, MoreExecutors.directExecutor());

        return settableFuture;
    }

    private void doRemoteExport(
            final @NotNull SettableFuture<BackupResult> settableFuture,
            final long timestamp) {
        // Record the start and take the node count from the store at this moment. With 3 entries,
        // the start event carries 3 and the remaining counter also begins at 3.
        exportTimestamp.set(timestamp);
        nodeCount.set(exportStatusStore.getAll().size());
        remainingNodeCount.set(nodeCount.get());

        eventPublisher.postEvent(new BackupStartedEvent(timestamp, nodeCount.get()));

        final DataExportTriggerRequest exportRequest = new DataExportTriggerRequest(timestamp);

        // The factory builds one callback per node request, and all of them share
        // remainingNodeCount for progress events.
        final ExportCallbackFactory exportCallback =
                new ExportCallbackFactory(this, eventPublisher, remainingNodeCount, timestamp);

        // Its list of per-node BackupResults goes to NodeExportMerger, which alone completes
        // settableFuture from here on.
        final ListenableFuture<List<BackupResult>> resultsFuture =
                requestSender.sendRequestToAll(exportRequest, BackupResult.class, exportCallback, false);

        // The same timestamp is passed as the merger's startTime. It names the backup folders and
        // is also the base for the elapsed-time log.
        Futures.addCallback(
                resultsFuture,
                new NodeExportMerger(archiver, this,
                        dataDirectoryProvider, exportStatusStore, eventPublisher, versionChecker, nodeId,
                        settableFuture,
                        mergeExecutor, diskSpaceThreshold, maxFileSize, timestamp),
                MoreExecutors.directExecutor());
    }

    /**
     * Broadcasts the first non-finished node state to the cluster. Only the first caller passes
     * the compare-and-set, and a failed response is only logged.
     */
    private void replicateState(@NotNull BackupErrorMessage exportState, long timestamp) {
        if (replicationTriggered.compareAndSet(false, true)) {
            DataExportFinishedRequest exportFinishedRequest = new DataExportFinishedRequest(exportState, timestamp);
            ResponseClassCallbackSupplier<Void, DataExportFinishedRequest> callbackSupplier =
                    new ResponseClassCallbackSupplier<>(Void.class);
            ListenableFuture<Void> response =
                    requestSender.sendRequest(exportFinishedRequest, Void.class, callbackSupplier, false);
            FutureUtils.logOnFailure(response);
        }
    }

    @Override
    public @NotNull ListenableFuture<BackupFileContent> fetchChunk(
            final @NotNull String backupName, final int chunkNumber, final @NotNull String nodeId) {
        // Builds the remote file path from the backup name and node id. For example, backupName
        // "b/F" and nodeId "n1" give "b/F" + separator + "node.n1.backup".
        final FileChunkRequest request =
                new FileChunkRequest(backupName + File.separator + "node." + nodeId + ".backup", chunkNumber);
        return requestSender.sendRequestAsync(request, nodeId, BackupFileContent.class)
                .submit(new DataExportChunkRequestCallback());
    }

    @Override
    public @Nullable BackupFileContent findBackup(final @NotNull String fileName, final int chunkNumber) {
        // The name is resolved against the transfer directory. A missing file gives empty content,
        // not null, while a read failure below gives null, so callers can tell the two cases
        // apart.
        final File backupFile = new File(dataDirectoryProvider.getTransferDirectory(), fileName);
        if (!backupFile.exists()) {
            return new BackupFileContent(new byte[0]);
        }

        final String absolutePath = backupFile.getAbsolutePath();

        try {
            // Returns the chunkNumber-th slice of maxFileSize length from the file.
            final byte[] content = TraceFiles.readChunk(absolutePath, chunkNumber, maxFileSize);
            return new BackupFileContent(content);
        } catch (final CantReadException e) {
            logger.debug("Can not read file: {} ", absolutePath, e);
            return null;
        }
    }

    @Override
    public @NotNull ListenableFuture<Void> deleteAll() {
        // Sends the shared cancel request instance; the returned future follows the messenger's
        // response for it.
        final DataExportCancelRequest request = DataExportCancelRequest.INSTANCE;
        final ResponseClassCallbackSupplier<Void, DataExportCancelRequest> callback =
                new ResponseClassCallbackSupplier<>(Void.class);
        return requestSender.sendRequest(request, Void.class, callback, false);
    }

    /**
     * Sends a delete request for the timestamp to the single responsible node.
     */
    @Override
    public @NotNull ListenableFuture<Boolean> updateBackup(final long timestamp, final @NotNull String responsibleNode) {
        final DataExportDeleteRequest request = new DataExportDeleteRequest(timestamp);
        final ListenableFuture<Boolean> result =
                requestSender.sendRequestAsync(request, responsibleNode, Boolean.class).submit(
                        new FutureResponseCallback<>() {
                            @Override
                            public void onSuspected(final @NotNull RequestExecution<Boolean, DataExportDeleteRequest> requestExecution) {
                                // A suspected node completes the future with false instead of
                                // resending the request.
                                future.set(false);
                            }
                        });
        return result;
    }

    @Override
    public @NotNull ListenableFuture<List<BackupEntry>> getBackupNames() {
        // Collects every node's entry list and flattens them in reply order. A null reply list
        // fails the future with NullPointerException, and an empty list gives an empty result.
        final DataExportListRequest request = DataExportListRequest.INSTANCE;
        final ResponseClassCallbackSupplier<EntryListHolder, DataExportListRequest> callback =
                new ResponseClassCallbackSupplier<>(EntryListHolder.class);
        final ListenableFuture<List<EntryListHolder>> future =
                requestSender.sendRequestToAll(request, EntryListHolder.class, callback, false);
        final SettableFuture<List<BackupEntry>> result = SettableFuture.create();

        Futures.addCallback(future, new FutureCallback<>() {
            @java.lang.Override
            public void onSuccess(final @Nullable List<EntryListHolder> lists) {
                if (lists == null) {
                    result.setException(new NullPointerException("Data export list is null"));
                    return;
                }

                final List<BackupEntry> allBackups = new ArrayList<>();
                for (final EntryListHolder holder : lists) {
                    allBackups.addAll(holder.getEntries());
                }
                result.set(allBackups);
            }

            @java.lang.Override
            public void onFailure(final @NotNull Throwable t) {
                ThrowableHelper.rethrowIfError(t);
                logger.debug("Exception thrown at list all files request: ", t);
                result.setException(t);
            }
        }, MoreExecutors.directExecutor());

        return result;
    }

    @Override
    public @NotNull ListenableFuture<List<BackupInformation>> getBackups() {
        final SettableFuture<List<BackupInformation>> result = SettableFuture.create();
        // The list-info query is sent only when checkNodeRunning yields false. True or null fail
        // the future with the incompatible-version exception, and a failed check passes its
        // throwable through.
        Futures.addCallback(versionChecker.checkNodeRunning(currentVersion), new FutureCallback<>() {
            @Override
            public void onSuccess(final @Nullable Boolean clusterRunning) {
                if (clusterRunning != null && !clusterRunning) {
                    final DataExportListInfoRequest request = DataExportListInfoRequest.INSTANCE;
                    final ResponseClassCallbackSupplier<EntrySetHolder, DataExportListInfoRequest> callback =
                            new ResponseClassCallbackSupplier<>(EntrySetHolder.class);
                    final ListenableFuture<List<EntrySetHolder>> future =
                            requestSender.sendRequestToAll(request, EntrySetHolder.class, callback, false);

                    // ExportInfoCollector merges the per-node sets by backup id before completing
                    // result.
                    Futures.addCallback(future, new ExportInfoCollector(result), MoreExecutors.directExecutor());
                } else {
                    result.setException(IncompatibleHiveMQVersionException.INSTANCE);
                }
            }

            @Override
            public void onFailure(final @NotNull Throwable throwable) {
                result.setException(throwable);
            }
        }, MoreExecutors.directExecutor());

        return result;
    }

    @Override
    public @NotNull ListenableFuture<BackupResult> fetchBackup(final long timestamp, final @NotNull String nodeId) {
        // Runs the export on this node and records the outcome in the cache. FINISHED removes the
        // cache entry only when the messenger's cluster name differs from nodeId. Any other state,
        // ALREADY_RUNNING included, records FAILED with that state's description, and an exception
        // records FAILED with a fixed reason.
        final ListenableFuture<BackupResult> future =
                runLocalExport(timestamp);

        Futures.addCallback(future, new FutureCallback<>() {
            @Override
            public void onSuccess(final @Nullable BackupResult result) {
                if (result != null) {
                    if (result.getState() == BackupErrorMessage.FINISHED) {
                        if (!requestSender.getClusterName().equals(nodeId)) {
                            exportStateTracker.removeBackup(AppTimeZone.toFolderName(timestamp));
                        }
                    } else {
                        exportStateTracker.addBackup(new BackupInformation(
                                timestamp,
                                BackupInformation.BackupState.FAILED,
                                result.getState().getDescription()));
                    }
                }
            }

            @Override
            public void onFailure(final @NotNull Throwable t) {
                exportStateTracker.addBackup(new BackupInformation(
                        timestamp,
                        BackupInformation.BackupState.FAILED,
                        "Not able to complete export"));
            }
        }, MoreExecutors.directExecutor());

        // Published right away, while the export is still running, because the callback above
        // completes asynchronously.
        DashboardEvents.publish(DashboardEvents.BACKUPS_CHANGED);

        return future;
    }

    private @NotNull ListenableFuture<BackupResult> runLocalExport(final long timestamp) {
        // A second concurrent call loses the compare-and-set and at once gets ALREADY_RUNNING with
        // size 0; the running export is not touched.
        if (!exportRunning.compareAndSet(false, true)) {
            return Futures.immediateFuture(new BackupResult(BackupErrorMessage.ALREADY_RUNNING, 0L, nodeId));
        }

        if (!exportPending.get()) {
            // A local-only export reports 0 participating nodes.
            eventPublisher.postEvent(new BackupStartedEvent(timestamp, 0));
        }

        try {
            // The flag is cleared before returning, because no completion listener is attached on
            // this path.
            final long freeSpace = dataDirectoryProvider.getBackupDirectory().getFreeSpace();
            if (freeSpace < diskSpaceThreshold) {
                exportRunning.set(false);
                logger.debug("Export of local data aborted with state: {}.", BackupErrorMessage.ABORTED_BY_DISK_SPACE);
                return Futures.immediateFuture(
                        new BackupResult(BackupErrorMessage.ABORTED_BY_DISK_SPACE, 0L, nodeId));
            }

            // Per-export folder named after the timestamp. The mkdir result is ignored, so the
            // exporters receive the path whether or not it could be created.
            final File exportDir = new File(dataDirectoryProvider.getBackupDirectory(),
                    AppTimeZone.toFolderName(timestamp));
            if (!exportDir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                exportDir.mkdir();
            }

            // Resets the guard so that a cleanup for this export is allowed to run.
            cleanupInProgress.set(false);

            // The three exporters start concurrently into the same directory. whenAllComplete
            // waits for all of them, even failed ones. getDone then throws for a failed one, which
            // fails exportResultFuture.
            final ListenableFuture<BackupErrorMessage> telmeLinExport =
                    telmeLinExporter.startExport(timestamp, ExportType.RETAINED_MESSAGE, exportDir);

            final ListenableFuture<BackupErrorMessage> clientExport =
                    clientSessionExporter.startExport(timestamp, ExportType.CLIENT_SESSION, exportDir);

            final ListenableFuture<BackupErrorMessage> subscriptionExport = sharedSubscriptionExporter
                    .startExport(timestamp, ExportType.SHARED_SUBSCRIPTION, exportDir);

            final ListenableFuture<BackupResult> exportResultFuture = Futures.whenAllComplete(telmeLinExport,
                    clientExport,
                    subscriptionExport).call(() -> {
                final BackupResult mergeResult = mergeExportResults(timestamp,
                        Futures.getDone(telmeLinExport),
                        Futures.getDone(clientExport),
                        Futures.getDone(subscriptionExport));
                final BackupErrorMessage mergeState = mergeResult.getState();

                // On failure the directory is cleaned, except for ALREADY_RUNNING, so that a
                // concurrent export's files are left alone.
                if (mergeState != BackupErrorMessage.FINISHED &&
                        mergeState != BackupErrorMessage.ALREADY_RUNNING) {
                    cleanUpDirectory(exportDir, true);
                }
                return mergeResult;
            }, exportExecutor);

            // Clears the running flag after completion, whether it succeeded or failed.
            exportResultFuture.addListener(() -> exportRunning.set(false), exportExecutor);

            return exportResultFuture;
        } catch (final @NotNull Exception e) {
            exportRunning.set(false);
            return Futures.immediateFailedFuture(e);
        }
    }

    /**
     * Combines the three exporter states into one result. If all are FINISHED, the export is
     * archived and its size returned. If all share one failure, that failure is returned. If two
     * are FINISHED, the third state is returned. If one is FINISHED and the other two agree, their
     * shared state is returned. Any other mix gives EXCEPTIONALLY, for example retained FINISHED,
     * client A, subscription B.
     */
    private @NotNull BackupResult mergeExportResults(final long timestamp,
                                                     final @NotNull BackupErrorMessage retainedState,
                                                     final @NotNull BackupErrorMessage clientState,
                                                     final @NotNull BackupErrorMessage subscriptionState
    ) throws IOException {
        if (retainedState == clientState && retainedState == subscriptionState) {
            if (retainedState == BackupErrorMessage.FINISHED) {
                final long before = System.currentTimeMillis();
                // The archive size becomes the result size. ExportResultCallback treats a FINISHED
                // result with size 0 as COMPLETED_EMPTY. An IOException here fails the export
                // future.
                final long size = archiver.archive(timestamp);
                logger.debug("Zipping of local export data successful after {}ms.", System.currentTimeMillis() - before);
                return new BackupResult(retainedState, size, nodeId);
            }
            logger.debug("Local retained message export failed with status: {}.", retainedState);
            logger.debug("Local client session export failed with status: {}.", clientState);
            logger.debug("Local shared subscription export failed with status: {}.", subscriptionState);
            return new BackupResult(retainedState, 0L, nodeId);
        } else {
            if (retainedState == BackupErrorMessage.FINISHED && subscriptionState == BackupErrorMessage.FINISHED) {
                logger.debug("Local client session export failed with status: {}.", clientState);
                return new BackupResult(clientState, 0L, nodeId);
            }
            if (clientState == BackupErrorMessage.FINISHED && subscriptionState == BackupErrorMessage.FINISHED) {
                logger.debug("Local retained message export failed with status: {}.", retainedState);
                return new BackupResult(retainedState, 0L, nodeId);
            }
            if (retainedState == BackupErrorMessage.FINISHED && clientState == BackupErrorMessage.FINISHED) {
                logger.debug("Local shared subscription export failed with status: {}.", subscriptionState);
                return new BackupResult(subscriptionState, 0L, nodeId);
            }
            if (retainedState == BackupErrorMessage.FINISHED) {
                logger.debug("Local shared subscription export failed with status: {}.", subscriptionState);
                logger.debug("Local client session export failed with status: {}.", clientState);
                if (subscriptionState == clientState) {
                    return new BackupResult(subscriptionState, 0L, nodeId);
                }
            }
            if (clientState == BackupErrorMessage.FINISHED) {
                logger.debug("Local shared subscription export failed with status: {}.", subscriptionState);
                logger.debug("Local retained message export failed with status: {}.", retainedState);
                if (retainedState == subscriptionState) {
                    return new BackupResult(retainedState, 0L, nodeId);
                }
            }
            if (subscriptionState == BackupErrorMessage.FINISHED) {
                logger.debug("Local retained message export failed with status: {}.", retainedState);
                logger.debug("Local client session export failed with status: {}.", clientState);
                if (clientState == retainedState) {
                    return new BackupResult(clientState, 0L, nodeId);
                }
            }
            return new BackupResult(BackupErrorMessage.EXCEPTIONALLY, 0L, nodeId);
        }
    }

    @Override
    public void start() {
        // Cancels all three exporters before the service is used.
        telmeLinExporter.cancel();
        clientSessionExporter.cancel();
        sharedSubscriptionExporter.cancel();
    }

    @Override
    public boolean hasBackup(final long timestamp) {
        final File[] files = dataDirectoryProvider.getBackupDirectory().listFiles();
        if (files == null || files.length == 0) {
            return true;
        }

        for (final File file : files) {
            if (file.isDirectory()) {
                try {
                    //seconds precision for comparison
                    final long displayedTimeStamp = AppTimeZone.parseFolderName(file.getName());
                    // Integer division drops the milliseconds, for example 1700000000123 becomes
                    // 1700000000000.
                    final long normalizedStamp = (timestamp / 1000) * 1000;
                    if (displayedTimeStamp != normalizedStamp) {
                        continue;
                    }

                    final File fullDir = file;
                    FileUtils.deleteDirectory(fullDir);
                    return true;
                } catch (final DateTimeParseException | IOException e) {
                    // Folder names that do not parse as timestamps fall through to the next
                    // directory.
                    if (e instanceof IOException) {
                        logger.debug("Could not delete backup file for timestamp: " +
                                UiUtils.toDateTime(timestamp), e);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public @NotNull ImmutableList<BackupEntry> listBackupNames() {
        // Two-level scan of timestamp folders. An unlistable base gives an empty list, and an
        // unlistable folder is skipped.
        final File[] baseFiles = dataDirectoryProvider.getBackupDirectory().listFiles();
        if (baseFiles == null) {
            return ImmutableList.of();
        }

        final ImmutableList.Builder<BackupEntry> result = ImmutableList.builder();

        for (final File baseFile : baseFiles) {
            if (baseFile.isDirectory()) {
                final File[] files = baseFile.listFiles();
                if (files == null) {
                    continue;
                }
                for (final File file : files) {
                    // Files named node.*.backup, the local names copyNodeBackup writes other
                    // nodes' chunks to, are left out of the listing.
                    if (file.isFile() && file.getName().endsWith(".backup") &&
                            !file.getName().startsWith("node.")) {
                        try {
                            final long timestamp = AppTimeZone.parseFolderName(baseFile.getName());
                            // Each entry takes its timestamp from the folder name, its size from
                            // the file length and this node as the responsible node.
                            result.add(new BackupEntry(timestamp, file.length(), nodeId, file.getName()));
                        } catch (final @NotNull DateTimeParseException e) {
                            //Ignore directories whose name is not a timestamp
                        }
                    }
                }
            }
        }

        return result.build();
    }

    @Override
    public @NotNull ImmutableSet<BackupInformation> listBackups() {
        // Disk entries are the base, overlaid with cache state by id. A restore state keeps the
        // disk size and file name but takes the cached state and reason. IN_PROGRESS takes the
        // cached entry. Any other cached state leaves the disk entry as it is.
        final ImmutableSet<BackupInformation> localBackups = toBackupInfos(listBackupNames());
        final Map<String, BackupInformation> inMemoryBackups = exportStateTracker.getAll();

        final ImmutableSet.Builder<BackupInformation> result = ImmutableSet.builder();
        for (BackupInformation localBackup : localBackups) {
            if (!inMemoryBackups.containsKey(localBackup.getId())) {
                result.add(localBackup);
            } else {
                final var memoryBackup = inMemoryBackups.get(localBackup.getId());
                if (memoryBackup == null) {
                    result.add(localBackup);
                } else if (memoryBackup.getState().isRestoreState()) {
                    result.add(new BackupInformation(
                            localBackup.getId(),
                            localBackup.getTimestamp(),
                            memoryBackup.getState(),
                            memoryBackup.getFailedReason(),
                            localBackup.getCompressedSize(),
                            localBackup.getFileName(),
                            localBackup.getResponsibleNode()));
                } else if (memoryBackup.getState() == BackupState.IN_PROGRESS) {
                    result.add(memoryBackup);
                } else {
                    result.add(localBackup);
                }
            }
        }

        // Cached entries that are not equal to any disk entry are then added, for example an
        // export that failed before writing a file. The set builder drops exact duplicates.
        for (BackupInformation inMemoryBackup : inMemoryBackups.values()) {
            if (!localBackups.contains(inMemoryBackup)) {
                result.add(inMemoryBackup);
            }
        }
        return result.build();
    }

    /**
     * Turns disk entries into COMPLETED infos whose id is the folder name of the timestamp, the
     * same key the cache uses.
     */
    private @NotNull ImmutableSet<BackupInformation> toBackupInfos(final @Nullable List<BackupEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            return ImmutableSet.of();
        }

        final ImmutableSet.Builder<BackupInformation> result = ImmutableSet.builder();
        for (final BackupEntry entry : entries) {
            result.add(new BackupInformation(
                    AppTimeZone.toFolderName(entry.getTimestamp()),
                    entry.getTimestamp(),
                    BackupInformation.BackupState.COMPLETED,
                    null,
                    entry.getSize(),
                    entry.getFileName(),
                    entry.getResponsibleNode()));
        }
        return result.build();
    }

    @Override
    public void scheduleBackup(final @NotNull BackupErrorMessage state, final @Nullable Long timestamp) {
        if (timestamp != null) {
            if (state == BackupErrorMessage.FINISHED) {
                exportStateTracker.removeBackup(AppTimeZone.toFolderName(timestamp));
            } else {
                exportStateTracker.addBackup(new BackupInformation(
                        timestamp,
                        BackupState.FAILED,
                        state.getDescription()));
            }
        }

        if (state == BackupErrorMessage.ALREADY_RUNNING) {
            return;
        }

        if (state != BackupErrorMessage.FINISHED) {
            abortExports(state);
            cleanUpDirectory(telmeLinExporter.getExportDirectory(), true);
        } else {
            cleanUpDirectory(telmeLinExporter.getExportDirectory(), false);
        }
        // Posts a null value on the event bus after the cleanup step.
        eventPublisher.postEvent(NullValue.getInstance());
    }

    private void abortExports(final @NotNull BackupErrorMessage state) {
        telmeLinExporter.abort(state);
        clientSessionExporter.abort(state);
        sharedSubscriptionExporter.abort(state);
    }

    /**
     * Null does nothing, and the guard lets one cleanup run per export. An empty or unlistable
     * directory is deleted whole. Otherwise subdirectories other than those with five-character
     * names are removed, along with node.* files. The directory itself goes when it is then empty
     * or when cleanUp is true. An IOException is only traced and stops the remaining deletes.
     */
    private void cleanUpDirectory(final @Nullable File exportDirectory, final boolean cleanUp) {
        if (exportDirectory == null) {
            return;
        }

        if (!cleanupInProgress.compareAndSet(false, true)) {
            return;
        }

        try {
            final File[] files = exportDirectory.listFiles();
            if (files == null || files.length == 0) {
                FileUtils.deleteDirectory(exportDirectory);
                return;
            }
            for (final File file : files) {
                if (file.isDirectory() && file.getName().length() != 5 && file.exists()) {
                    FileUtils.deleteDirectory(file);
                }
                if (file.exists() && file.isFile() && file.getName().startsWith("node.")) {
                    FileUtils.forceDelete(file);
                }
            }
            final File[] checkEmpty = exportDirectory.listFiles();
            if ((checkEmpty != null && checkEmpty.length == 0) || cleanUp) {
                FileUtils.deleteDirectory(exportDirectory);
            }
        } catch (final @NotNull IOException e) {
            logger.trace("Could not delete file / directory '" + exportDirectory.getAbsolutePath() + "' : ", e);
        }
    }

    @Override
    public boolean isExportRunning() {
        return exportRunning.get();
    }

    @Override
    public boolean isRunning() {
        return exportPending.get();
    }

    @Override
    public int getMaxBackups() {
        return nodeCount.get();
    }

    @Override
    public int getBackupCount() {
        return remainingNodeCount.get();
    }

    @Override
    public long getLastBackupTime() {
        return exportTimestamp.get();
    }

    /**
     * Creates the per-node callbacks for the trigger request, all sharing one remaining counter
     * and one timestamp.
     */
    private static class ExportCallbackFactory implements Factory<BackupResult, DataExportTriggerRequest> {
        private final @NotNull LocalBackupManager owner;
        private final @NotNull CountingEventBus eventPublisher;
        private final @NotNull AtomicInteger remainingCounter;
        private final long timestamp;

        private ExportCallbackFactory(
                @NotNull LocalBackupManager owner,
                @NotNull CountingEventBus eventPublisher,
                @NotNull AtomicInteger remainingCounter,
                long timestamp) {
            this.owner = owner;
            this.eventPublisher = eventPublisher;
            this.remainingCounter = remainingCounter;
            this.timestamp = timestamp;
        }

        @Override
        public @NotNull FutureResponseCallback<BackupResult, DataExportTriggerRequest> get() {
            return new AdaptiveDelayCallback<>() {
                @Override
                public void onSuccess(final @Nullable BackupResult result) {
                    // A non-finished node result is broadcast through replicateState, so the other
                    // nodes abort and record the failure.
                    if (result != null && result.getState() != BackupErrorMessage.FINISHED) {
                        owner.replicateState(result.getState(), timestamp);
                    }
                    // Decrements for every reply, failures included, so the posted progress
                    // reaches 0 once all nodes have answered.
                    eventPublisher.postEvent(new IntValue(remainingCounter.decrementAndGet()));
                    future.set(result);

                }

                @Override
                public void onSuspected(final @NotNull RequestExecution<BackupResult, DataExportTriggerRequest> requestExecution) {
                    final ClusterMessenger sender = requestExecution.getCallbackTarget();
                    final String nodeLabel = requestExecution.getLabel();
                    // If the messenger still knows the node, the request is resent. Otherwise the
                    // node counts as ABORTED_BY_REPLICATION, which makes the merger fail the whole
                    // export.
                    if (sender.hasKey(nodeLabel)) {
                        sendWithClass(requestExecution, BackupResult.class);
                    } else {
                        future.set(new BackupResult(BackupErrorMessage.ABORTED_BY_REPLICATION, 0L, nodeLabel));
                    }
                }
            };
        }
    }

    /**
     * Receives all node results from the trigger request, copies the other nodes' archives here
     * and completes the export future.
     */
    private static class NodeExportMerger implements FutureCallback<List<BackupResult>> {
        private final @NotNull Archiver archiver;
        private final @NotNull LocalBackupManager owner;
        private final @NotNull DataDirectory dirProvider;
        private final @NotNull BucketRegistry nodeStore;
        private final @NotNull CountingEventBus eventPublisher;
        private final @NotNull ClusterStore versionChecker;
        private final @NotNull String nodeId;
        private final @NotNull SettableFuture<BackupResult> resultFuture;
        private final @NotNull ListeningExecutorService executor;
        private final long diskSpaceThreshold;
        private final int chunkSize;
        private final long startTime;


        private NodeExportMerger(
                @NotNull Archiver archiver,
                final @NotNull LocalBackupManager owner,
                final @NotNull DataDirectory dirProvider,
                final @NotNull BucketRegistry nodeStore,
                final @NotNull CountingEventBus eventPublisher,
                final @NotNull ClusterStore versionChecker,
                final @NotNull String nodeId,
                final @NotNull SettableFuture<BackupResult> resultFuture,
                final @NotNull ListeningExecutorService executor,
                final long diskSpaceThreshold,
                final int chunkSize,
                final long startTime) {
            this.archiver = archiver;
            this.owner = owner;
            this.dirProvider = dirProvider;
            this.nodeStore = nodeStore;
            this.eventPublisher = eventPublisher;
            this.versionChecker = versionChecker;
            this.nodeId = nodeId;
            this.resultFuture = resultFuture;
            this.executor = executor;
            this.diskSpaceThreshold = diskSpaceThreshold;
            this.chunkSize = chunkSize;
            this.startTime = startTime;
        }

        /**
         * A null or empty result list gives EXCEPTIONALLY. If any node did not finish, the result
         * is that shared failure state when all failures agree, and EXCEPTIONALLY otherwise. For
         * example, two ABORTED_BY_DISK_SPACE nodes and one FINISHED node give
         * ABORTED_BY_DISK_SPACE.
         */
        void mergeNodeExports(final @Nullable List<BackupResult> nodeResult) {
            if (nodeResult == null || nodeResult.isEmpty()) {
                logger.debug("Data export aborted because triggering export failed");
                resultFuture.set(new BackupResult(BackupErrorMessage.EXCEPTIONALLY, 0L, nodeId));
                return;
            }

            final ImmutableMap.Builder<String, BackupResult> nodeResultBuilder = ImmutableMap.builder();
            boolean finished = true;
            final Set<BackupErrorMessage> states = new HashSet<>();

            for (final BackupResult backupResult : nodeResult) {
                if (backupResult.getState() == BackupErrorMessage.FINISHED) {
                    nodeResultBuilder.put(backupResult.getNodeId(), backupResult);
                } else {
                    logger.debug("Data export from node '{}' failed with status: {}.",
                            backupResult.getNodeId(),
                            backupResult.getState());
                    states.add(backupResult.getState());
                    finished = false;
                }
            }

            if (!finished) {
                if (states.size() == 1) {
                    resultFuture.set(new BackupResult(states.iterator().next(), 0L, nodeId));
                } else {
                    resultFuture.set(new BackupResult(BackupErrorMessage.EXCEPTIONALLY, 0L, nodeId));
                }
                return;
            }

            final ImmutableMap<String, BackupResult> nodeResults = nodeResultBuilder.build();
            // Every result is FINISHED at this point, so the sum is the total archive size across
            // the cluster.
            final long totalSize = nodeResult.stream().mapToLong(BackupResult::getSize).sum();

            Futures.addCallback(
                    copyNodeBackups(nodeResults, startTime, totalSize),
                    new FutureCallback<>() {
                        @Override
                        public void onSuccess(final @Nullable Void result) {
                            final long before = System.currentTimeMillis();
                            // The archiver cleanup and the final FINISHED result run on the merge
                            // executor, off the thread that completed the copies. An exception
                            // there fails the export.
                            executor.submit(() -> {
                                try {
                                    archiver.cleanupExport(startTime);
                                    logger.debug("Merging zip files from all nodes successful after {}ms.",
                                            System.currentTimeMillis() - before);
                                    logger.info("Data export finished successful after {}ms.",
                                            System.currentTimeMillis() - startTime);
                                    resultFuture.set(new BackupResult(BackupErrorMessage.FINISHED, totalSize, nodeId));
                                } catch (final Exception e) {
                                    resultFuture.setException(e);
                                }
                            });
                        }

                        @Override
                        public void onFailure(final @NotNull Throwable t) {
                            ThrowableHelper.rethrowIfError(t);
                            resultFuture.setException(t);
                        }
                    },
                    MoreExecutors.directExecutor());
        }

        @Override
        public void onSuccess(final @Nullable List<BackupResult> result) {
            mergeNodeExports(result);
        }

        @Override
        public void onFailure(final @NotNull Throwable t) {
            ThrowableHelper.rethrowIfError(t);
            resultFuture.setException(t);
        }

        /**
         * Fails at once with NotEnoughDiskSpaceException when the free space minus the incoming
         * total would drop below the threshold. For example, 10 GB free, 4 GB incoming and an 8 GB
         * threshold gives 6 GB, which fails.
         */
        private @NotNull ListenableFuture<Void> copyNodeBackups(
                final @NotNull ImmutableMap<String, BackupResult> nodeResults,
                final long timestamp,
                final long totalSize) {
            if (dirProvider.getBackupDirectory().getFreeSpace() - totalSize < diskSpaceThreshold) {
                return Futures.immediateFailedFuture(NotEnoughDiskSpaceException.INSTANCE);
            }

            // Targets come from the store at this moment, minus this node. A node with no FINISHED
            // result or with size 0 is skipped, and the combined future waits for all the copies.
            final Set<String> otherNodes = new HashSet<>(nodeStore.getAll());
            otherNodes.remove(nodeId);

            final ImmutableList.Builder<ListenableFuture<Void>> futures = ImmutableList.builder();
            for (final String node : otherNodes) {
                final BackupResult backupResult = nodeResults.get(node);
                if (backupResult == null || backupResult.getSize() == 0) {
                    // nothing to copy
                    continue;
                }
                futures.add(copyNodeBackup(backupResult, node, timestamp));
            }
            return FutureUtils.combineVoid(futures.build());
        }

        /**
         * Copies one node's archive. The node's version first picks the remote folder name, then
         * chunk 0 is fetched and handed to BackupChunkWriter with the shared counter and the chunk
         * count.
         */
        private @NotNull ListenableFuture<Void> copyNodeBackup(
                final @NotNull BackupResult backupResult,
                final @NotNull String node,
                final long timestamp) {
            final SettableFuture<Void> done = SettableFuture.create();

            Futures.addCallback(versionChecker.compareNodeVersion(node, currentVersion), new FutureCallback<>() {
                @Override
                public void onSuccess(final @Nullable Integer compare) {
                    final String parentName;
                    // A node below currentVersion gets the yyyyMMdd-HHmmss folder format; newer or
                    // unknown nodes get the current one.
                    if (compare != null && compare < 0) {
                        final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
                        parentName = UiUtils.toDateTime(timestamp).format(formatter);
                    } else {
                        parentName = AppTimeZone.toFolderName(timestamp);
                    }

                    // Size divided by chunk size, plus one. For example, 2500 bytes in 1000-byte
                    // chunks gives 3 chunks, and exactly 2000 bytes also gives 3.
                    final int chunkCount = (int) (backupResult.getSize() / chunkSize) + 1;
                    final AtomicInteger currentChunk = new AtomicInteger();
                    final File backupDirectory = dirProvider.getBackupDirectory();
                    // Only the backup directory's name is used, not its absolute path, so the path
                    // is resolved on the remote node.
                    final String backupPath = backupDirectory.getName() + File.separator + parentName;
                    final ListenableFuture<BackupFileContent> localFuture =
                            owner.fetchChunk(backupPath, currentChunk.getAndIncrement(), node);

                    // The local target always uses the current folder format, even when the remote
                    // folder used the older one.
                    final String localName = backupDirectory.getAbsolutePath() + File.separator +
                            AppTimeZone.toFolderName(timestamp) + File.separator + "node." + node + ".backup";

                    Futures.addCallback(localFuture,
                            new BackupChunkWriter(owner, done, null, backupPath, eventPublisher, chunkCount,
                                    currentChunk,
                                    node, localName, timestamp, backupDirectory, executor),
                            MoreExecutors.directExecutor());
                }

                @Override
                public void onFailure(final @NotNull Throwable throwable) {
                    // A failed version lookup fails this node's copy and, through the combined
                    // future, the whole merge.
                    done.setException(throwable);
                }
            }, MoreExecutors.directExecutor());
            return done;
        }
    }

    /**
     * Merges every node's BackupInformation sets into one entry per backup id. Null holders and
     * null items are skipped.
     */
    private static class ExportInfoCollector implements FutureCallback<List<EntrySetHolder>> {
        private final @NotNull SettableFuture<List<BackupInformation>> resultFuture;

        public ExportInfoCollector(final @NotNull SettableFuture<List<BackupInformation>> resultFuture) {
            this.resultFuture = resultFuture;
        }

        @Override
        public void onSuccess(final @Nullable List<EntrySetHolder> setHolders) {
            if (setHolders == null) {
                resultFuture.setException(new NullPointerException("Data export info list is null"));
                return;
            }

            final Map<String, BackupInformation> allBackupInfos = new HashMap<>();
            for (final EntrySetHolder holder : setHolders) {
                if (holder == null) {
                    continue;
                }
                for (final BackupInformation information : holder.getItems()) {
                    if (information == null) {
                        continue;
                    }
                    // put returns the previous entry for the id, which is then replaced by the
                    // merge of the old and new info.
                    final BackupInformation info = allBackupInfos.put(information.getId(), information);
                    if (info != null) {
                        allBackupInfos.put(info.getId(), mergeInfo(info, information));
                    }
                }
            }

            resultFuture.set(List.copyOf(allBackupInfos.values()));
        }

        @Override
        public void onFailure(final @NotNull Throwable t) {
            ThrowableHelper.rethrowIfError(t);
            logger.debug("Exception thrown at list all data export infos request: ", t);
            resultFuture.setException(t);
        }

        /**
         * Chooses between two infos with the same id. A null state loses, and a restore state wins
         * with missing fields filled from the other. If both are restore states, the first wins.
         * Otherwise a COMPLETED first with a size wins, and in every other case the second does,
         * for example FAILED then COMPLETED gives COMPLETED.
         */
        private @NotNull BackupInformation mergeInfo(
                final @NotNull BackupInformation first,
                final @NotNull BackupInformation second) {
            if (first.getState() == null) {
                return second;
            }

            if (second.getState() == null) {
                return first;
            }

            if (first.getState().isRestoreState()) {
                return mergeInfoFields(first, second);
            }

            if (second.getState().isRestoreState()) {
                return mergeInfoFields(second, first);
            }

            if (first.getState() == BackupState.COMPLETED && first.getCompressedSize() != null) {
                return first;
            }
            return second;
        }

        /**
         * Takes identity, state and reason from the first info; size, file name and responsible
         * node fall back to the second when the first's are null.
         */
        private @NotNull BackupInformation mergeInfoFields(
                final @NotNull BackupInformation first,
                final @NotNull BackupInformation second) {
            return new BackupInformation(
                    first.getId(),
                    first.getTimestamp(),
                    first.getState(),
                    first.getFailedReason(),
                    first.getCompressedSize() != null ? first.getCompressedSize() : second.getCompressedSize(),
                    first.getFileName() != null ? first.getFileName() : second.getFileName(),
                    first.getResponsibleNode() != null ? first.getResponsibleNode() : second.getResponsibleNode());
        }
    }

    /**
     * Turns the cluster-wide export outcome into cache state. FINISHED with size above 0 removes
     * the entry so the disk listing takes over. FINISHED with size 0 becomes COMPLETED_EMPTY. Any
     * other state becomes FAILED with its description, and a null result or an exception becomes
     * FAILED without a reason.
     */
    private class ExportResultCallback implements FutureCallback<BackupResult> {

        private final long timestamp;

        public ExportResultCallback(final long timestamp) {
            this.timestamp = timestamp;
        }

        @Override
        public void onSuccess(final @Nullable BackupResult result) {
            if (result == null) {
                exportStateTracker.addBackup(new BackupInformation(timestamp, BackupState.FAILED));
                return;
            }

            BackupInformation.BackupState internalState;
            String failedReason = null;
            if (result.getState() == BackupErrorMessage.FINISHED) {
                if (result.getSize() > 0) {
                    exportStateTracker.removeBackup(AppTimeZone.toFolderName(timestamp));
                    return;
                } else {
                    internalState = BackupState.COMPLETED_EMPTY;
                }
            } else {
                internalState = BackupState.FAILED;
                failedReason = result.getState().getDescription();
            }

            exportStateTracker.addBackup(new BackupInformation(timestamp, internalState, failedReason));
        }

        @Override
        public void onFailure(final @NotNull Throwable t) {
            exportStateTracker.addBackup(new BackupInformation(timestamp, BackupState.FAILED));
        }
    }
}
