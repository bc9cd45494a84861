/*
 * Immutable keyed request that carries one PublishMessage for a shared name, together with its
 * offset, a ConnectionEntry, a ClientRef marker and an int count. The shared name serves as the
 * request name. VersionedQueueAddReplicationRequest converts to and from this type, and it passes
 * 0 for the count when it builds one.
 */
package replication.queue;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import client.ClientRef;
import config2.ConnectionRegistry.ConnectionEntry;
import publish.PublishMessage;
import request.KeyedRequest;

public class SharedQueueAddReplicationRequest implements KeyedRequest {

    @NotNull
    private final String sharedName;
    @NotNull
    private final PublishMessage queueItem;
    private final long offset;
    @NotNull
    private final ConnectionEntry state;
    @NotNull
    private final ClientRef marker;
    private final int count;

    /**
     * Keeps each reference exactly as passed, so any later change to the message, entry or marker
     * objects is seen through this request's getters.
     */
    public SharedQueueAddReplicationRequest(@NotNull String sharedName, @NotNull PublishMessage queueItem, long offset, @NotNull ConnectionEntry state, @NotNull ClientRef marker, int count) {
        this.sharedName = sharedName;
        this.queueItem = queueItem;
        this.offset = offset;
        this.state = state;
        this.marker = marker;
        this.count = count;
    }

    @Override
    public @NotNull String getRequestType() {
        return "SharedQueueAddReplicationRequest";
    }

    @Override
    public @NotNull String getRequestName() {
        return sharedName;
    }

    public @NotNull String getSharedName() {
        return sharedName;
    }

    public @NotNull PublishMessage getQueueItem() {
        return queueItem;
    }

    public long getOffset() {
        return offset;
    }

    public @NotNull ConnectionEntry getState() {
        return state;
    }

    public @NotNull ClientRef getMarker() {
        return marker;
    }

    public int getCount() {
        return count;
    }

}
