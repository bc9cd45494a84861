package payload;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import dispatch.DispatchBatch;

import qos.Qos;

import java.util.concurrent.Executor;

/**
 * Reads and counts the references of the stored payloads of publishes.
 */
public interface PayloadReader {

    /**
     * @return the payload stored under the publish's payload id, or null if none is stored
     */
    byte @Nullable [] readPayload(long payloadId);

    byte @Nullable [] loadPayload(@NotNull String uniqueId);

    byte @Nullable [] getPayload(@NotNull String uniqueId);

    /**
     * Fills the payloads of the batch's publishes.
     */
    @NotNull ListenableFuture<DispatchBatch> readPayloads(@NotNull DispatchBatch batch);

    /**
     * A payload as the publish carries it, decoded from its stored form.
     */
    byte @Nullable [] decode(byte @Nullable [] rawPayload);

    void put(byte @NotNull [] payload, long payloadId);

    void put(byte @NotNull [] payload, @NotNull String payloadId);

    void incrementReferences(@NotNull String uniqueId);

    void decrementReferences(@NotNull String uniqueId);

    /**
     * Adds count references to the payload, of the given size in bytes.
     */
    void increment(long payloadId, long count, long size);

    void incrementReferenceCount(long payloadId, long count, long publishId);

    /**
     * Counts a payload stored for a topic.
     */
    void record(@NotNull String topic, long count, @NotNull Qos qos);

    int getBucketCount();

    @NotNull Executor getExecutor();

    /**
     * Removes the payloads no publish refers to any more.
     */
    void cleanUp();
}
