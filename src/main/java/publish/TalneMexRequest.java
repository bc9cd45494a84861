/*
 * Carries one PublishMessage to the cluster with its delivery context: a sequence number, a topic,
 * four flags and subscription identifiers. Every field is final and set by the single constructor,
 * and the ids sit in an ImmutableIntArray, so the request cannot change after it is built.
 * TalneMexRequestView exposes the same values by delegation.
 */
package publish;

import request.ClusterMessage;

import com.google.common.primitives.ImmutableIntArray;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import publish.PublishMessage;

public class TalneMexRequest implements ClusterMessage {

    private final @NotNull PublishMessage sender;

    /**
     * Plain int with no range check, so any value, including zero or a negative number, is
     * accepted.
     */
    private final int sequenceNumber;

    private final @NotNull String topic;

    private final boolean retained;

    private final boolean shared;

    private final boolean persistent;

    private final boolean queued;

    /**
     * ImmutableIntArray keeps primitive ints without boxing and cannot be modified; nothing here
     * stops it from being empty.
     */
    private final @NotNull ImmutableIntArray subscriptionIds;

    public TalneMexRequest(
            final @NotNull PublishMessage sender,
            final int sequenceNumber,
            final @NotNull String topic,
            final boolean retained,
            final boolean shared,
            final boolean persistent,
            final boolean queued,
            final @NotNull ImmutableIntArray subscriptionIds) {

        this.sender = sender;
        this.sequenceNumber = sequenceNumber;
        this.topic = topic;
        this.retained = retained;
        this.shared = shared;
        this.persistent = persistent;
        this.queued = queued;
        this.subscriptionIds = subscriptionIds;
    }

    @Override
    public @NotNull String getRequestType() {
        return "TalneMexRequest";
    }

    public @NotNull PublishMessage getSender() {
        return sender;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public @NotNull String getTopic() {
        return topic;
    }

    public boolean isRetained() {
        return retained;
    }

    public boolean isShared() {
        return shared;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public boolean isQueued() {
        return queued;
    }

    public @NotNull ImmutableIntArray getSubscriptionIds() {
        return subscriptionIds;
    }
}
