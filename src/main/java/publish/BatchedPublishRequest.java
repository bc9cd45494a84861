/*
 * Sends one PublishMessage together with an immutable list of ClientSession values as a single
 * cluster message of type BatchedPublishRequest. BatchedPublishRequestView wraps it to hand out a
 * mutable copy of that list.
 */
package publish;

import request.ClusterMessage;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import publish.PublishMessage;

import session.ClientSession;

public class BatchedPublishRequest implements ClusterMessage {

    private final @NotNull PublishMessage sender;

    /**
     * The batch is fixed once built, because an ImmutableList cannot be modified.
     */
    private final @NotNull ImmutableList<ClientSession> messages;


    public BatchedPublishRequest(
            final @NotNull PublishMessage sender,
            final @NotNull ImmutableList<ClientSession> messages) {
        this.sender = sender;
        this.messages = messages;
    }

    @Override
    public @NotNull String getRequestType() {
        return "BatchedPublishRequest";
    }

    public @NotNull PublishMessage getSender() {
        return sender;
    }

    public @NotNull ImmutableList<ClientSession> getMessages() {
        return messages;
    }
}
