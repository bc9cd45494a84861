/*
 * Holds the fields shared by the two add-replication request kinds, with a versioned flag
 * recording which kind an instance came from. Each converting constructor fills the fields from
 * one kind, and the matching to-method builds that kind back. Durable is carried only for the
 * unversioned kind, and count is not carried at all. Both kinds report one fixed type string and
 * use the shared name as the request name.
 */
package replication.wrapper;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import client.ClientRef;
import config2.ConnectionRegistry.ConnectionEntry;
import publish.PublishMessage;
import replication.queue.QueueAddReplicationRequest;
import replication.queue.SharedQueueAddReplicationRequest;
import request.KeyedRequest;

/**
 * Wrapper for QueueAddReplicationRequest and SharedQueueAddReplicationRequest
 */
public class VersionedQueueAddReplicationRequest implements KeyedRequest {

    @NotNull
    private final String sharedName;
    /**
     * True when built from a SharedQueueAddReplicationRequest and false when built from a
     * QueueAddReplicationRequest. The field-by-field constructor accepts either value, and the
     * value decides which to-method's assertion holds.
     */
    private final boolean versioned;
    @NotNull
    private final PublishMessage queueItem;
    private final long offset;
    @NotNull
    private final ConnectionEntry state;
    @NotNull
    private final ClientRef marker;
    /**
     * Meaningful only for the unversioned kind: the versioned constructor sets it to false, and
     * toSharedQueueAddReplicationRequest ignores it.
     */
    private final boolean durable;

    /**
     * Stores every value as given, without checking that the versioned flag and durable agree.
     */
    public VersionedQueueAddReplicationRequest(@NotNull String sharedName, boolean versioned, @NotNull PublishMessage queueItem, long offset, @NotNull ConnectionEntry state, @NotNull ClientRef marker, boolean durable) {
        this.sharedName = sharedName;
        this.versioned = versioned;
        this.queueItem = queueItem;
        this.offset = offset;
        this.state = state;
        this.marker = marker;
        this.durable = durable;
    }

    /**
     * Maps clientId to shared name, packetId to offset, settings to state, queue to marker and
     * retained to durable. It marks the instance unversioned, so toQueueAddReplicationRequest can
     * rebuild the source kind.
     */
    public VersionedQueueAddReplicationRequest(@NotNull QueueAddReplicationRequest request) {
        this.sharedName = request.getClientId();
        this.versioned = false;
        this.queueItem = request.getMessage();
        this.offset = request.getPacketId();
        this.state = request.getSettings();
        this.marker = request.getQueue();
        this.durable = request.isRetained();
    }

    /**
     * Copies the shared request's fields one-to-one and marks the instance versioned. Durable is
     * forced to false and the source's count is not kept, so a request with count 7 loses that 7
     * here.
     */
    public VersionedQueueAddReplicationRequest(@NotNull SharedQueueAddReplicationRequest request) {
        this.sharedName = request.getSharedName();
        this.versioned = true;
        this.queueItem = request.getQueueItem();
        this.offset = request.getOffset();
        this.state = request.getState();
        this.marker = request.getMarker();
        this.durable = false;
    }

    @Override
    public @NotNull String getRequestType() {
        // The same literal is returned whatever the versioned flag, so instances built from either
        // kind report one request type.
        return "QueueAddReplicationRequest_4_3_2";
    }

    @Override
    public @NotNull String getRequestName() {
        return sharedName;
    }

    public @NotNull String getSharedName() {
        return sharedName;
    }

    public boolean isVersioned() {
        return versioned;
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

    public boolean isDurable() {
        return durable;
    }

    /**
     * The assertion is checked only when assertions are enabled with -ea. Otherwise this builds
     * the request from the stored fields whatever the flag. For an unversioned instance whose
     * source had retained true, durable true is passed as the last argument.
     */
    public @NotNull QueueAddReplicationRequest toQueueAddReplicationRequest() {
        assert !versioned;
        return new QueueAddReplicationRequest(sharedName, queueItem, offset, state, marker, durable);
    }

    /**
     * Passes 0 as the count because no count is stored. A shared request with count 7 that is
     * wrapped and converted back keeps its name, item, offset, state and marker but comes back
     * with count 0. The assertion is checked only when assertions are enabled.
     */
    public @NotNull SharedQueueAddReplicationRequest toSharedQueueAddReplicationRequest() {
        assert versioned;
        return new SharedQueueAddReplicationRequest(sharedName, queueItem, offset, state, marker, 0);
    }
}
