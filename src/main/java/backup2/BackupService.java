package backup2;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import app.backup3.BackupResult;
import backup3.BackupEntry;
import backup3.BackupInformation;
import transfer.DataGrid;

import java.util.List;

/**
 * The public interface of the backup service
 */
public interface BackupService extends DataGrid, BackupSource {

    /**
     * Get a future of the backup with the given id.
     *
     * @param backupId the exact backup id to retrieve.
     * @return a {@link ListenableFuture} with the requested backup
     */
    @NotNull
    ListenableFuture<BackupResult> getBackup(final long backupId);

    /**
     * Delete all backups.
     *
     * @return a {@link ListenableFuture} of the deletion
     */
    @NotNull
    ListenableFuture<Void> deleteAll();

    /**
     * Update the state of a backup.
     *
     * @param backupId the timestamp indicating the backup to update
     * @param state    the new state
     * @return a {@link ListenableFuture} that will contain true if the backup was updated, otherwise false
     */
    @NotNull
    ListenableFuture<Boolean> updateBackup(final long backupId, @NotNull final String state);

    /**
     * Lists the entries of all backups.
     *
     * @return a {@link ListenableFuture} containing a list with the backup entries
     */
    @NotNull
    ListenableFuture<List<BackupEntry>> getBackupNames();

    /**
     * Lists the information of all backups.
     *
     * @return a {@link ListenableFuture} containing a list with the backup information
     */
    @NotNull
    ListenableFuture<List<BackupInformation>> getBackups();

    /**
     * Whether the backup service is currently running
     *
     * @return boolean whether the backup service is running
     */
    boolean isRunning();

    /**
     * Get the maximum amount of backups that will be kept.
     *
     * @return an int that represents the maximum amount of backups
     */
    int getMaxBackups();

    /**
     * Get the current amount of backups.
     *
     * @return The current amount of backups
     */
    int getBackupCount();

    /**
     * Get the time at which the last backup was finished
     *
     * @return The time at which the last backup was finished.
     */
    long getLastBackupTime();

}
