/*
 * A cluster message naming a file and a chunk number, typed FileChunkRequest. The chunk number is
 * a plain int with no range check, so negative values are accepted.
 */
package dataexport;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.ClusterMessage;

public class FileChunkRequest implements ClusterMessage {

    @NotNull
    private final String fileName;

    private final int chunkNumber;

    public FileChunkRequest(@NotNull String fileName, int chunkNumber){
        this.fileName = fileName;
        this.chunkNumber = chunkNumber;
    }

    @Override
    public @NotNull String getRequestType() {
        return "FileChunkRequest";
    }

    public @NotNull String getFileName() {
        return fileName;
    }

    public int getChunkNumber() {
        return chunkNumber;
    }
}
