/*
 * Downloads a backup chunk by chunk into one file. Each instance is the callback for one fetched
 * chunk: it appends that chunk's bytes to the file path on the given executor, then either fetches
 * the next chunk with a fresh instance or completes the shared future. Every instance in one chain
 * shares the completion future, the chunk counter and the event sink, so the counter's value
 * decides when the chain stops. Cancellation, empty content and failed writes end the chain with a
 * null result. A null content object or a failed fetch ends it with an exception instead.
 */
package app.backup3;

import controlcenter.model.CountingEventBus;

import labels.NamedLink;
import labels.RankedItem;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.trace.io.Download;
import errors.MissingContentException;
import app.runtime.ThrowableHelper;
import transfer.DataGrid;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupChunkWriter implements FutureCallback {

    private static final Logger LOG = LoggerFactory.getLogger(BackupChunkWriter.class);

    @NotNull
    private final DataGrid backupSource;

    @NotNull
    private final SettableFuture<Void> completion;

    /**
     * Shared by every writer in the chain. writeNextChunk increments it when it requests a chunk,
     * so by the time that chunk is written the counter already includes it.
     */
    @NotNull
    private final AtomicInteger chunkCounter;

    @NotNull
    private final String backupName;

    @NotNull
    private final File targetFile;

    @Nullable
    private final Download progressReporter;

    @NotNull
    private final CountingEventBus eventSink;

    @NotNull
    private final ListeningExecutorService executor;

    @NotNull
    private final String filePath;

    @NotNull
    private final String backupId;

    private final int totalChunks;

    private final long chunkSize;


    public BackupChunkWriter(
            @NotNull final DataGrid backupSource,
            @NotNull final SettableFuture<Void> completion,
            @Nullable final Download progressReporter,
            @NotNull final String backupId,
            @NotNull final CountingEventBus eventSink,
            final int totalChunks,
            @NotNull final AtomicInteger chunkCounter,
            @NotNull final String backupName,
            @NotNull final String filePath,
            final long chunkSize,
            @NotNull final File targetFile,
            @NotNull final ListeningExecutorService executor) {

        this.backupSource = backupSource;
        this.completion = completion;
        this.backupId = backupId;
        this.totalChunks = totalChunks;
        this.chunkCounter = chunkCounter;
        this.backupName = backupName;
        this.filePath = filePath;
        this.chunkSize = chunkSize;
        this.targetFile = targetFile;
        this.progressReporter = progressReporter;
        this.eventSink = eventSink;
        this.executor = executor;
    }

    /**
     * Handles one fetched chunk. The checks run in the order null, cancelled, empty, so null
     * content fails the future even when the download was cancelled.
     */
    public void handleChunkList(@Nullable final BackupFileContent content) {

        if (null == content) {
            completion.setException(MissingContentException.INSTANCE);
            return;
        }

        if ((progressReporter != null) && progressReporter.isCancelled()) {
            completion.set(null);
            return;
        }

        // An empty chunk is treated as a missing backup. It ends the whole chain with a null
        // result, so no later chunk is fetched.
        if (content.getContent().length == 0) {
            if (progressReporter != null) {
                eventSink.postEvent(new NamedLink(progressReporter.getRecordingId(), "Can not find backup", backupName));
            }
            completion.set(null);
            return;
        }

        // Chunks are written strictly one after another: the next fetch starts only inside this
        // callback, after the append has finished, which keeps the file's bytes in chunk order.
        Futures.addCallback(
                writeChunkAsync(
                        content.getContent(),
                        filePath,
                        executor),
                new FutureCallback() {
                    public void onChunkWritten(@NotNull final Boolean result) {

                        // False means writeChunkAsync has already posted and logged the I/O
                        // problem, so the chain just ends.
                        if (!result) {
                            completion.set(null);
                            return;
                        }

                        if (progressReporter != null) {
                            // Posts how many chunks remain. For example, with 5 chunks and the
                            // counter at 3 it posts 2, and at 5 it posts 0 just before the future
                            // completes.
                            eventSink.postEvent(new RankedItem(
                                    progressReporter.getRecordingId(), (totalChunks - chunkCounter.get())));
                        }

                        if (chunkCounter.get() < totalChunks) {
                            writeNextChunk();
                        } else {
                            completion.set(null);
                        }
                    }

                    @Override
                    public void onFailure(@NotNull final Throwable throwable) {
                        if (progressReporter != null) {
                            eventSink.postEvent(new NamedLink(progressReporter.getRecordingId(),
                                    "Can not write temporary files",
                                    backupName));
                        }

                        BackupChunkWriter.LOG.debug("Exception on backup chunk write: ", throwable);
                        // The completion is set before the helper call, so the waiting side is
                        // released even if that call throws.
                        completion.set(null);

                        ThrowableHelper.rethrowIfError(throwable);

                    }

                    @Override
                    public void onSuccess(@NotNull final Object result) {
                        onChunkWritten((Boolean) result);
                    }

                },
                MoreExecutors.directExecutor());
    }


    /**
     * Runs when the chunk fetch itself failed. Unlike a write failure, the throwable reaches the
     * completion future as an exception, unless the helper call throws first.
     */
    @Override
    public void onFailure(@NotNull final Throwable throwable) {

        ThrowableHelper.rethrowIfError(throwable);

        completion.setException(throwable);
    }

    @Override
    public void onSuccess(@Nullable final Object result) {
        // The cast is unchecked, so a result that is not a BackupFileContent throws
        // ClassCastException here.
        handleChunkList((BackupFileContent) result);
    }

    private void writeNextChunk() {
        // Each step gets a new writer carrying the same shared state, so this instance is not
        // reused. getAndIncrement hands the current index to the fetch and advances the counter
        // for the next step.
        Futures.addCallback(
                backupSource.fetchChunk(backupId, chunkCounter.getAndIncrement(), backupName),
                new BackupChunkWriter(
                        backupSource,
                        completion,
                        progressReporter,
                        backupId,
                        eventSink,
                        totalChunks,
                        chunkCounter,
                        backupName,
                        filePath,
                        chunkSize,
                        targetFile,
                        executor),
                MoreExecutors.directExecutor());
    }

    private ListenableFuture<Boolean> writeChunkAsync(@NotNull final byte[] content,
                                                      @NotNull final String targetFile,
                                                      @NotNull final ListeningExecutorService executor) {
        return executor.submit(() -> {
            // The true argument opens the file in append mode, so each chunk lands after the ones
            // already written. Try-with-resources closes the stream after every chunk.
            try (FileOutputStream writer = new FileOutputStream(targetFile, true)) {
                writer.write(content);
            } catch (final FileNotFoundException e) {

                // FileNotFoundException is a subtype of IOException, so its branch must come first
                // to post the missing-backup message. Both branches return false instead of
                // throwing, so the outer callback takes its result path rather than onFailure.
                if (null != progressReporter) {
                    eventSink.postEvent(new NamedLink(progressReporter.getRecordingId(), "Can not find backup", backupName));
                }

                LOG.debug("File not found: ", e);
                return false;

            } catch (final IOException e) {

                if (null != progressReporter) {
                    eventSink.postEvent(new NamedLink(progressReporter.getRecordingId(),
                            "Can not write temporary files", backupName));
                }

                LOG.debug("IOException at chunk request callback: ", e);
                return false;

            }

            return true;

        });

    }
}
