/*
 * Shared base that handles the local side of a recording download. It registers and cancels jobs
 * through ActiveDownloads, builds status reports from recording files on disk, reads file chunks,
 * and deletes temporary files right away, after a delay or all at once. Paths and sizes are read
 * from configuration once, in the constructor. Remote work such as deleteTempFiles is left to the
 * subclass.
 */
package app.trace.io;

import app.cluster4.ClusterIdGenerator;
import app.trace.help.SeltaZaHelp;
import app.tracing.RecordingState;
import app.tracing.SeltaZaManager;
import storage.DataDirectory;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import config2.ConfigReader;
import exceptions.CantReadException;
import exceptions.StatusException;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import state.ResultCode;
import state.StatusReport;
import tracing.SeltaZa;

@LazySingleton
abstract class RecordingStoreBase implements TempFileStore, RecordingDownloader {

    private static final Logger LOG = LoggerFactory.getLogger(RecordingStoreBase.class);

    /**
     * tmpDir ends with a slash, so tmpDir + id names a per-recording subfolder. dataDir holds the
     * cluster id rather than a path and is passed into every StatusReport built here.
     */
    final String tmpDir;
    final String dataDir;
    final long diskSpaceThreshold;

    private final String recordingsDir;
    private final ListeningScheduledExecutorService scheduler;
    private final SeltaZaManager configuration;
    private final ActiveDownloads registry;
    private final long cleanUpDelay;
    private final long chunkFileSize;

    RecordingStoreBase(
            final DataDirectory dataDirectory,
            final SeltaZaManager configuration,
            final ClusterIdGenerator clusterIdGenerator,
            final ConfigReader reader,
            final ListeningScheduledExecutorService scheduler,
            final ActiveDownloads registry) {
        this.recordingsDir = dataDirectory.getDataFolder().getAbsolutePath() + "/recordings/";
        this.tmpDir = dataDirectory.getWorkingFolder().getAbsolutePath() + "/tmp/";
        this.configuration = configuration;
        this.dataDir = clusterIdGenerator.getClusterId();
        this.registry = registry;
        // chunkFileSize and diskSpaceThreshold are handed to TraceFiles; cleanUpDelay is in
        // seconds, as scheduleDelete uses it.
        this.chunkFileSize = reader.getLong("trace-recording.chunk.file-size");
        this.diskSpaceThreshold = reader.getLong("trace-recording.disk-space.threshold");
        this.cleanUpDelay = reader.getLong("download.clean-up.delay");
        this.scheduler = scheduler;
    }

    /**
     * These three methods are synchronized on this instance, so calls to them run one at a time.
     */
    @Override
    public synchronized void cancel(final String rId) {
        registry.cancel(rId);
    }

    @Override
    public synchronized void add(final DownloadJob job) {
        registry.register(job);
    }


    @Override
    public synchronized void remove(final String rId, final boolean clearHandles) {
        registry.remove(rId);
        // The job is deregistered before deletion starts. The deleteTempFiles future is not
        // awaited, so remove returns before the nodes answer.
        deleteTempFiles(rId, clearHandles);
    }

    /**
     * Local Lookup of Recording, to return files
     *
     * @param id     ID of the recording to look up
     * @return a {@link StatusReport} for this recording, or null while the recording is waiting
     */
    @Override
    public StatusReport lookup(final String id, final String node, final AtomicBoolean cancel) {

        final File dir = new File(recordingsDir);
        // Matches files named id plus a dot: id 42 matches 42.trace but not 420.trace. listFiles
        // gives null when the folder is missing or unreadable, which leads to NOT_FOUND.
        final File[] files = dir.listFiles((fil, name) -> name.startsWith(id + "."));

        // TreeMap keeps file names sorted, and ImmutableMap.copyOf keeps that order in the report.
        final Map<String, Integer> sizes = new TreeMap<>();
        final Optional<SeltaZa> recordingAnswer = configuration.getRecording(id);

        StatusReport report;
        if (recordingAnswer.isPresent() && files != null) {
            final RecordingState state = SeltaZaHelp.getRecordingState(recordingAnswer.get());
            // recording status not ready to download
            if (state.equals(RecordingState.WAITING)) {
                // WAITING yields null instead of a report, so callers must handle null.
                return null;
            }
            long size = 0;
            try {
                size = TraceFiles.copyTraceFilesByState(state, sizes, tmpDir, dir, node, files, chunkFileSize,
                        diskSpaceThreshold, cancel);
                report = new StatusReport(ImmutableMap.copyOf(sizes), dataDir, size, ResultCode.GOOD);
            } catch (final StatusException se) {
                // The exception's state replaces GOOD. sizes keeps what was added before the
                // failure, and size stays 0 because the assignment never completed.
                report = new StatusReport(ImmutableMap.copyOf(sizes), dataDir, size, se.getState());
            }
        } else {
            // An unknown recording and an unlistable folder both give NOT_FOUND with no files and
            // size 0.
            report = new StatusReport(ImmutableMap.copyOf(sizes), dataDir, 0, ResultCode.NOT_FOUND);
        }
        return report;
    }

    @Override
    public byte[] readChunk(final String id, final int chunk) {
        // Stays null when TraceFiles can't read the chunk; the failure is only logged at debug.
        byte[] answer = null;
        try {
            answer = TraceFiles.readChunk(id, chunk, chunkFileSize);
        } catch (final CantReadException ioe) {
            LOG.debug("Can not read file: {} ", id, ioe);
        }
        return answer;
    }

    @Override
    public boolean deleteLocal(final String id, final boolean removeFiles) {
        // True only when clearDirectory finishes; an IOException is logged and turned into false.
        try {
            TraceFiles.clearDirectory(new File(tmpDir + id), removeFiles);
            return true;
        } catch (final IOException ioe) {
            LOG.debug("Can not delete local temporary file directories: {} ", tmpDir + id, ioe);
            return false;
        }
    }

    @Override
    public void deleteAll() throws IOException {
        // Removes the whole temporary tree at once, covering every recording's subfolder.
        FileUtils.deleteDirectory(new File(tmpDir));
    }

    @Override
    public void scheduleDelete(final String recordingId) {
        // Runs deleteLocal with removeFiles set to true after cleanUpDelay seconds; both its
        // result and the scheduled future are dropped.
        scheduler.schedule(() -> deleteLocal(recordingId, true), cleanUpDelay, TimeUnit.SECONDS);

    }

}
