package backup;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * A file transfer was cancelled, for example because the node that holds the file is suspected.
 */
public class BackupCancelledException extends RuntimeException {

    public BackupCancelledException(final @NotNull String message) {
        super(message);
    }
}
