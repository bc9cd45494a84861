package backup3;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * One backup file on disk: the backup's timestamp, the file's size, the node that holds it (its responsible node) and
 * the file's name.
 */
public class BackupEntry {

    private final long timestamp;
    private final long size;
    private final @NotNull String nodeId;
    private final @NotNull String fileName;

    public BackupEntry(final long timestamp, final long size, final @NotNull String nodeId, final @NotNull String fileName) {
        this.timestamp = timestamp;
        this.size = size;
        this.nodeId = nodeId;
        this.fileName = fileName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getSize() {
        return size;
    }

    public @NotNull String getResponsibleNode() {
        return nodeId;
    }

    public @NotNull String getFileName() {
        return fileName;
    }
}
