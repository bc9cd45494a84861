/*
 * Cluster message carrying one trace id, stored without checks, and reporting a fixed request type
 * string.
 */
package seltaza;

import request.ClusterMessage;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class SeltaZaDeleteRequest implements ClusterMessage {
    private final @NotNull String traceId;

    public SeltaZaDeleteRequest(@NotNull final String traceId) {
        this.traceId = traceId;
    }

    @Override
    public String getRequestType() {
        return "SeltaZaDeleteRequest";
    }

    public @NotNull String getTraceId() {
        return traceId;
    }
}
