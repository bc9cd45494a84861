/*
 * Drives restoring broker data from backup archives across a cluster and keeps the flags, counters
 * and listener the restore shares. importFile claims the import slot through importStarted, checks
 * node versions, triggers the import cluster-wide, and sends a DataImportFinishedRequest with the
 * outcome before completing its returned future; its thread pool is shut down when the inner
 * future settles. importRequest instead asks one responsible node to import a stored file and
 * tracks progress in BackupCache. restoreFromFile does the local work by fanning a zip's .xml
 * entries out to ZipEntryImporter tasks, while checkPrerequisites and onImportFinished lock and
 * unlock the node around an import.
 */
package app.backup4;

import callback.ResponseClassCallbackSupplier;

import backup2.BackupCache;

import backup3.BackupEntry;
import backup3.BackupInformation;

import channel.ClientChannelRegistry;

import storage.DataDirectory;

import app.futures.FutureUtils;

import app.metrics2.MetricName;
import app.metrics2.MetricNames;
import app.metrics2.MetricSet;

import app.runtime.ThreadFactories;
import app.runtime.ThrowableHelper;

import responses.AppTimeZone;

import cluster4.ClusterManager;
import cluster4.ClusterNodeState;
import cluster4.ClusterStore;
import cluster4.StateCallback;

import cluster5.ClusterMessenger;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import config2.ConfigContext;

import controlcenter.model.CountingEventBus;

import dataexport.DataImportFinishedRequest;
import dataexport.DataImportHolder;
import dataexport.TriggerResult;

import values.EmptyValue;
import values.ModelValue;

import java.io.File;
import java.time.format.DateTimeParseException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class BackupRestorer implements BackupService {

    static final @NotNull Logger log = LoggerFactory.getLogger(BackupRestorer.class);

    /**
     * Keys of the counters map; each names one of the six per-kind import counters handed to
     * ZipEntryImporter tasks.
     */
    static final @NotNull String RETAINED_COUNTER_NAME = "Retained Counter";
    static final @NotNull String CLIENT_COUNTER_NAME = "Client Counter";
    static final @NotNull String CLIENT_QUEUE_COUNTER_NAME = "Client Queue Counter";
    static final @NotNull String SUBSCRIPTION_COUNTER_NAME = "Subscription Counter";
    static final @NotNull String ATTRIBUTE_COUNTER_NAME = "Attribute Counter";
    static final @NotNull String SHARED_QUEUE_COUNTER_NAME = "Shared Queue Counter";

    /**
     * Lowest version every node must run for importFile; importRequest checks against
     * CURRENT_HIVEMQ_VERSION instead.
     */
    private static final @NotNull String MIN_HIVEMQ_VERSION = "4.2.0";
    public static final @NotNull String CURRENT_HIVEMQ_VERSION = "4.4.0";

    private final @NotNull ConfigContext systemInformation;

    private final @NotNull ImportExecutor dataSerializer;


    /**
     * Only read and written through isImportAborted and setImportAborted; nothing else in this
     * class touches it.
     */
    private final @NotNull AtomicBoolean importAborted;

    /**
     * Claim for the import slot: set by importFile's compare-and-set and by checkPrerequisites,
     * and cleared only by onImportFinished.
     */
    @VisibleForTesting
    final @NotNull AtomicBoolean importStarted;

    /**
     * True from importFile until onImportFinished, or whatever setImporting last stored.
     */
    private final @NotNull AtomicBoolean importRunning;
    /**
     * Holds the listener checkPrerequisites registered, so onImportFinished can remove that same
     * instance.
     */
    private final @NotNull AtomicReference<ClusterStateListener> currentListener;

    private final @NotNull CountingEventBus eventPublisher;
    /**
     * Package-visible because the BackupRestorer$ callbacks send cluster requests and record
     * statuses through taskService and statusReporter.
     */
    final @NotNull ClusterMessenger taskService;
    private final @NotNull ClusterStore versionChecker;
    private final @NotNull ExportStateTracker nodeLock;
    private final @NotNull ClientChannelRegistry pendingTasks;
    private final @NotNull MetricSet metricRegistry;
    private final @NotNull ClusterManager clusterState;
    private final @NotNull DataDirectory backupDirectoryProvider;
    final @NotNull BackupCache statusReporter;

    /**
     * Maps each counter name to its AtomicLong. It is filled once in the constructor and shared
     * with every ZipEntryImporter, so noDataImported and the debug logs read the totals those
     * tasks accumulate.
     */
    private final @NotNull Map<String, AtomicLong> counters = new HashMap<>();
    private final @NotNull AtomicLong retainedMessagesImported = new AtomicLong();
    private final @NotNull AtomicLong clientSessionsImported = new AtomicLong();
    private final @NotNull AtomicLong clientQueuedMessagesImported = new AtomicLong();
    private final @NotNull AtomicLong subscriptionsImported = new AtomicLong();
    private final @NotNull AtomicLong sessionAttributesImported = new AtomicLong();
    private final @NotNull AtomicLong sharedSubscriptionQueuedMessagesImported = new AtomicLong();

    @Inject
    public BackupRestorer(
            final @NotNull ConfigContext systemInformation,
            final @NotNull ImportExecutor dataSerializer,
            final @NotNull CountingEventBus eventPublisher,
            final @NotNull ClusterMessenger taskService,
            final @NotNull ClusterStore versionChecker,
            final @NotNull ExportStateTracker nodeLock,
            final @NotNull ClientChannelRegistry pendingTasks,
            final @NotNull MetricSet metricRegistry,
            final @NotNull ClusterManager clusterState,
            final @NotNull DataDirectory backupDirectoryProvider,
            final @NotNull BackupCache statusReporter) {

        this.importAborted = new AtomicBoolean(false);
        this.importStarted = new AtomicBoolean(false);
        this.importRunning = new AtomicBoolean(false);

        this.currentListener = new AtomicReference<>();

        this.systemInformation = systemInformation;
        this.dataSerializer = dataSerializer;
        this.eventPublisher = eventPublisher;
        this.taskService = taskService;
        this.versionChecker = versionChecker;
        this.nodeLock = nodeLock;
        this.pendingTasks = pendingTasks;
        this.metricRegistry = metricRegistry;
        this.clusterState = clusterState;
        this.backupDirectoryProvider = backupDirectoryProvider;
        this.statusReporter = statusReporter;

        counters.put(RETAINED_COUNTER_NAME, retainedMessagesImported);
        counters.put(CLIENT_COUNTER_NAME, clientSessionsImported);
        counters.put(CLIENT_QUEUE_COUNTER_NAME, clientQueuedMessagesImported);
        counters.put(SUBSCRIPTION_COUNTER_NAME, subscriptionsImported);
        counters.put(ATTRIBUTE_COUNTER_NAME, sessionAttributesImported);
        counters.put(SHARED_QUEUE_COUNTER_NAME, sharedSubscriptionQueuedMessagesImported);
    }

    @Override
    public @NotNull ListenableFuture<ImportStatus> importFile(final @NotNull File backupFile) {

        // Only one caller wins the false-to-true switch; later calls get ALREADY_RUNNING until
        // onImportFinished clears the flag. Because checkPrerequisites also sets it, a node that
        // has run the prerequisites rejects a direct importFile as well.
        if (!importStarted.compareAndSet(false, true)) {
            return Futures.immediateFuture(ImportStatus.ALREADY_RUNNING);
        }

        // Pool size is half the max heap divided by per-thread memory, capped at twice the core
        // count and never below two. Example: a 4 GiB heap with 256 MiB per thread gives 8, and 8
        // cores give 16, so 8 threads; a 512 MiB heap gives 1, which is raised to 2.
        final int threads = Math.max(2,
                Math.min(
                        (int) (Runtime.getRuntime().maxMemory() / 2 / systemInformation.getConfig().getPerThreadMemory()),
                        Runtime.getRuntime().availableProcessors() * 2));

        final ExecutorService executor = Executors.newFixedThreadPool(threads, ThreadFactories.create("backup-import-executor-%d," + taskService.getClusterName()));
        final ListeningExecutorService listeningExecutor = MoreExecutors.listeningDecorator(executor);
        // Counters are cleared here so totals from an earlier import do not leak into
        // noDataImported or this import's logs.
        importRunning.set(true);
        resetCounters();

        // Internal outcome of the import steps; the callbacks below turn it into the caller-facing
        // result and drive executor shutdown.
        final SettableFuture<ImportStatus> future = SettableFuture.create();

        // The check's callback runs on the new pool; BackupRestorer$1 either completes future with
        // a failure status or triggers the cluster import.
        Futures.addCallback(versionChecker.checkNodeRunning(MIN_HIVEMQ_VERSION),
                new BackupRestorer$1(this, future, backupFile, listeningExecutor, threads), listeningExecutor);

        // Returned to the caller; it is completed only after a DataImportFinishedRequest carrying
        // the final status has been handed to sendRequest.
        final SettableFuture<ImportStatus> result = SettableFuture.create();
        Futures.addCallback(future, new FutureCallback<ImportStatus>() {
            @Override
            public void onSuccess(final @Nullable ImportStatus status1) {
                // A null status is reported and returned as EXCEPTIONALLY, so callers never
                // receive null.
                if (status1 == null) {
                    taskService.sendRequest(
                            new DataImportFinishedRequest(ImportStatus.EXCEPTIONALLY),
                            Void.class,
                            new ResponseClassCallbackSupplier<>(Void.class),
                            false);
                    result.set(ImportStatus.EXCEPTIONALLY);
                } else {
                    taskService.sendRequest(
                            new DataImportFinishedRequest(status1),
                            Void.class,
                            new ResponseClassCallbackSupplier<>(Void.class),
                            false);
                    result.set(status1);
                }
            }

            @Override
            public void onFailure(@NotNull final Throwable t) {
                log.warn("Restore from backup failed because: {}", t.getMessage());
                if (log.isDebugEnabled()) {
                    log.debug("Original Exception:", t);
                }

                taskService.sendRequest(
                        new DataImportFinishedRequest(ImportStatus.EXCEPTIONALLY),
                        Void.class,
                        new ResponseClassCallbackSupplier<>(Void.class),
                        false);
                // result is completed before rethrowIfError, so the caller's future settles even
                // if the helper throws.
                result.setException(t);
                ThrowableHelper.rethrowIfError(t);
            }
        }, MoreExecutors.directExecutor());

        // Shutdown lets already submitted tasks finish but rejects new ones; it runs on either
        // outcome so the per-import pool does not outlive the import.
        FutureUtils.addCallback(future, new FutureCallback<>() {
            @Override
            public void onSuccess(final @Nullable ImportStatus result) {
                listeningExecutor.shutdown();
                executor.shutdown();
            }

            @Override
            public void onFailure(@NotNull final Throwable t) {
                listeningExecutor.shutdown();
                executor.shutdown();

                ThrowableHelper.rethrowIfError(t);
            }
        });

        return result;
    }

    /**
     * A missing file and any failure while searching or starting become an immediate EXCEPTIONALLY
     * result rather than a failed future, unless rethrowIfError throws first.
     */
    @Override
    public @NotNull ListenableFuture<ImportStatus> importByName(final @NotNull String backupName) {
        try {
            final File file = findBackupFile(backupName);
            if (file == null) {
                log.trace("Backup file with name " + backupName + " not found for import");
                return Futures.immediateFuture(ImportStatus.EXCEPTIONALLY);
            }
            return this.importFile(file);
        } catch (final Throwable t) {
            ThrowableHelper.rethrowIfError(t);
            return Futures.immediateFuture(ImportStatus.EXCEPTIONALLY);
        }
    }

    /**
     * Restores one backup entry on its responsible node. The callback runs on whichever thread
     * completes the version check, because directExecutor is used. Unlike importFile, this path
     * does not touch importStarted.
     */
    @Override
    public @NotNull ListenableFuture<ImportStatus> importRequest(final @NotNull BackupEntry backupEntry) {
        final SettableFuture<ImportStatus> future = SettableFuture.create();

        Futures.addCallback(versionChecker.checkNodeRunning(CURRENT_HIVEMQ_VERSION),
                new BackupRestorer$5(this, future, backupEntry), MoreExecutors.directExecutor());

        return future;
    }

    /**
     * Turns a node's DataImportHolder into the ImportStatus the caller sees and, as a side effect,
     * writes the matching final state to BackupCache before returning.
     */
    class ImportResultMapper implements Function<DataImportHolder, ImportStatus> {

        private final @NotNull BackupEntry importRequest;
        private final @NotNull BackupCache statusReporter;

        public ImportResultMapper(final @NotNull BackupEntry importRequest, final @NotNull BackupCache statusReporter) {
            this.importRequest = importRequest;
            this.statusReporter = statusReporter;
        }

        @Override
        public @Nullable ImportStatus apply(final @Nullable DataImportHolder holder) {

            // A missing holder counts as EXCEPTIONALLY.
            final ImportStatus status = holder != null
                    ? holder.getDataImport()
                    : ImportStatus.EXCEPTIONALLY;

            final BackupInformation.BackupState backupState;
            final String errorString;

            // FINISHED and FINISHED_INCOMPLETE both become RESTORE_COMPLETED with no error text.
            // The listed non-success statuses become RESTORE_FAILED with the status's own message,
            // and any other constant gets a fixed message. Example: a node answering
            // FINISHED_INCOMPLETE yields cache state RESTORE_COMPLETED and returns
            // FINISHED_INCOMPLETE to the caller.
            switch (status) {
                case EXCEPTIONALLY -> {
                    backupState = BackupInformation.BackupState.RESTORE_FAILED;
                    errorString = status.getMessage();
                }
                case FINISHED -> {
                    backupState = BackupInformation.BackupState.RESTORE_COMPLETED;
                    errorString = null;
                }
                case FINISHED_INCOMPLETE -> {
                    backupState = BackupInformation.BackupState.RESTORE_COMPLETED;
                    errorString = null;
                }
                case ALREADY_RUNNING, FINISHED_NOTHING_TO_IMPORT, ABORTED_BY_MIN_VERSION, FAILED_PREREQUISITES ->
                        {
                    backupState = BackupInformation.BackupState.RESTORE_FAILED;
                    errorString = status.getMessage();
                }
                default -> {
                    backupState = BackupInformation.BackupState.RESTORE_FAILED;
                    errorString = "Not able to import stored file";
                }
            }

            // Futures.transform completes the returned future only after this function returns, so
            // the cache is already updated when callers see the result.
            statusReporter.addBackup(createImportStatus(importRequest, backupState, errorString));

            return status;
        }
    }

    /**
     * Builds the cache record from the entry's timestamp, size, file name and responsible node
     * plus the given state and optional error text; the timestamp is stored both parsed by
     * AppTimeZone and as the raw string.
     */
    public @NotNull BackupInformation createImportStatus(
            final @NotNull BackupEntry importRequest,
            final BackupInformation.@NotNull BackupState backupState,
            final @Nullable String errorString) {
        return new BackupInformation(
                AppTimeZone.parse(importRequest.getTimestamp()),
                importRequest.getTimestamp(),
                backupState,
                errorString,
                importRequest.getSize(),
                importRequest.getFileName(),
                importRequest.getResponsibleNode());
    }

    /**
     * Zeroes the counters in place; the AtomicLong instances stay the same, so the map and any
     * importer holding it remain valid.
     */
    private void resetCounters() {
        counters.values().forEach(v -> v.set(0));
    }

    /**
     * Blocks the calling thread until every .xml entry of the archive has been processed by
     * ZipEntryImporter tasks on locksExecutor. It then derives the status from the shared counters
     * and the dataImported flag. Any Exception, including interruption while waiting for permits,
     * yields EXCEPTIONALLY.
     */
    @NotNull ImportStatus restoreFromFile(
            final @NotNull File backupFile,
            final @NotNull ListeningExecutorService locksExecutor,
            final int threads) {

        log.info("Restore from backup file '{}' started.", backupFile);

        // dataImported starts true and decides between FINISHED and FINISHED_INCOMPLETE; both
        // flags go to every importer task, and the loop stops submitting once abortImport is true.
        final AtomicBoolean dataImported = new AtomicBoolean(true);
        final AtomicBoolean abortImport = new AtomicBoolean(false);
        // Bounds in-flight importer tasks to threads. Example: with threads 2 and three .xml
        // entries, the third acquire blocks until one of the first two tasks completes and its
        // listener releases a permit.
        final Semaphore semaphore = new Semaphore(threads);

        final long start = System.currentTimeMillis();
        // try-with-resources closes the ZipFile when the block exits, so every task must be
        // finished before the block is left.
        try (final ZipFile zipFile = new ZipFile(backupFile)) {

            final Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements() && !abortImport.get()) {
                final ZipEntry entry = entries.nextElement();

                // Directories and non-.xml entries are skipped without taking a permit.
                if (entry.isDirectory() || !entry.getName().endsWith(".xml")) {
                    continue;
                }

                semaphore.acquire();
                // The listener runs whether the task completes normally or with an exception, so a
                // failing entry still returns its permit.
                locksExecutor.submit(
                        new ZipEntryImporter(
                                systemInformation,
                                dataSerializer,
                                entry,
                                zipFile,
                                dataImported,
                                backupFile,
                                start,
                                abortImport,
                                counters
                        ))
                        .addListener(semaphore::release, MoreExecutors.directExecutor());
            }
            // Taking every permit waits until all submitted tasks have released theirs, so all
            // entries are done before counters are read or the archive is closed.
            semaphore.acquire(threads);

            // Checked before dataImported: an archive where every counter stayed zero reports
            // FINISHED_NOTHING_TO_IMPORT even if some entries also failed.
            if (noDataImported()) {
                log.info(
                        "Restore from backup file '{}' failed because the file did not contain any valid HiveMQ backup data after {}ms.",
                        backupFile,
                        System.currentTimeMillis() - start);
                return ImportStatus.FINISHED_NOTHING_TO_IMPORT;
            }

            log.debug("'{}' retained messages imported.", retainedMessagesImported.get());
            log.debug("'{}' client sessions imported.", clientSessionsImported.get());
            log.debug("'{}' subscriptions imported.", subscriptionsImported.get());
            log.debug("'{}' session attributes imported.", sessionAttributesImported.get());
            log.debug("'{}' client queued messages imported.", clientQueuedMessagesImported.get());
            log.debug("'{}' shared subscription queued messages imported.",
                    sharedSubscriptionQueuedMessagesImported.get());

            if (!dataImported.get()) {
                log.info(
                        "Restore from backup file '{}' successful but some data could not be imported. It took {}ms.",
                        backupFile,
                        System.currentTimeMillis() - start);
                return ImportStatus.FINISHED_INCOMPLETE;
            }

            log.info("Restore from backup file '{}' successful after {}ms.", backupFile,
                    System.currentTimeMillis() - start);

            return ImportStatus.FINISHED;
        } catch (final Exception e) {
            log.error("Restore from backup file '" + backupFile.getName() + "' failed after " + (System.currentTimeMillis() - start) +
                    "ms:", e);
            return ImportStatus.EXCEPTIONALLY;
        } finally {
            // Gives back the permits taken by acquire(threads); the semaphore is local, so this
            // affects nothing outside this call.
            semaphore.release(threads);
        }
    }

    /**
     * True when every counter is zero or less, meaning no entry of any kind was counted as
     * imported.
     */
    private boolean noDataImported() {
        for (final AtomicLong value : counters.values()) {
            if (value.get() > 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Publishes the final status as an event and undoes what checkPrerequisites and importFile set
     * up: both flags are cleared, the stored cluster listener is removed and the node lock is
     * released. currentListener still holds its old reference afterwards.
     */
    @Override
    public void onImportFinished(final @NotNull ImportStatus status) {
        eventPublisher.postEvent(new ModelValue(status));
        importStarted.set(false);
        importRunning.set(false);
        clusterState.removeListener(currentListener.get());
        nodeLock.setActive(false);
    }

    /**
     * Sets importStarted on every call, even when it then reports failure. The first pending-task
     * check returns before anything is locked. Past that check, the node lock and cluster listener
     * are installed before the gauge checks, so a later failure leaves them in place until
     * onImportFinished.
     */
    @Override
    public @NotNull ListenableFuture<TriggerResult.TriggerStatus> checkPrerequisites(final @NotNull String backupName) {
        eventPublisher.postEvent(EmptyValue.getInstance());
        importStarted.set(true);

        if (pendingTasks.getCount() > 0) {
            return Futures.immediateFuture(TriggerResult.TriggerStatus.FAILED_PREREQUISITES);
        }

        nodeLock.setActive(true);
        currentListener.set(new ClusterStateListener(backupName));
        clusterState.addListener(currentListener.get());

        // Each of the four client gauges must exist, hold a number and be zero. A missing or
        // non-numeric gauge gives EXCEPTIONALLY, and a positive count gives FAILED_PREREQUISITES.
        // Example: one client still connecting stops at the second check.
        final Long clients = gaugeValue(MetricNames.CLIENT_CHANNEL_METRIC);
        if (clients == null) {
            return Futures.immediateFuture(TriggerResult.TriggerStatus.EXCEPTIONALLY);
        }
        if (clients > 0) {
            return Futures.immediateFuture(TriggerResult.TriggerStatus.FAILED_PREREQUISITES);
        }

        final Long connecting = gaugeValue(MetricNames.CLIENT_CONNECTING_METRIC);
        if (connecting == null) {
            return Futures.immediateFuture(TriggerResult.TriggerStatus.EXCEPTIONALLY);
        }
        if (connecting > 0) {
            return Futures.immediateFuture(TriggerResult.TriggerStatus.FAILED_PREREQUISITES);
        }

        final Long authenticating = gaugeValue(MetricNames.CLIENT_CONNECTED_METRIC);
        if (authenticating == null) {
            return Futures.immediateFuture(TriggerResult.TriggerStatus.EXCEPTIONALLY);
        }
        if (authenticating > 0) {
            return Futures.immediateFuture(TriggerResult.TriggerStatus.FAILED_PREREQUISITES);
        }

        final Long disconnectedClients = gaugeValue(MetricNames.CLIENT_DISCONNECTING_METRIC);
        if (disconnectedClients == null) {
            return Futures.immediateFuture(TriggerResult.TriggerStatus.EXCEPTIONALLY);
        }
        if (disconnectedClients > 0) {
            return Futures.immediateFuture(TriggerResult.TriggerStatus.FAILED_PREREQUISITES);
        }
        // Repeats the first check after the gauges, so tasks registered in the meantime still fail
        // the prerequisites.
        if (pendingTasks.getCount() > 0) {
            return Futures.immediateFuture(TriggerResult.TriggerStatus.FAILED_PREREQUISITES);
        }

        return Futures.immediateFuture(TriggerResult.TriggerStatus.SUCCESS);
    }

    /**
     * Searches one level below the backup directory. A match must be a regular file inside a
     * folder whose name AppTimeZone.parse accepts, must end in .backup, must not start with node.
     * and must equal the requested name. Example: asking for node.1.backup never matches, and a
     * top-level file is never considered. If several folders hold the name, the last one listed
     * wins.
     */
    private @Nullable File findBackupFile(final @NotNull String fileName) {
        final File[] files = backupDirectoryProvider.getBackupDirectory().listFiles();
        // listFiles returns null when the path is not a readable directory; that is reported as
        // not found.
        if (files == null) {
            return null;
        }
        File backupFile = null;
        for (final File dir : files) {
            if (dir.isDirectory()) {
                final File[] containedFiles = dir.listFiles();
                if (containedFiles == null) {
                    continue;
                }
                for (final File containedFile : containedFiles) {
                    if (containedFile.isFile() && containedFile.getName().endsWith(".backup") &&
                            !containedFile.getName().startsWith("node.")) {
                        try {
                            AppTimeZone.parse(dir.getName());
                            if (containedFile.getName().equals(fileName)) {
                                backupFile = containedFile;
                            }
                        } catch (@NotNull final DateTimeParseException e) {
                            //this is probably not a backup folder since it could not be parsed by the date time formatter
                        }
                    }
                }
            }
        }
        return backupFile;
    }

    @Override
    public boolean isImportStarted() {
        return importStarted.get();
    }

    @Override
    public boolean isImportRunning() {
        return importRunning.get();
    }

    /**
     * Overwrites importRunning directly, independent of importFile and onImportFinished.
     */
    @Override
    public void setImporting(final boolean importing) {
        importRunning.set(importing);
    }

    @Override
    public boolean isImportAborted() {
        return importAborted.get();
    }

    @Override
    public void setImportAborted(final boolean value) {
        importAborted.set(value);
    }

    /**
     * Looks up a gauge by exact metric name and converts a numeric value to long, so an Integer 3
     * becomes 3L. A missing gauge or a non-number value yields null, which checkPrerequisites
     * treats as EXCEPTIONALLY.
     */
    private @Nullable Long gaugeValue(final @NotNull MetricName<? extends Metric> metricName) {

        @SuppressWarnings("rawtypes") final Gauge gauge = metricRegistry.getRegistry()
                .getGauges((name, metric) -> name.equals(metricName.getName()))
                .get(metricName.getName());

        if (gauge == null) {
            return null;
        }

        if (!(gauge.getValue() instanceof Number)) {
            return null;
        }
        return ((Number) gauge.getValue()).longValue();
    }

    /**
     * Registered by checkPrerequisites with the backup name it was given; callback compares that
     * value against changed node ids.
     */
    class ClusterStateListener implements StateCallback {

        private final @NotNull String nodeId;

        public ClusterStateListener(final @NotNull String nodeId) {
            this.nodeId = nodeId;
        }

        @Override
        public void callback(final @NotNull ClusterNodeState state, @NotNull final String changedNodeId) {
            // Aborts only for the watched id, never when that id equals
            // taskService.getClusterName(), and only when the new state is outside RUNNING,
            // MERGING and MERGE_MINORITY.
            if (changedNodeId.equals(nodeId) &&
                    !changedNodeId.equals(taskService.getClusterName()) &&
                    state != ClusterNodeState.RUNNING &&
                    state != ClusterNodeState.MERGING &&
                    state != ClusterNodeState.MERGE_MINORITY) {

                log.warn("Aborting import because the importing node left the cluster");
                // onImportFinished also removes this listener and releases the node lock.
                onImportFinished(ImportStatus.EXCEPTIONALLY);
            }
        }
    }
}
