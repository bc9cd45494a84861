/*
 * Completes the BackupFileContent future of a FileChunkRequest. On the suspected outcome it logs
 * at debug level and fails the future with a BackupCancelledException, so waiting code sees a
 * cancellation rather than a null chunk.
 */
package app.export;

import app.backup3.BackupFileContent;

import backup.BackupCancelledException;

import callback.FutureResponseCallback;

import com.google.common.annotations.VisibleForTesting;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import dataexport.FileChunkRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import request.RequestExecution;

/**
 * Wraps the BackupFileContent retrieved from the cluster
 */
public class DataExportChunkRequestCallback extends FutureResponseCallback<BackupFileContent, FileChunkRequest> {

    /**
     * The field is private, so the VisibleForTesting mark does not widen its access.
     */
    @VisibleForTesting
    private static final @NotNull Logger logger = LoggerFactory.getLogger(DataExportChunkRequestCallback.class);

    @Override
    public void onSuspected(@NotNull final RequestExecution<BackupFileContent, FileChunkRequest> execution) {
        logger.debug("DataExportChunkRequestCallback failed by suspected");
        future.setException(new BackupCancelledException("Node suspected"));
    }
}
