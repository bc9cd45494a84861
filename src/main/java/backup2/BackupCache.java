package backup2;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import backup3.BackupInformation;

import java.util.Map;

/**
 * Cache for backup states.
 */
public interface BackupCache {

    /**
     * Add single backup to cache.
     *
     * @param backupInformation to be cached
     */
    void addBackup(final @NotNull BackupInformation backupInformation);

    /**
     * Remove a single backup from cache.
     *
     * @param backupId of the backup to remove.
     */
    void removeBackup(final @NotNull String backupId);

    /**
     * Get all backups from cache
     *
     * @return all backups
     */
    @NotNull
    Map<String, BackupInformation> getAll();
}
