package transfer;

import app.backup3.BackupFileContent;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Where the chunks of a backup file held by a node are fetched from.
 */
public interface DataGrid {

    /**
     * Requests one chunk of a file from a node.
     *
     * @param file        the file's path, relative to the node's data directory
     * @param chunkNumber the number of the chunk, starting at 0
     * @param nodeId      the node that holds the file
     * @return the chunk; empty content when the node has no such file
     */
    @NotNull
    ListenableFuture<BackupFileContent> fetchChunk(@NotNull String file, int chunkNumber, @NotNull String nodeId);
}
