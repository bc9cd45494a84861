/*
 * Cluster message that carries a single trace id, stored as given, and reports a fixed request
 * type string.
 */
package seltaza;

import request.ClusterMessage;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class SeltaZaChunkCleanUpRequest implements ClusterMessage {
    private final @NotNull String traceId;

    public SeltaZaChunkCleanUpRequest(@NotNull String traceId) {
        this.traceId = traceId;
    }

    @Override
    public String getRequestType() {
        return "SeltaZaChunkCleanUpRequest";
    }

    public @NotNull String getTraceId() {
        return traceId;
    }
}
