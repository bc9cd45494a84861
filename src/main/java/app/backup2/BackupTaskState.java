/*
 * Holds one backup copy's id, file name and source node, together with an atomic cancelled flag
 * and a progress position that start at false and 0. Through the Download interface, the file name
 * is reported as the owner and the node as the target.
 */
package app.backup2;

import app.trace.io.Download;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import java.util.concurrent.atomic.AtomicBoolean;

public class BackupTaskState implements Download {

    @NotNull
    private final AtomicBoolean cancelled;
    @NotNull
    private final String backupId;
    @NotNull
    private final String fileName;
    @NotNull
    private final String nodeId;
    /**
     * Read and written through getSize and setSize. Unlike the cancelled flag, this field is a
     * plain long.
     */
    private long position;

    public BackupTaskState(@NotNull String backupId,
                           @NotNull String fileName,
                           @NotNull String nodeId) {
        this.backupId = backupId;
        this.fileName = fileName;
        this.nodeId = nodeId;

        cancelled = new AtomicBoolean(false);
    }

    @Override
    public void cancel() {
        cancelled.set(true);
    }

    @Override
    public boolean isCancelled() {
        return cancelled.get();
    }

    @Override
    @NotNull
    public String getRecordingId() {
        return backupId;
    }

    @Override
    @NotNull
    public String getOwner() {
        // The file name is reported as the owner.
        return fileName;
    }

    @Override
    public long getSize() {
        return position;
    }

    @Override
    public void setSize(final long size) {
        // Overwrites the position; nothing here adds to the previous value.
        position = size;
    }

    @Override
    @NotNull
    public String getTarget() {
        // The node the backup is copied from is reported as the target.
        return nodeId;
    }

}
