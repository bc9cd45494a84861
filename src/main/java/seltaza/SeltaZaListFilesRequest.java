/*
 * Cluster message pairing a trace id with a path string, both stored as given without checks, and
 * reporting a fixed request type string.
 */
package seltaza;

import request.ClusterMessage;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class SeltaZaListFilesRequest implements ClusterMessage {
    private final @NotNull String traceId;
    private final @NotNull String path;

    public SeltaZaListFilesRequest(@NotNull final String traceId, @NotNull String path) {
        this.traceId = traceId;
        this.path = path;
    }

    @Override
    public String getRequestType() {
        return "SeltaZaListFilesRequest";
    }

    public @NotNull String getTraceId() {
        return traceId;
    }

    public @NotNull String getPath() {
        return path;
    }
}
