/*
 * Produces a readable local path for a backup entry. If the responsible node matches the
 * messenger's cluster name, the path is built in the local backup directory and returned at once.
 * Otherwise the backup is copied chunk by chunk from the responsible node into a folder named
 * after the backup id under the temp directory. Progress and failures are posted as events keyed
 * by backup id. Each copy registers a BackupTaskState so it can be cancelled, and its temp folder
 * is deleted when the copy fails or some time after it succeeds. Before any chunk is fetched, the
 * remote node's version is checked to choose the timestamp format of the remote folder;
 * BackupChunkWriter then takes over from chunk 0.
 */
package app.backup2;

import app.backup3.BackupChunkWriter;
import app.backup3.BackupFileContent;
import app.cluster4.ClusterIdGenerator;
import app.core.UiUtils;
import app.executors.ExecutorQualifier;
import app.export.DataExportChunkRequestCallback;
import app.trace.io.Download;
import backup2.BackupLifecycle;
import backup3.BackupEntry;
import bucket.BucketRegistry;
import cluster4.ClusterStore;
import cluster5.ClusterMessenger;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import config2.ConfigReader;
import controlcenter.ControlCenterExecutor;
import controlcenter.model.CountingEventBus;
import dataexport.FileChunkRequest;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import javax.inject.Inject;
import labels.MeasuredName;
import labels.NamedLink;
import labels.RankedItem;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import qualifiers.ClusterQualifier;
import storage.DataDirectory;
import responses.AppTimeZone;

@LazySingleton
public class BackupService implements BackupPathProvider, BackupLifecycle {
    public static final String MESSAGE_BACKUP_NOT_FOUND = "Can not find backup";
    /**
     * Posted as a NamedLink event when the responsible node is no longer among the cluster node
     * ids.
     */
    public static final String MESSAGE_NODE_LEFT_CLUSTER = "The responsible node of the backup left the cluster";
    private static final Logger LOG = LoggerFactory.getLogger(BackupService.class);
    @NotNull
    private final DataDirectory dataDirectory;
    @NotNull
    private final BackupTaskRegistry taskRegistry;
    @NotNull
    private final ClusterMessenger requestSender;
    @NotNull
    private final BucketRegistry clusterNodes;
    @NotNull
    private final ListeningScheduledExecutorService scheduledExecutor;
    @NotNull
    private final CountingEventBus eventRecorder;
    @NotNull
    private final String localNodeId;
    @NotNull
    private final ClusterStore versionChecker;
    @NotNull
    private final ListeningExecutorService executor;
    /**
     * Upper size of one chunk, in the same unit as the entry size; it divides the entry size to
     * give the chunk count.
     */
    private final int maxFileSize;
    /**
     * Extra free space demanded on top of the backup size before a remote copy may start.
     */
    private final long diskSpaceThreshold;
    /**
     * The data directory path plus "tmp"; each remote copy gets its own subfolder here, named
     * after its backup id.
     */
    @NotNull
    private final String tempDirectory;
    /**
     * Seconds a successfully copied file is kept before its whole temp folder is deleted.
     */
    private final long cleanUpDelay;

    @Inject
    public BackupService(@NotNull final DataDirectory dataDirectory,
                         @NotNull final BackupTaskRegistry taskRegistry,
                         @NotNull final ClusterMessenger requestSender,
                         @ClusterQualifier @NotNull final BucketRegistry clusterNodes,
                         @ControlCenterExecutor @NotNull final ListeningScheduledExecutorService scheduledExecutor,
                         @NotNull final CountingEventBus eventRecorder,
                         @NotNull final ClusterIdGenerator clusterIdGenerator,
                         @NotNull final ClusterStore versionChecker,
                         @NotNull final ConfigReader configReader,
                         @ExecutorQualifier @NotNull final ListeningExecutorService executor) {
        this.dataDirectory = dataDirectory;
        this.taskRegistry = taskRegistry;
        this.requestSender = requestSender;
        this.clusterNodes = clusterNodes;
        this.scheduledExecutor = scheduledExecutor;
        this.eventRecorder = eventRecorder;
        // Read once at construction; local failures (temp folder, disk space) are reported against
        // this id.
        this.localNodeId = clusterIdGenerator.getClusterId();
        this.versionChecker = versionChecker;
        this.maxFileSize = configReader.readInt("data-backup.collect-chunk.max-file-size");
        this.diskSpaceThreshold = configReader.readLong("data-backup.disk-space.threshold");
        this.tempDirectory = dataDirectory.getPath() + File.separator + "tmp";
        this.cleanUpDelay = configReader.readLong("download.clean-up.delay");
        this.executor = executor;
    }

    @Override
    @NotNull
    public ListenableFuture<String> resolveBackupPath(@NotNull final BackupEntry entry,
                                                      @NotNull final String backupId) {
        // Local case: nothing is copied, so a RankedItem with 0 is posted and the future completes
        // immediately with backup dir / formatted timestamp / file name.
        if (entry.getResponsibleNode().equals(requestSender.getClusterName())) {
            // Get the local file path
            final String filePath =
                    dataDirectory.getBackupDirectory().getAbsolutePath() + File.separator +
                            AppTimeZone.format(entry.getTimestamp()) +
                            File.separator + entry.getFileName();

            eventRecorder.postEvent(new RankedItem(backupId, 0));
            return Futures.immediateFuture(filePath);
        }

        //Node is not contained at the cluster
        if (!clusterNodes.getNodeIds().contains(entry.getResponsibleNode())) {
            LOG.debug("The responsible node of the backup file left the cluster. '{}'", entry.getResponsibleNode());
            eventRecorder.postEvent(new NamedLink(
                    backupId,
                    MESSAGE_NODE_LEFT_CLUSTER,
                    entry.getResponsibleNode()));
            return Futures.immediateFuture(null);
        }

        final File tmpDir = new File(tempDirectory);

        //Try to create the temporary folder if not exists and check the write permission
        if ((!tmpDir.exists() && !tmpDir.mkdirs()) || !tmpDir.canWrite()) {
            LOG.debug("Cannot write in temporary folder: {}", tmpDir.getAbsolutePath());
            eventRecorder.postEvent(new NamedLink(
                    backupId,
                    "Can not write temporary files",
                    localNodeId));

            return Futures.immediateFuture(null);
        }

        // A repeated request with the same backup id reuses an existing folder of that name.
        final File backupDir = new File(tempDirectory, backupId);

        //Try to create the folder for chunks. The folder is for the backup ID!
        if ((!backupDir.exists() && !backupDir.mkdirs()) || !backupDir.canWrite()) {
            LOG.debug("Cannot write in temporary folder: {}", backupDir.getAbsolutePath());
            eventRecorder.postEvent(new NamedLink(
                    backupId,
                    "Can not write temporary files",
                    localNodeId));

            return Futures.immediateFuture(null);
        }

        // A negative sum means size plus threshold overflowed a long, which is rejected like too
        // little space. Example: size 500 MB and threshold 100 MB need at least 600 MB free in the
        // backup folder.
        final long requiredSize = entry.getSize() + diskSpaceThreshold;
        //Check enough space on the disk for the collect
        if (requiredSize < 0 || requiredSize > backupDir.getFreeSpace()) {
            eventRecorder.postEvent(new NamedLink(
                    backupId,
                    "Not enough disk space",
                    localNodeId));

            LOG.debug("Not enough disk space available. You need at least '{}' free disk space",
                    UiUtils.formatSize(requiredSize));
            return Futures.immediateFuture(null);
        }
        final SettableFuture<String> future = SettableFuture.create();
        final String filePath = new File(backupDir, entry.getFileName()).getAbsolutePath();

        // Division rounds up with scale 0, so a partial last chunk counts. Example: size 2500 with
        // maxFileSize 1000 gives 2.5, which becomes 3. Size 0 gives 0 chunks; maxFileSize 0 would
        // throw ArithmeticException.
        final int chunks =
                BigDecimal.valueOf(entry.getSize()).divide(
                        BigDecimal.valueOf(maxFileSize),
                        RoundingMode.CEILING).intValue();

        // Announces the total size and chunk count before the first chunk is fetched.
        eventRecorder.postEvent(new MeasuredName(backupId, entry.getSize(), chunks));

        // The state is registered before the copy starts so that cancel(backupId) can reach it
        // while chunks are still in flight.
        final BackupTaskState state = new BackupTaskState(backupId, entry.getFileName(), entry.getResponsibleNode());
        add(state);
        final ListenableFuture<Void> f = collectChunks(entry, filePath, state, chunks);

        // The direct executor runs these callbacks on whichever thread completes the copy future.
        Futures.addCallback(f, new FutureCallback<>() {

            @Override
            public void onSuccess(@Nullable final Void result) {
                // The returned path stays valid only until the scheduled clean-up removes the
                // folder, cleanUpDelay seconds from now.
                scheduleCleanUp(state.getRecordingId());
                future.set(filePath);
            }

            @Override
            public void onFailure(@NotNull final Throwable t) {
                // On failure the partial folder is removed at once, and the cause is passed on to
                // the caller's future.
                deleteTempFiles(state.getRecordingId(), true);
                future.setException(t);
            }

            private void scheduleCleanUp(@NotNull final String backupId) {
                scheduledExecutor.schedule(() -> {
                    deleteTempFiles(backupId, true);
                }, cleanUpDelay, TimeUnit.SECONDS);
            }
        }, MoreExecutors.directExecutor());

        return future;
    }

    @Override
    public synchronized void cancel(@NotNull final String backupId) {
        taskRegistry.cancel(backupId);
    }

    @Override
    public synchronized void add(@NotNull final BackupTaskState task) {
        taskRegistry.add(task);
    }

    @Override
    public synchronized void remove(@NotNull final String backupId, final boolean unused) {
        taskRegistry.remove(backupId);
    }

    @Override
    @NotNull
    public ListenableFuture<Boolean> deleteTempFiles(@NotNull final String backupId, final boolean unused) {
        try {
            final File tmpBackupFolder = new File(tempDirectory + File.separator + backupId);

            if (tmpBackupFolder.exists()) {
                FileUtils.deleteDirectory(tmpBackupFolder);
            }
        } catch (IOException e) {
            LOG.debug("Can not delete temporary backup file directory: " + tempDirectory + File.separator + backupId, e);
            return Futures.immediateFuture(false);
        }
        return Futures.immediateFuture(true);
    }

    /**
     * Requests a new chunk for an caller defined file
     *
     * @param requestFile      the file name which should be requested from the data directory
     * @param chunkNumber the number of the chunk which should be collected
     * @param nodeId      the node the chunk is requested from
     * @return The response future for this request
     */
    @Override
    @NotNull
    public ListenableFuture<BackupFileContent> fetchChunk(@NotNull final String requestFile,
                                                               final int chunkNumber,
                                                               @NotNull final String nodeId) {
        // The request carries a path relative to the remote node's data and a chunk index;
        // DataExportChunkRequestCallback settles the returned future.
        final FileChunkRequest request = new FileChunkRequest(requestFile, chunkNumber);

        return requestSender.sendRequestAsync(request, nodeId, BackupFileContent.class)
                .submit(new DataExportChunkRequestCallback());
    }

    @NotNull
    private ListenableFuture<Void> collectChunks(@NotNull final BackupEntry entry,
                                                 @NotNull final String filePath,
                                                 @NotNull final Download task,
                                                 final int chunks) {

        final SettableFuture<Void> future = SettableFuture.create();
        // Version Check
        final ListenableFuture<Integer> versionFuture = versionChecker.checkNodeVersion(entry.getResponsibleNode(), "4.4.0");

        Futures.addCallback(versionFuture, new FutureCallback<>() {

            @Override
            public void onSuccess(@Nullable final Integer responseCode) {
                // A null code cannot be compared with zero, so it fails the copy explicitly.
                if (responseCode == null) {
                    future.setException(new NullPointerException("node version check failed"));
                    return;
                }

                // The counter is shared with BackupChunkWriter. getAndIncrement below asks for
                // chunk 0 and leaves the counter at 1 for the next request.
                final AtomicInteger chunkCounter = new AtomicInteger();
                // In case of pre 4.4.0 backups, use old time format and hyphen
                String preFormatedTimestamp;
                if (responseCode < 0) {
                    final ZonedDateTime zonedDateTime = UiUtils.toZonedDateTime(entry.getTimestamp());
                    final DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
                    // The older remote folder name is year-month-day, a hyphen, then
                    // hour-minute-second.
                    preFormatedTimestamp = zonedDateTime.format(fmt);
                } else {
                    preFormatedTimestamp = AppTimeZone.format(entry.getTimestamp());
                }

                // Built from the backup directory's name, not its absolute path, so it is
                // relative, unlike the local path in resolveBackupPath.
                final String requestFile = dataDirectory.getBackupDirectory().getName() +
                        File.separator +
                        preFormatedTimestamp +
                        File.separator +
                        entry.getFileName();

                // We can request the first sequence head
                final ListenableFuture<BackupFileContent> nextChunk =
                        fetchChunk(requestFile,
                                chunkCounter.getAndIncrement(),
                                entry.getResponsibleNode());

                // The writer receives the outer future, the shared counter, the chunk count and
                // the target path; finishing or failing the copy is left to it.
                Futures.addCallback(nextChunk,
                        new BackupChunkWriter(
                                BackupService.this,
                                future,
                                task,
                                requestFile,
                                eventRecorder,
                                chunks,
                                chunkCounter,
                                entry.getResponsibleNode(),
                                filePath,
                                entry.getTimestamp(),
                                dataDirectory.getBackupDirectory(), executor),
                        MoreExecutors.directExecutor());
            }

            @Override
            public void onFailure(@NotNull final Throwable t) {
                // A failed version check fails the copy, which makes resolveBackupPath delete the
                // temp folder.
                future.setException(t);
            }
        }, MoreExecutors.directExecutor());

        return future;
    }

}
