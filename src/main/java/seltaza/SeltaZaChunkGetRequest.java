/*
 * Cluster message asking for one chunk, identified by a trace id and an Integer chunk index. Both
 * are stored as given without checks, so either may be null, and the request type string is fixed.
 */
package seltaza;

import request.ClusterMessage;

public class SeltaZaChunkGetRequest implements ClusterMessage {
    private final String traceId;
    private final Integer chunkIndex;

    public SeltaZaChunkGetRequest(String traceId, Integer chunkIndex) {
        this.traceId = traceId;
        this.chunkIndex = chunkIndex;
    }

    @Override
    public String getRequestType() {
        return "SeltaZaChunkGetRequest";
    }

    public String getTraceId() {
        return traceId;
    }

    public Integer getChunkIndex() {
        return chunkIndex;
    }
}
