/*
 * Immutable value that pairs a published message with its shard and the id of the consumer meant
 * to receive it. The queue uses the consumer id and shard of each message for its in-flight
 * counts.
 */
package consumer;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import publish.PublishMessage;

public class ConsumerMessage {

    private final @NotNull PublishMessage message;
    private final @NotNull String shard;
    private final @NotNull String consumerId;

    public ConsumerMessage(
            final @NotNull PublishMessage message,
            final @NotNull String shard,
            final @NotNull String consumerId) {
        this.message = message;
        this.shard = shard;
        this.consumerId = consumerId;
    }

    public @NotNull PublishMessage getMessage() {
        return message;
    }

    public @NotNull String getShard() {
        return shard;
    }

    public @NotNull String getConsumerId() {
        return consumerId;
    }
}
