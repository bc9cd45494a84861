package app.backup4;

import dataexport.TriggerResult;
import restore.RestoreService;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.io.File;

/**
 * Restores backups: from a file, from a backup of this node by its file name, or from a backup
 * held by any node; and the cluster's side of it (the prerequisites of every node, the end).
 */
public interface BackupService extends RestoreService {

    @NotNull
    ListenableFuture<ImportStatus> importFile(@NotNull File backupFile);

    @NotNull
    ListenableFuture<ImportStatus> importByName(@NotNull String backupName);

    void onImportFinished(@NotNull ImportStatus status);

    @NotNull
    ListenableFuture<TriggerResult.TriggerStatus> checkPrerequisites(@NotNull String nodeId);

    boolean isImportStarted();

    boolean isImportRunning();

    /**
     * Marks an import as running or not before importFile is called, e.g. while its file is
     * uploaded.
     */
    void setImporting(boolean importing);

    boolean isImportAborted();

    void setImportAborted(boolean value);
}
