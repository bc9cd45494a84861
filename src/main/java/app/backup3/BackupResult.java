package app.backup3;

import backup2.BackupErrorMessage;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * The outcome of an export on one node, or of the whole cluster: its state, the size of the
 * archive in bytes and the node it belongs to.
 */
public class BackupResult {

    private final @NotNull BackupErrorMessage state;
    private final long size;
    private final @NotNull String nodeId;

    public BackupResult(final @NotNull BackupErrorMessage state, final long size, final @NotNull String nodeId) {
        this.state = state;
        this.size = size;
        this.nodeId = nodeId;
    }

    public @NotNull BackupErrorMessage getState() {
        return state;
    }

    public long getSize() {
        return size;
    }

    public @NotNull String getNodeId() {
        return nodeId;
    }
}
