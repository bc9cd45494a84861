/*
 * Handles the version check for a single backup-entry restore started by importRequest, which
 * checks against the current version rather than the minimum. On success it records an in-progress
 * status in the backup cache and asks the entry's responsible node to start importing the named
 * file. The node's reply is chained through ImportResultMapper, so the caller's future yields the
 * final ImportStatus and the cache receives the final state. BackupRestorer$6 handles the case
 * where that node is suspected during the request.
 */
package app.backup4;

import dataexport.DataImportHolder;
import dataexport.DataImportStartRequest;

import backup3.BackupEntry;
import backup3.BackupInformation;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.services.exception.IncompatibleHiveMQVersionException;

class BackupRestorer$5 implements FutureCallback<Boolean> {
    final SettableFuture val$future;
    final BackupEntry val$backupEntry;
    final BackupRestorer this$0;

    BackupRestorer$5(BackupRestorer backupRestorer, SettableFuture settableFuture, BackupEntry backupEntry) {
        this.this$0 = backupRestorer;
        this.val$future = settableFuture;
        this.val$backupEntry = backupEntry;
    }

    @Override
    public void onSuccess(@Nullable Boolean outdated) {
        this.handleVersionCheck(outdated);
    }

    @Override
    public void onFailure(@NotNull Throwable t) {
        // A failed check completes the caller's future without adding any status record to the
        // cache.
        this.val$future.setException(t);
    }

    public void handleVersionCheck(@Nullable Boolean outdated) {
        // An unknown answer (null) and an outdated cluster fail with the same exception, so
        // callers cannot tell them apart.
        if (outdated == null || outdated) {
            this.val$future.setException(IncompatibleHiveMQVersionException.INSTANCE);
            return;
        }
        try {
            this.this$0.statusReporter.addBackup(this.this$0.createImportStatus(this.val$backupEntry, BackupInformation.BackupState.RESTORE_IN_PROGRESS, null));
            ListenableFuture<DataImportHolder> importStatus = this.this$0.taskService.sendRequestAsync(new DataImportStartRequest(this.val$backupEntry.getFileName()), this.val$backupEntry.getResponsibleNode(), DataImportHolder.class)
                    .submit(new BackupRestorer$6(this));
            this.val$future.setFuture(Futures.transform(importStatus, this.this$0.new ImportResultMapper(this.val$backupEntry, this.this$0.statusReporter), MoreExecutors.directExecutor()));
        }
        catch (Throwable e) {
            // Anything thrown while recording, sending or chaining ends up here and is recorded as
            // a failed restore.
            this.this$0.statusReporter.addBackup(this.this$0.createImportStatus(this.val$backupEntry, BackupInformation.BackupState.RESTORE_FAILED, "Not able to import stored file"));
            this.val$future.setException(e);
        }
    }
}
