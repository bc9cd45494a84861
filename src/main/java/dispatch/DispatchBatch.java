package dispatch;

import app.client.Subscription;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import filestore.ChangeQueue;
import payload.Payload;

import java.util.Set;

/**
 * One page of payloads streamed to a subscriber, and the paging cursor that the payload reader
 * moves on from batch to batch: the last payload id read and whether the reading has ended.
 */
public class DispatchBatch {

    private final int batchSize;
    private final @NotNull Set<Subscription> subscriptions;
    private @NotNull ImmutableList<Payload> payloads = ImmutableList.of();
    private @NotNull ChangeQueue.CursorState cursorState = ChangeQueue.CursorState.NEW;
    private @Nullable Long lastPayloadId;

    public DispatchBatch(final int batchSize, final @NotNull Set<Subscription> subscriptions) {
        this.batchSize = batchSize;
        this.subscriptions = subscriptions;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public @NotNull Set<Subscription> getSubscriptions() {
        return subscriptions;
    }

    public @NotNull ImmutableList<Payload> getPayloads() {
        return payloads;
    }

    public void setPayloads(final @NotNull ImmutableList<Payload> payloads) {
        this.payloads = payloads;
    }

    public @NotNull ChangeQueue.CursorState getCursorState() {
        return cursorState;
    }

    public void setCursorState(final @NotNull ChangeQueue.CursorState cursorState) {
        this.cursorState = cursorState;
    }

    public @Nullable Long getLastPayloadId() {
        return lastPayloadId;
    }

    public void setLastPayloadId(final @Nullable Long lastPayloadId) {
        this.lastPayloadId = lastPayloadId;
    }
}
