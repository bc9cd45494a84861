/*
 * Asks for new messages for one client from a timestamp onward, keyed by client id. It carries the
 * packet ids as a Guava ImmutableIntArray.
 */
package replication.queue;

import request.KeyedRequest;

import com.google.common.primitives.ImmutableIntArray;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class NewMessagesRequest implements KeyedRequest {

    @NotNull
    private final String clientId;
    private final long fromTimestamp;
    /**
     * ImmutableIntArray cannot change after construction, so readers always see the packet ids
     * given to the constructor. Nothing here rules out duplicates or an empty array.
     */
    @NotNull
    private final ImmutableIntArray packetIds;

    public NewMessagesRequest(
            @NotNull final String clientId,
            final long fromTimestamp,
            @NotNull final ImmutableIntArray packetIds) {
        this.clientId = clientId;
        this.fromTimestamp = fromTimestamp;
        this.packetIds = packetIds;
    }

    @NotNull
    @Override
    public String getRequestType() {
        return "NewMessagesRequest";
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

    @NotNull
    public ImmutableIntArray getPacketIds() {
        return packetIds;
    }
}
