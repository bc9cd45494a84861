/*
 * Builds the download archive once every file copy has finished: onSuccess calls createZipArchive,
 * which, unless the job is cancelled, removes the .trace files from the recording's download
 * directory, collects the remaining files' relative paths, zips them, and completes resultFuture
 * with the zip path. A cancelled job completes the future with null, and an IOException or an
 * upstream failure completes it exceptionally.
 */
package app.trace.download;

import controlcenter.model.CountingEventBus;

import app.trace.io.DownloadJob;
import app.trace.io.TraceFiles;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * After all files are loaded, this class creates zip archive from loaded files.
 */
public class ZipFilesCallback implements FutureCallback<Void> {
    private static final Logger LOG = LoggerFactory.getLogger(ZipFilesCallback.class);

    private final DownloadJob request;
    private final String targetDirectory;
    private final SettableFuture<String> resultFuture;
    private final CountingEventBus progressListener;

    public ZipFilesCallback(DownloadJob request,
                            String targetDirectory,
                            SettableFuture<String> resultFuture,
                            CountingEventBus progressListener) {
        this.request = request;
        this.targetDirectory = targetDirectory;
        this.resultFuture = resultFuture;
        this.progressListener = progressListener;
    }

    public void createZipArchive(@Nullable Void aVoid) {
        try {
            if (request.isCancelled()) {
                resultFuture.set(null);
                return;
            }

            // The path is built by plain concatenation, so targetDirectory must end with a
            // separator; targetDirectory "/tmp/dl/" and recording id "r1" give "/tmp/dl/r1/". The
            // trailing "/" is needed because zipFiles opens fromDir + relativePath.
            final String downloadDir =  targetDirectory + request.getRecordingId() + "/";
            final String zipName =  downloadDir + request.getOwner() + ".zip";

            // The order below matters: .trace files are deleted before paths are collected so they
            // stay out of the archive, and the zip itself is only created after collection, so it
            // is not listed either.
            final List<String> relativePaths = new ArrayList<String>();

            // Remove trace files from directory
            TraceFiles.deleteTraceFiles(new File(downloadDir));

            // Collect all relative paths to files from directory
            TraceFiles.collectRelativePaths(new File(downloadDir), relativePaths, downloadDir);
            // Save zip to disk and broadcast progress
            TraceFiles.zipFiles(zipName, downloadDir, relativePaths, progressListener, request);
            // zip has been written to disk, send zip name from this node

            this.resultFuture.set(zipName);
        } catch (IOException e) {
            LOG.debug("Writing zip file at RequestAllFilesFutureCallback failed");
            resultFuture.setException(e);
        }
    }

    @Override
    public void onFailure(Throwable throwable) {
        // A failed copy skips zipping and passes the error straight to the waiting future.
        this.resultFuture.setException(throwable);
    }

    @Override
    public void onSuccess(@Nullable Void aVoid) {
        createZipArchive(aVoid);
    }
}
