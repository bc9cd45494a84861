/*
 * Cluster message carrying an encoded payload of client events together with a bucket number and a
 * timestamp.
 */
package app.clientevents;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.ClusterMessage;

public class ClientEventsAddRequest implements ClusterMessage {

    public final int bucket;
    public final long timestamp;
    public final byte @NotNull [] payload;

    public ClientEventsAddRequest(
            final int bucket, final long timestamp, final byte @NotNull [] payload) {
        this.bucket = bucket;
        this.timestamp = timestamp;
        this.payload = payload;
    }

    @Override
    public @NotNull String getRequestType() {
        // Fixed type name for this message; field encoding is done by
        // ClientEventsAddRequestSerializer.
        return "ClientEventsAddRequest";
    }
}
