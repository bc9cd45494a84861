/*
 * Decides from every node's trigger result whether the restore started in importFile may run. It
 * settles the enclosing callback's future either with a failure status or with the outcome of
 * restoreFromFile.
 */
package app.backup4;

import dataexport.TriggerResult;

import com.google.common.util.concurrent.FutureCallback;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.List;

/**
 * Handles every node's answer to the import trigger in importFile: the file is restored only when
 * every node meets the prerequisites.
 */
class BackupRestorer$2 implements FutureCallback<List<TriggerResult>> {
    /**
     * The enclosing callback, whose captured future, backup file, executor and thread count are
     * used here.
     */
    final BackupRestorer$1 this$1;

    BackupRestorer$2(BackupRestorer$1 outer) {
        this.this$1 = outer;
    }

    @Override
    public void onSuccess(@Nullable List<TriggerResult> results) {
        if (results == null) {
            this.this$1.val$future.set(ImportStatus.EXCEPTIONALLY);
            return;
        }
        // The loop stops at the first result that is not SUCCESS, so order decides the status. For
        // example, [SUCCESS, another status, EXCEPTIONALLY] gives FAILED_PREREQUISITES.
        for (final TriggerResult result : results) {
            if (result == null || result.getStatus() == TriggerResult.TriggerStatus.EXCEPTIONALLY) {
                this.this$1.val$future.set(ImportStatus.EXCEPTIONALLY);
                return;
            }
            if (result.getStatus() != TriggerResult.TriggerStatus.SUCCESS) {
                BackupRestorer.log.warn("Restore from backup aborted because not all cluster nodes meet its prerequisites");
                this.this$1.val$future.set(ImportStatus.FAILED_PREREQUISITES);
                return;
            }
        }
        // Reached only when every result is SUCCESS, which includes an empty list.
        this.this$1.val$future.set(this.this$1.this$0.restoreFromFile(
                this.this$1.val$backupFile, this.this$1.val$listeningExecutor, this.this$1.val$threads));
    }

    @Override
    public void onFailure(@NotNull Throwable t) {
        this.this$1.val$future.setException(t);
    }
}
