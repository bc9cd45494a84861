package app.backup.export;

import backup2.BackupErrorMessage;
import backup2.LocalBackupManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.io.File;

/**
 * Controls a running export of one kind of data.
 */
public interface ExportControl {

    /**
     * Exports this node's data of one kind into the target directory.
     *
     * @return the outcome of the export
     */
    @NotNull
    ListenableFuture<BackupErrorMessage> startExport(long now, @NotNull LocalBackupManager.ExportType exportType, @NotNull File targetDir);

    /**
     * Aborts the running export with the given state.
     */
    void abort(@NotNull BackupErrorMessage abortState);

    /**
     * Cancels whatever export state is left.
     */
    void cancel();

    /**
     * @return the directory the export writes to, null when no export ran
     */
    @Nullable
    File getExportDirectory();
}
