/*
 * Declares an asynchronous lookup that turns a backup entry into a readable file path, on top of a
 * download store of backup task states.
 */
package app.backup2;

import app.trace.io.DownloadStore;
import backup3.BackupEntry;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public interface BackupPathProvider extends DownloadStore<BackupTaskState> {

    @NotNull
    ListenableFuture<String> resolveBackupPath(@NotNull BackupEntry backup, @NotNull String nextBackupId);
}
