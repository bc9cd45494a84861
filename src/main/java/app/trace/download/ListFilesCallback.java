package app.trace.download;

import controlcenter.model.CountingEventBus;

import labels.MeasuredName;
import labels.NamedLink;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.trace.io.DownloadJob;
import app.trace.io.RecordingDownloaderImpl;
import app.trace.io.TraceFiles;

import exceptions.NotEnoughDiskSpaceException;

import state.StatusReport;

import app.futures.FutureUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * After sending list files request to every node in cluster,
 * this class processes responses.
 *
 */
public class ListFilesCallback implements FutureCallback<List<StatusReport>> {

    private final SettableFuture<String> resultFuture;
    private final DownloadJob request;
    private final String targetDirectory;
    private final long reservedBytes;
    private final CountingEventBus progressListener;
    private final ListeningExecutorService executor;
    private final RecordingDownloaderImpl recordingStore;

    public ListFilesCallback(DownloadJob request,
                             SettableFuture<String> resultFuture,
                             String targetDirectory,
                             long reservedSpace,
                             CountingEventBus progressListener,
                             ListeningExecutorService executor,
                             RecordingDownloaderImpl recordingStore) {
        this.resultFuture = resultFuture;
        this.request = request;
        this.targetDirectory = targetDirectory;
        this.reservedBytes = reservedSpace;
        this.progressListener = progressListener;
        this.executor = executor;
        this.recordingStore = recordingStore;
    }

    public void handleFileList(@Nullable List<StatusReport> result) {
        // A null response list fails the result future instead of completing it with null.
        if (result == null) {
            resultFuture.setException(
                    new NullPointerException("Response from list files request is null"));
            return;
        }
        // Cancellation and node errors complete the result with null, not an exception;
        // validateResponses has already posted the error event.
        if (request.isCancelled() || !validateResponses(result)) {
            resultFuture.set(null);
            return;
        }

        try {
            //Check disk space before requesting data
            final int fileCount = reserveDiskSpace(result);

            //create and collect unchained futures
            final ListenableFuture<String> responseFuture = collectFileFutures(result, fileCount);

            Futures.addCallback(responseFuture, new FutureCallback<String>() {

                @Override
                public void onSuccess(@Nullable String result) {
                    // Deletion of the recording is scheduled only after a successful download.
                    recordingStore.scheduleDelete(request.getRecordingId());
                    resultFuture.set(result);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    resultFuture.setException(throwable);
                }
            }, executor);

        } catch (NotEnoughDiskSpaceException exception) {
            // Lack of disk space is reported as an event and a null result, not as a failed
            // future.
            progressListener.postEvent(new NamedLink(request.getRecordingId(),
                    TraceFiles.MSG_NOT_ENOUGH_SPACE, request.getTarget()));
            this.resultFuture.set(null);
        } catch (Exception e) {
            this.resultFuture.setException(e);
        }
    }

    /**
     * Checks responses from each node.
     * If any node responded with an error response,
     * send NamedLink object to broadcast this error and stop execution
     *
     * @param responses responses of the nodes
     * @return true if none of the responses contain errors
     * and there should be no problems with this download.
     */
    @VisibleForTesting
    boolean validateResponses(@NotNull List<StatusReport> responses) {
        for(StatusReport r: responses) {
            // A null entry in the list is reported with an empty node name.
            if(r == null) {
                progressListener.postEvent(new NamedLink(
                        request.getRecordingId(),
                        TraceFiles.MSG_CLOSE_POPUP,
                        ""));
                return false;
            }

            final String name = r.getName();
            switch (r.getState()) {
                case CANT_READ:
                    progressListener.postEvent(new NamedLink(request.getRecordingId(),
                            TraceFiles.MSG_CANT_READ_FILES, name));
                    return false;
                case CANT_WRITE:
                    progressListener.postEvent(new NamedLink(request.getRecordingId(),
                            TraceFiles.MSG_CANT_WRITE_TEMP, name));
                    return false;
                case NOT_FOUND:
                    progressListener.postEvent(new NamedLink(request.getRecordingId(),
                            TraceFiles.MSG_TRACE_FILES_NOT_FOUND, name));
                    return false;
                case NOT_ENOUGH_DISK_SPACE:
                    progressListener.postEvent(new NamedLink(request.getRecordingId(),
                            TraceFiles.MSG_NOT_ENOUGH_SPACE, name));
                    return false;
                case NO_RESPONSE:
                    progressListener.postEvent(new NamedLink(request.getRecordingId(),
                            TraceFiles.MSG_CLOSE_POPUP, name));
                    return false;
                // Any other state is accepted; checking continues with the next node.
                default:
                    break;
            }
        }

        return true;
    }

    /**
     * Checks if files can be downloaded with current disk space.
     *
     * @param files responses of the nodes
     * @return total amount of files
     * @throws NotEnoughDiskSpaceException if there is not enough free disk space
     */
    private int reserveDiskSpace(@NotNull List<StatusReport> files) throws NotEnoughDiskSpaceException{
        long diskSpace = 0;
        int fileCount = 0;
        for(StatusReport r: files) {
            // getCounters().size() is counted as that node's file count, and the getTimestamp
            // values are summed as the byte total.
            fileCount += r.getCounters().size();
            diskSpace += r.getTimestamp();
        }
        // The zip step takes its progress granularity from this size.
        request.setSize(diskSpace);
        final File dir = new File(targetDirectory);
        if(!dir.exists()) {
            dir.mkdir();
        }
        // reservedBytes must remain free after the download. Example: 500 MB of files plus 100 MB
        // reserved needs more than 600 MB free.
        if(diskSpace + this.reservedBytes > dir.getFreeSpace()) {
            throw NotEnoughDiskSpaceException.INSTANCE;
        }

        // Announces the total bytes and file count before any data is requested.
        progressListener.postEvent(new MeasuredName(request.getRecordingId(), diskSpace, fileCount));
        return fileCount;
    }

    /**
     * Collects all unchained file futures into one future.
     * Final result is a future that creates a archive from loaded file.
     *
     * @param responses responses of the nodes
     * @param fileCount total amount of files that will be downloaded
     * @return future containing the path of the zip file
     */
    private ListenableFuture<String> collectFileFutures(List<StatusReport> responses, int fileCount) {

        final List<ListenableFuture<Void>> futureList = new ArrayList<ListenableFuture<Void>>();
        // One counter is shared by the copies from all nodes.
        final AtomicInteger fileCountFuture = new AtomicInteger(fileCount);

        for(StatusReport r: responses) {
            // Cancellation is checked between nodes; futures already started are cancelled, and
            // the result is null.
            if(request.isCancelled()) {
                //cancel initialized futures
                for(ListenableFuture<Void> future: futureList) {
                    future.cancel(true);
                }
                return Futures.immediateFuture(null);
            }
            // request files
            // Receive data chunks
            final ListenableFuture<Void> nodeFuture =
                    recordingStore.copyFiles(r, request, fileCountFuture);
            // chain file for future
            futureList.add(nodeFuture);
        }
        // All paths to traffic-traces files are collected

        // check if all futures are chained
        for(ListenableFuture<Void> future: futureList) {
            // Only SettableFuture instances are combined; any other kind makes the whole result
            // null.
            if(!(future instanceof SettableFuture)) {
                return Futures.immediateFuture(null);
            }
        }

        final ListenableFuture copyFuture =
                FutureUtils.instance(ImmutableList.copyOf(futureList));

        final SettableFuture<String> resultAfterCopying = SettableFuture.create();

        // Chain the result after copying files to next future
        Futures.addCallback(copyFuture, new ZipFilesCallback(
                request, targetDirectory, resultAfterCopying, progressListener), executor);

        // Completed by ZipFilesCallback with the zip path, or null.
        return resultAfterCopying;
    }

    @Override
    public void onFailure(Throwable throwable) {
        this.resultFuture.setException(throwable);
    }

    @Override
    public void onSuccess(@Nullable List<StatusReport> result) {
        handleFileList(result);
    }
}
