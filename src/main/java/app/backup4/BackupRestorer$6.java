/*
 * Reacts when the node asked to start an import is suspected: it completes the request's future
 * with a holder carrying EXCEPTIONALLY, which ImportResultMapper maps to RESTORE_FAILED, and
 * writes a cache entry with failure text while the state stays RESTORE_IN_PROGRESS.
 */
package app.backup4;

import request.RequestExecution;

import dataexport.DataImportHolder;
import dataexport.DataImportStartRequest;

import backup3.BackupInformation;

import callback.FutureResponseCallback;

import com.hivemq.extension.sdk.api.annotations.NotNull;

class BackupRestorer$6 extends FutureResponseCallback<DataImportHolder, DataImportStartRequest> {
    final BackupRestorer$5 this$1;

    BackupRestorer$6(BackupRestorer$5 backupRestorer$5) {
        this.this$1 = backupRestorer$5;
    }

    @Override
    public void onSuspected(@NotNull RequestExecution<DataImportHolder, DataImportStartRequest> requestExecution) {
        future.set(new DataImportHolder(ImportStatus.EXCEPTIONALLY));
        this.this$1.this$0.statusReporter.addBackup(this.this$1.this$0.createImportStatus(this.this$1.val$backupEntry, BackupInformation.BackupState.RESTORE_IN_PROGRESS, "Not able to import stored file"));
    }
}
