/*
 * Asks for a client's in-flight messages starting from a timestamp and capped by a limit, keyed by
 * client id.
 */
package replication.queue;

import request.KeyedRequest;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class InflightMessagesRequest implements KeyedRequest {

    @NotNull
    private final String clientId;
    private final long fromTimestamp;
    private final int limit;

    /**
     * The values are stored as given. fromTimestamp and limit are not range-checked, so zero or
     * negative values are kept unchanged.
     */
    public InflightMessagesRequest(@NotNull final String clientId, final long fromTimestamp, final int limit) {
        this.clientId = clientId;
        this.fromTimestamp = fromTimestamp;
        this.limit = limit;
    }

    @NotNull
    @Override
    public String getRequestType() {
        return "InflightMessagesRequest";
    }

    @NotNull
    @Override
    public String getRequestName() {
        return clientId;
    }

    @NotNull
    public String getClientId() {
        return clientId;
    }

    public long getFromTimestamp() {
        return fromTimestamp;
    }

    public int getLimit() {
        return limit;
    }
}
