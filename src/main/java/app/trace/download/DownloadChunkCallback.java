package app.trace.download;

import controlcenter.model.CountingEventBus;

import labels.NamedLink;
import labels.RankedItem;

import com.google.common.collect.UnmodifiableIterator;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.trace.io.DownloadJob;
import app.trace.io.RecordingFetcher;
import app.trace.io.TraceFiles;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * After requesting a chunk, this instance of callback processes result of reading file.
 * Broadcasts encountered error messages
 */
public class DownloadChunkCallback implements FutureCallback<byte[]> {

    private static final Logger LOG = LoggerFactory.getLogger(DownloadChunkCallback.class);

    private final AtomicInteger chunkCounter;
    /**
     * chunkCount and currentFilePath are reassigned by requestNextFile before being passed on to
     * the next instance.
     */
    private int chunkCount;
    private final DownloadJob request;
    private final UnmodifiableIterator<Map.Entry<String, Integer>> fileIterator;
    private final Map.Entry<String, Integer> initialEntry;
    private final String destinationDir;
    private String currentFilePath;
    private final String requestId;
    private final SettableFuture<Void> resultFuture;
    private final AtomicInteger remainingFiles;
    private final CountingEventBus progressListener;
    private final ListeningExecutorService executor;
    private final RecordingFetcher chunkReader;

    /**
     *
     * @param chunkCounter index of the next chunk to request
     * @param chunkCount amount of chunks in file
     * @param request the download job
     * @param fileIterator remaining files with their chunk counts
     * @param initialEntry {@code Map.Entry <String, Integer>} that represents path and
     *                                                         count of chunks in file
     * @param destinationDir directory to which the data will be written
     * @param currentFilePath path of the file being downloaded
     * @param requestId id used for chunk requests and error messages
     * @param resultFuture completed when the download ends
     * @param remainingFiles count of files left to download
     * @param progressListener receives progress and error events
     * @param executor executor for the callbacks
     * @param chunkReader fetches file chunks
     */
    public DownloadChunkCallback(AtomicInteger chunkCounter,
                                 int chunkCount,
                                 DownloadJob request,
                                 UnmodifiableIterator<Map.Entry<String, Integer>> fileIterator,
                                 Map.Entry<String, Integer> initialEntry,
                                 String destinationDir,
                                 String currentFilePath,
                                 String requestId,
                                 SettableFuture<Void> resultFuture,
                                 AtomicInteger remainingFiles,
                                 CountingEventBus progressListener,
                                 ListeningExecutorService executor,
                                 RecordingFetcher chunkReader) {
        this.chunkCounter = chunkCounter;
        this.chunkCount = chunkCount;
        // Send this to next iteration of CallBack
        this.request = request;
        this.fileIterator = fileIterator;
        this.initialEntry = initialEntry;
        this.destinationDir = destinationDir;
        this.currentFilePath = currentFilePath;
        this.requestId = requestId;
        this.resultFuture = resultFuture;
        this.remainingFiles = remainingFiles;
        this.progressListener = progressListener;
        this.executor = executor;
        this.chunkReader = chunkReader;
    }

    public void onChunkLoaded(byte[] chunk) {
        // A null chunk ends the whole download with an error event and a null result, not an
        // exception.
        if (chunk == null) {
            progressListener.postEvent(new NamedLink(request.getRecordingId(),
                    TraceFiles.MSG_CANT_READ_FILES, requestId));
            resultFuture.set(null);
            return;
        }
        if(request.isCancelled()) {
            resultFuture.set(null);
            return;
        }
        // On Windows the backslash separator must be escaped for the regex. Only the file name is
        // kept, so every file lands flat in destinationDir.
        final String[] pathParts = currentFilePath.split(File.separatorChar == '\\'? "\\\\":File.separator);
        final String fileName = pathParts[pathParts.length- 1];

        // Chunks are appended, so order matters. The next chunk is requested only after this one
        // is written, which keeps them in sequence.
        if(appendChunkToFile(chunk, fileName)) {

            // chunkCounter is incremented when a chunk is requested, so it equals the number
            // requested. Example: with chunkCount 3, indices 0, 1 and 2 are fetched, then the
            // counter reads 3.
            if (chunkCounter.get() < chunkCount) {
                //Load next chunk
                requestNextChunk();
                return;
            } else if (fileIterator.hasNext()) {
                // Load next file
                requestNextFile();
                return;
            }
        } else {
            // do not proceed with next file if current has cant write exception
            resultFuture.set(null);
            return;
        }
        //Download successful
        resultFuture.set(null);
    }

    /**
     * Requests next chunk and passes current object to next Future
     */
    private void requestNextChunk() {
        final ListenableFuture<byte[]> fileChunkFuture = chunkReader.fetchChunk(
                currentFilePath, chunkCounter.getAndIncrement(), requestId);
        Futures.addCallback(fileChunkFuture, new DownloadChunkCallback(
                chunkCounter, chunkCount, request, fileIterator, initialEntry, destinationDir,
                currentFilePath, requestId, resultFuture, remainingFiles,
                progressListener, executor, chunkReader),  executor);
    }

    /**
     * Requests next file. DownloadChunkCallback is a recursive callback
     * that iterates through every file and every chunk in that file.
     */
    private void requestNextFile() {
        // The iterator is shared through the chain of callbacks, so each file is taken exactly
        // once.
        final Map.Entry<String, Integer> fileEntry = fileIterator.next();
        // Reset chunk count
        chunkCounter.set(0);
        chunkCount = fileEntry.getValue();
        currentFilePath = fileEntry.getKey();
        // The remaining file count drops as each further file starts and is posted as progress.
        progressListener.postEvent(new RankedItem(request.getRecordingId(), remainingFiles.decrementAndGet()));
        final ListenableFuture<byte[]> fileChunkFuture = chunkReader.fetchChunk(
                currentFilePath, chunkCounter.getAndIncrement(), requestId);

        Futures.addCallback(fileChunkFuture, new DownloadChunkCallback(
                chunkCounter, chunkCount, request, fileIterator, fileEntry, destinationDir,
                currentFilePath, requestId, resultFuture, remainingFiles,
                progressListener, executor, chunkReader),  executor);
    }

    @Override
    public void onFailure(Throwable throwable) {
        this.resultFuture.setException(throwable);
    }

    /**
     * Appends chunk to the end of chosen file
     * @param chunk data to append
     * @return true if writing chunk was successful
     */
    private boolean appendChunkToFile(@NotNull byte[] chunk, String fileName) {
        // Append mode: a file already present at this path is extended, not replaced.
        try (FileOutputStream fileWriter = new FileOutputStream(destinationDir + File.separator + fileName, true)) {
            fileWriter.write(chunk);
            fileWriter.close();
            return true;
        } catch (FileNotFoundException e) {
            progressListener.postEvent(new NamedLink(this.request.getRecordingId(),
                    TraceFiles.MSG_TRACE_FILES_NOT_FOUND, requestId));
            LOG.debug("File not found: ", e);
        } catch (IOException e) {
            progressListener.postEvent(new NamedLink(this.request.getRecordingId(),
                    TraceFiles.MSG_CANT_WRITE_TEMP, requestId));
            LOG.debug("IOException at chunk request callback: ", e);
        }
        return false;
    }

    @Override
    public void onSuccess(@Nullable byte[] bytes) {
        onChunkLoaded(bytes);
    }

}
