package restore;

import app.backup4.ImportStatus;
import backup3.BackupEntry;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Restores a backup that a node of the cluster holds.
 */
public interface RestoreService {

    /**
     * Checks the cluster's versions and has the node that holds the backup import it.
     *
     * @param backupEntry the backup file to restore
     * @return the outcome of the restore
     */
    @NotNull
    ListenableFuture<ImportStatus> importRequest(@NotNull BackupEntry backupEntry);
}
