/*
 * Continues a full-file restore once the cluster has answered whether any node runs below the
 * minimum broker version, which is the check importFile starts. A null answer or an outdated
 * cluster completes the shared import future with a failure status. Otherwise a data-import
 * trigger goes to every node, and its outcome is handled by BackupRestorer$2 on the import
 * executor. The captured future, file, executor and thread count are the values importFile created
 * for this one import.
 */
package app.backup4;

import callback.ResponseClassCallbackSupplier;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.runtime.ThrowableHelper;

import dataexport.DataImportTriggerRequest;
import dataexport.TriggerResult;

import java.io.File;

class BackupRestorer$1 implements FutureCallback<Boolean> {
    final SettableFuture val$future;
    final File val$backupFile;
    final ListeningExecutorService val$listeningExecutor;
    final int val$threads;
    final BackupRestorer this$0;

    BackupRestorer$1(BackupRestorer backupRestorer, SettableFuture settableFuture, File file, ListeningExecutorService listeningExecutorService, int n) {
        this.this$0 = backupRestorer;
        this.val$future = settableFuture;
        this.val$backupFile = file;
        this.val$listeningExecutor = listeningExecutorService;
        this.val$threads = n;
    }

    @Override
    public void onSuccess(@Nullable Boolean outdated) {
        this.handleVersionCheck(outdated);
    }

    @Override
    public void onFailure(@NotNull Throwable t) {
        // If the helper throws for this throwable, the import future is not completed here.
        ThrowableHelper.rethrowIfError(t);
        this.val$future.setException(t);
    }

    public void handleVersionCheck(@Nullable Boolean outdated) {
        if (outdated == null) {
            BackupRestorer.log.warn("Restore from backup aborted because checking hivemq versions failed");
            this.val$future.set(ImportStatus.EXCEPTIONALLY);
        } else if (outdated) {
            BackupRestorer.log.warn("Restore from backup aborted because some cluster nodes do not have minimum required HiveMQ version: '{}'", "4.2.0");
            this.val$future.set(ImportStatus.ABORTED_BY_MIN_VERSION);
        } else {
            // Only reached when the check answered false, meaning no node was reported below the
            // minimum; every node is asked and replies are read as TriggerResult.
            ListenableFuture clusterFuture = this.this$0.taskService.sendRequestToAll(DataImportTriggerRequest.INSTANCE, TriggerResult.class, new ResponseClassCallbackSupplier<>(TriggerResult.class), false);
            Futures.addCallback(clusterFuture, new BackupRestorer$2(this), this.val$listeningExecutor);
        }
    }
}
