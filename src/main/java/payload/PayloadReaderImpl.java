/*
 * Adapts PayloadReader to PayloadPersistence. A string unique id is reduced to the numeric publish
 * id after its last "_pub_" and then turned into a payload id through the stored link; the numeric
 * methods work on payload ids directly. readPayloads pages through the stored payloads on the
 * scheduled executor, advancing the batch's last payload id each time. Reference and byte counters
 * are kept in the injected metric registry.
 */
package payload;

import app.guice.annotations.ScheduledPoolExecutor;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import config2.ConfigReader;
import dispatch.DispatchBatch;
import filestore.ChangeQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import qos.Qos;

import javax.inject.Inject;
import javax.inject.Singleton;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.Executor;

/**
 * Reads payloads from the payload persistence and keeps their reference counts. A publish refers
 * to its payload by its unique id "<cluster id>_pub_<publish id>"; the link from publish id to
 * payload id is recorded when the first reference is counted for the publish.
 */
@Singleton
public class PayloadReaderImpl implements PayloadReader {

    private static final @NotNull Logger log = LoggerFactory.getLogger(PayloadReaderImpl.class);
    private static final @NotNull String PUBLISH_ID_SEPARATOR = "_pub_";

    private final @NotNull PayloadPersistence persistence;
    private final @NotNull ListeningScheduledExecutorService executor;
    private final @NotNull MetricRegistry metricRegistry;
    private final int bucketCount;

    @Inject
    public PayloadReaderImpl(final @NotNull PayloadPersistence persistence,
                             final @NotNull @ScheduledPoolExecutor ListeningScheduledExecutorService executor,
                             final @NotNull MetricRegistry metricRegistry,
                             final @NotNull ConfigReader configReader) {
        this.persistence = persistence;
        this.executor = executor;
        this.metricRegistry = metricRegistry;
        this.bucketCount = configReader.getInt("payload_persistence.bucket_count");
    }

    /**
     * Takes the text after the last separator, so "node1_pub_42" gives 42. With no separator, or a
     * tail that is not a number such as "x_pub_abc", it gives null instead of throwing.
     */
    private static @Nullable Long publishId(final @NotNull String uniqueId) {
        final int index = uniqueId.lastIndexOf(PUBLISH_ID_SEPARATOR);
        if (index < 0) {
            return null;
        }
        try {
            return Long.parseLong(uniqueId.substring(index + PUBLISH_ID_SEPARATOR.length()));
        } catch (final NumberFormatException e) {
            return null;
        }
    }

    /**
     * Null when the publish id can't be parsed or no link is recorded for it.
     */
    private @Nullable Long payloadIdOf(final @NotNull String uniqueId) {
        final Long publishId = publishId(uniqueId);
        return publishId == null ? null : persistence.getPayloadId(publishId);
    }

    @Override
    public byte @Nullable [] readPayload(final long payloadId) {
        return persistence.get(payloadId);
    }

    @Override
    public byte @Nullable [] loadPayload(final @NotNull String uniqueId) {
        final Long payloadId = payloadIdOf(uniqueId);
        return payloadId == null ? null : persistence.get(payloadId);
    }

    @Override
    public byte @Nullable [] getPayload(final @NotNull String uniqueId) {
        // Unlike loadPayload, a missing link or payload raises PayloadDecodeException instead of
        // returning null.
        final byte[] payload = loadPayload(uniqueId);
        if (payload == null) {
            throw new PayloadDecodeException("No payload is stored for the publish " + uniqueId);
        }
        return payload;
    }

    @Override
    public @NotNull ListenableFuture<DispatchBatch> readPayloads(final @NotNull DispatchBatch batch) {
        return executor.submit(() -> {
            final Long lastPayloadId = batch.getLastPayloadId();
            // Resumes one past the last payload id already delivered, so a last id of 41 continues
            // at 42; null starts from the first payload. The batch size caps the page.
            final SortedMap<Long, byte[]> page = persistence.getPage(lastPayloadId == null ? null : lastPayloadId + 1, batch.getBatchSize());
            final ImmutableList.Builder<Payload> payloads = ImmutableList.builder();
            for (final Map.Entry<Long, byte[]> entry : page.entrySet()) {
                payloads.add(new Payload(String.valueOf(entry.getKey()), entry.getValue()));
            }
            batch.setPayloads(payloads.build());
            if (!page.isEmpty()) {
                batch.setLastPayloadId(page.lastKey());
            }
            // A page shorter than the batch size means the store is exhausted. A full page stays
            // INPROGRESS even when nothing follows, in which case the next call returns an empty
            // page and ends the batch then.
            batch.setCursorState(page.size() < batch.getBatchSize() ? ChangeQueue.CursorState.END : ChangeQueue.CursorState.INPROGRESS);
            return batch;
        });
    }

    @Override
    public byte @Nullable [] decode(final byte @Nullable [] rawPayload) {
        // Payloads are stored as the publish carries them.
        return rawPayload;
    }

    @Override
    public void put(final byte @NotNull [] payload, final long payloadId) {
        persistence.put(payloadId, payload);
    }

    /**
     * A payload replicated from another node, under its id as the payload's label carries it.
     */
    public void put(final byte @NotNull [] payload, final @NotNull String payloadId) {
        // Long.parseLong throws NumberFormatException for a label that is not a decimal long.
        persistence.put(Long.parseLong(payloadId), payload);
    }

    @Override
    public void incrementReferences(final @NotNull String uniqueId) {
        final Long payloadId = payloadIdOf(uniqueId);
        if (payloadId == null) {
            log.debug("No payload is linked to the publish {}, no reference counted.", uniqueId);
            return;
        }
        // The count changes only when a link exists; without one the call does nothing but write a
        // debug log.
        persistence.addReferences(payloadId, 1);
    }

    @Override
    public void decrementReferences(final @NotNull String uniqueId) {
        final Long payloadId = payloadIdOf(uniqueId);
        if (payloadId == null) {
            log.debug("No payload is linked to the publish {}, no reference removed.", uniqueId);
            return;
        }
        // Counts may fall to zero or below, which is when removeUnreferenced takes the payload.
        persistence.addReferences(payloadId, -1);
    }

    @Override
    public void increment(final long payloadId, final long count, final long size) {
        persistence.addReferences(payloadId, count);
        // Referenced bytes change by count times size, so 3 references to a 100-byte payload add
        // 300, and a negative count lowers the counter.
        metricRegistry.counter("payload-persistence.referenced-bytes").inc(count * size);
    }

    @Override
    public void incrementReferenceCount(final long payloadId, final long count, final long publishId) {
        // The link is written first, so that later string-id calls for this publish find the
        // payload; an existing link for the publish is replaced.
        persistence.link(publishId, payloadId);
        persistence.addReferences(payloadId, count);
    }

    @Override
    public void record(final @NotNull String topic, final long count, final @NotNull Qos qos) {
        // One counter per QoS value, with names such as "payload-persistence.stored.qos-" followed
        // by the value.
        metricRegistry.counter("payload-persistence.stored.qos-" + qos.getValue()).inc(count);
    }

    @Override
    public int getBucketCount() {
        return bucketCount;
    }

    @Override
    public @NotNull Executor getExecutor() {
        return executor;
    }

    @Override
    public void cleanUp() {
        // Removes payloads whose count is at most zero, along with their links.
        final int removed = persistence.removeUnreferenced();
        log.debug("Removed {} payloads without references.", removed);
    }
}
