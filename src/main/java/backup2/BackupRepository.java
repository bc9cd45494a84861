package backup2;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import app.backup3.BackupFileContent;
import app.backup3.BackupResult;
import backup3.BackupEntry;
import backup3.BackupInformation;

/**
 * Storage side of backups: fetching, lookup, listing and scheduling new backups. Backups are
 * identified by a long id, and fetching one also needs its version. The listing methods return
 * immutable collections, so callers cannot change the repository through them. findBackup may
 * return null.
 */
public interface BackupRepository extends BackupSource {

    /**
     * Get a future of the backup with the given id.
     *
     * @param backupId the exact backup id to retrieve.
     * @param version  The backup version
     * @return a {@link ListenableFuture} with the requested backup
     */
    @NotNull
    ListenableFuture<BackupResult> fetchBackup(final long backupId, @NotNull String version);

    /**
     * Start the backup repository
     */
    void start();

    /**
     * Find backup information for a given searchKey at the given offset.
     *
     * @param searchKey the key enclosed in the requested backup
     * @param offset    the offset to query
     * @return the backup information about the searchKey value, might be null
     */
    @Nullable
    BackupFileContent findBackup(final @NotNull String searchKey, final int offset);

    /**
     * Deletes the backup with a given id.
     *
     * @param backupId the backup id to delete
     * @return false if deleting it failed, true otherwise.
     */
    boolean hasBackup(final long backupId);

    /**
     * List all backups that are currently present.
     *
     * @return A list with all available backups
     */
    @NotNull
    ImmutableList<BackupEntry> listBackupNames();

    /**
     * List all backups with their extended information that are currently present.
     *
     * @return a set of {@link BackupInformation} about each backup.
     */
    @NotNull
    ImmutableSet<BackupInformation> listBackups();

    /**
     * Schedule a backup to be started.
     *
     * @param errorMessage the message of the backup request
     * @param delay        the delay before the backup is started, may be null
     */
    void scheduleBackup(final @NotNull BackupErrorMessage errorMessage, final @Nullable Long delay);
}
