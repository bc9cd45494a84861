/*
 * Shared state and start-up flow for exporters that write broker data into a backup directory.
 * startExport claims a single running slot and asks every cluster node, through isReadyForExport,
 * whether replication has finished. Only then does it hand a cursor for the chosen data type to
 * the subclass's exportData, on the backup executor. The subclass completes the returned future.
 * abort and cancel only set flags and free the running slot, and subclasses poll those flags
 * between items. A cluster-state listener marks replication as active when a node dies, joins or
 * merges, and every exit path calls resetState so the next start is accepted.
 */
package app.backup.export;

import cluster4.BucketedStore;
import cluster4.ClusterManager;

import config2.ConfigReader;

import backup2.BackupErrorMessage;
import backup2.LocalBackupManager;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.runtime.ThrowableHelper;

import app.cluster4.ClusterIdGenerator;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.stream.XMLOutputFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import matcher.BucketNodeFilter;

import cluster3.ReplicationFinishedRequest;

import callback.ResponseClassCallbackSupplier;

/**
 * The AbstractDataExporter is an abstract Superclass for Exporters of the HiveMQ broker data
 *
 */
public abstract class AbstractDataExporter<T> implements ExportControl {

    /**
     * Pattern in SimpleDateFormat style: four-digit year, month and day, then a hyphen and the
     * 24-hour time down to seconds.
     */
    public static final String FILE_TIMESTAMP_FORMAT = "yyyyMMdd-HHmmss";
    private static final Logger LOG = LoggerFactory.getLogger(AbstractDataExporter.class);

    @NotNull
    protected final File exportDirectory;
    @NotNull
    protected final ClusterIdGenerator nodeConfig;
    @NotNull
    protected final ConfigReader configuration;
    @NotNull
    protected final ListeningExecutorService executorService;

    @NotNull
    protected final cluster5.ClusterMessenger persistenceService;
    @NotNull
    protected final BucketNodeFilter fileWriter;

    @NotNull
    protected final AtomicInteger exportedCount = new AtomicInteger(0);
    @NotNull
    protected final AtomicInteger processedCount = new AtomicInteger(0);

    @NotNull
    protected final AtomicBoolean replicationActive = new AtomicBoolean(false);
    @NotNull
    protected final AtomicBoolean cancelRequested = new AtomicBoolean(false);
    @NotNull
    protected final AtomicBoolean exportRunning = new AtomicBoolean(false);

    @NotNull
    protected final AtomicReference<BackupErrorMessage> abortResult = new AtomicReference<>();


    /**
     * Set by each startExport and returned by getExportDirectory. It is null before the first
     * start, and resetState does not clear it.
     */
    protected final AtomicReference<File> exportTargetDirectory = new AtomicReference<>();
    /**
     * Minimum free space on the target directory. Subclasses compare it with File.getFreeSpace, so
     * it is read in bytes.
     */
    protected final long diskSpaceThreshold;

    /**
     * One factory per exporter; a new XMLStreamWriter is created from it for each file written.
     */
    @NotNull
    protected final XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newInstance();

    @NotNull
    protected final String hivemqVersion;


    AbstractDataExporter(
            @NotNull final storage.DataDirectory dataDirectory,
            @NotNull final ClusterIdGenerator nodeConfig,
            @NotNull final ConfigReader configuration,
            @NotNull final ListeningExecutorService executorService,
            @NotNull final ClusterManager clusterManager,
            @NotNull final cluster5.ClusterMessenger persistenceService,
            @NotNull final bucket.BucketRegistry bucketRegistry) {
        this.exportDirectory = dataDirectory.getDirectory();
        // Written into each exported session file so that the file records the version that
        // produced it.
        this.hivemqVersion = dataDirectory.getHivemqVersion();
        this.nodeConfig = nodeConfig;
        this.configuration = configuration;
        this.executorService = executorService;
        this.persistenceService = persistenceService;
        // Passed by subclasses to the persistence layer when fetching batches, scoped to this
        // node's cluster id.
        this.fileWriter = new BucketNodeFilter(bucketRegistry, nodeConfig.getClusterId());
        this.diskSpaceThreshold = configuration.getLong("data-backup.disk-space.threshold");

        // DEAD, JOINING and MERGING set replicationActive, so running exports stop at their next
        // check. Only isReadyForExport clears the flag again, when every node reports replication
        // finished.
        clusterManager.addStateListener((state, nodeId) -> {
            switch (state) {
                case DEAD:
                case JOINING:
                case MERGING:
                    replicationActive.set(true);
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * Has effect only while an export runs. It frees the running slot at once and stores
     * abortState, which the subclass returns as the export's result at its next check.
     */
    @Override
    public void abort(@NotNull final BackupErrorMessage abortState) {
        if (exportRunning.compareAndSet(true, false)) {
            abortResult.set(abortState);
        }
    }

    /**
     * Like abort, this only acts while an export runs; the subclass then finishes with
     * ABORTED_BY_CANCEL.
     */
    @Override
    public void cancel() {
        if (exportRunning.compareAndSet(true, false)) {
            cancelRequested.set(true);
        }
    }

    /**
     * Clears only the run flags. The replication flag, the target directory and the counters stay
     * as they are.
     */
    protected void resetState() {
        exportRunning.set(false);
        cancelRequested.set(false);
        abortResult.set(null);
    }

    @Override
    public @Nullable File getExportDirectory() {
        return exportTargetDirectory.get();
    }

    /**
     * Starts the data export of the backup process
     *
     * @return a future which will be resolved when the export is complete or aborted
     */
    @Override
    @NotNull
    public ListenableFuture<BackupErrorMessage> startExport(
            long now,
            @NotNull final LocalBackupManager.ExportType exportType,
            @NotNull File targetDir) {
        // A second concurrent call gets ALREADY_RUNNING at once and does not touch the running
        // export's future or directory.
        if (!exportRunning.compareAndSet(false, true)) {
            return Futures.immediateFuture(BackupErrorMessage.ALREADY_RUNNING);
        }
        // Stored before the readiness check, so getExportDirectory reports this directory even
        // when the run is refused for replication.
        exportTargetDirectory.set(targetDir);
        final SettableFuture<BackupErrorMessage> okFuture = SettableFuture.create();


        // The export body runs in the callback below on executorService, so startExport returns
        // the future without waiting.
        final ListenableFuture<Boolean> replicationFinishedFuture = isReadyForExport();
        Futures.addCallback(replicationFinishedFuture, new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(@Nullable final Boolean replicated) {
                // A null or false answer means some node is still replicating. The state is reset
                // so a later start is accepted, and the future reports ABORTED_BY_REPLICATION.
                if (replicated != null && replicated) {
                    // Counters are per run and start from zero each time.
                    processedCount.set(0);
                    exportedCount.set(0);

                    final long startTime = System.currentTimeMillis();

                    switch (exportType) {
                        case CLIENT_SESSION:
                            // The client-session cursor is built from the configuration alone. The
                            // retained-message cursor is sized from the bucket count and batch
                            // read count.
                            final BucketedStore<T> clientSessionCursor = new BucketedStore<>(configuration);
                            exportData(clientSessionCursor, okFuture, startTime);
                            break;
                        case RETAINED_MESSAGE:
                            final int bucketCount = configuration.getInt("persistence.bucket.count");
                            final int size = configuration.getInt("persistence.retained.batched.read.count");
                            final BucketedStore<T> retainedCursor = new BucketedStore<>(bucketCount, size);
                            exportData(retainedCursor, okFuture, startTime);
                            break;
                        case SHARED_SUBSCRIPTION:
                            // No cursor is used for shared subscriptions; exportData
                            // implementations must accept null here.
                            exportData(null, okFuture, startTime);
                            break;
                        default:
                            break;
                    }
                } else {
                    LOG.debug("Data export could not start since replication is in progress");
                    resetState();
                    okFuture.set(BackupErrorMessage.ABORTED_BY_REPLICATION);
                }
            }

            @Override
            public void onFailure(@NotNull final Throwable throwable) {
                // ThrowableHelper.rethrowIfError runs first. If it returns, the state is reset and
                // the failure is passed on to the caller's future.
                ThrowableHelper.rethrowIfError(throwable);
                resetState();
                okFuture.setException(throwable);
            }
        }, executorService);

        return okFuture;
    }

    /**
     * @param cursor is used to iterate through the buckets and keeps track, which buckets were already processed.
     *               Some data types do not require a {@link BucketedStore} (e.g. our shared subscriptions), to make sure those
     *               method signatures can be shared the cursor is marked as @{@link Nullable} and therefore, the implementation needs to take
     *               care about that.
     * @param okFuture this future is meant to signal the fact, the export is not running anymore
     * @param startTime a timestamp for {@code final long startTime = System.currentTimeMillis();}
     */
    protected abstract void exportData(@Nullable final BucketedStore<T> cursor, @NotNull final SettableFuture<BackupErrorMessage> okFuture, final long startTime);

    /**
     * check distributed if the replication is active
     */
    @NotNull
    public ListenableFuture<Boolean> isReadyForExport() {

        final SettableFuture<Boolean> okFuture = SettableFuture.create();
        // Queries every node with ReplicationFinishedRequest, and each node answers with a
        // Boolean.
        final ResponseClassCallbackSupplier<Boolean, ReplicationFinishedRequest> responseCallbackSupplier = new ResponseClassCallbackSupplier<>(Boolean.class);
        final ListenableFuture<List<Boolean>> replicationFinishedFuture =
                persistenceService.sendRequestToAll(ReplicationFinishedRequest.INSTANCE, Boolean.class, responseCallbackSupplier, false);

        Futures.addCallback(replicationFinishedFuture, new FutureCallback<List<Boolean>>() {
            @Override
            public void onSuccess(@Nullable final List<Boolean> finishedList) {
                // Any single false, or a null list, counts as replication still running. An empty
                // list holds no false, so it yields true.
                if (finishedList == null || finishedList.contains(false)) {
                    replicationActive.set(true);
                    okFuture.set(false);
                    return;
                }
                replicationActive.set(false);
                okFuture.set(true);
            }

            @Override
            public void onFailure(@NotNull final Throwable throwable) {
                ThrowableHelper.rethrowIfError(throwable);
                okFuture.setException(throwable);
            }
        }, MoreExecutors.directExecutor());
        return okFuture;
    }

    /**
     * Characters other than hyphens and those Java allows in identifiers become hyphens. A counter
     * is then raised until "<clusterId>-<name>-<counter>.xml" does not exist in backupDir. The
     * result leaves out the cluster-id prefix and the ".xml" suffix, so the caller must add them
     * to match the checked file. Example: "sensor/42" becomes "sensor-42"; if
     * "<clusterId>-sensor-42-0.xml" exists and "-1" does not, the result is "sensor-42-1".
     */
    @NotNull
    protected String createUniqueFileName(@NotNull final File backupDir, @NotNull final String originalName) {
        final StringBuilder newName = new StringBuilder();
        for (int i = 0; i < originalName.length(); i++) {
            final char codePoint = originalName.charAt(i);
            if (isFileNameChar(codePoint)) {
                newName.append(codePoint);
            } else {
                newName.append('-');
            }
        }
        final String newFileName = newName.toString();
        int counter = 0;
        String name = null;
        while (name == null) {
            final File file = new File(backupDir, nodeConfig.getClusterId() + "-" + newFileName + "-" + counter + ".xml");
            if (!file.exists()) {
                name = newFileName + "-" + counter;
            }
            counter++;
        }
        return name;
    }

    private boolean isFileNameChar(final char codePoint) {
        // isJavaIdentifierPart accepts letters, digits, '_' and '$' among others, so only
        // separators such as '/', ' ' or '.' are replaced.
        return Character.isJavaIdentifierPart(codePoint) || codePoint == '-';
    }
}
