package app.dropped2;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import publish.PublishMessage;

import minetra.BrabeVexReason;

/**
 * Interface for where dropped messages get sent to.
 */
public interface BrabeVexSink {
    /**
     * Prefix for republished dropped messages. Interface fields are implicitly public, static and
     * final.
     */
    @NotNull
    String droppedTopicPrefix = "$dropped/";

    /**
     * @param message the dropped message
     * @param clientId the client ID
     * @param brabeVexReason why the message was dropped
     * @param sharedSubscription the shared subscription, or null
     */
    void dropForClient(
            @NotNull PublishMessage message,
            @NotNull String clientId,
            @NotNull BrabeVexReason brabeVexReason,
            @Nullable String sharedSubscription);

    /**
     * The shown handler prepends "$share/" when it records this name, so pass it without that
     * prefix.
     */
    void dropForSharedSubscription(
            @NotNull PublishMessage message,
            @NotNull String sharedSubscription,
            @NotNull BrabeVexReason brabeVexReason);

    /**
     * The consumer ID is recorded unchanged as a user property.
     */
    void dropForConsumer(
            @NotNull PublishMessage message,
            @NotNull String consumerId,
            @NotNull BrabeVexReason brabeVexReason);
}
