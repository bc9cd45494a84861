/*
 * Asks to add a list of PublishMessage to a client's queue in one request, with shared and
 * retained flags. It is the batched counterpart of QueueAddRequest but has no persistent flag.
 */
package replication.queue;

import publish.PublishMessage;

import request.KeyedRequest;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.List;

public class QueueBatchedAddRequest implements KeyedRequest {

    @NotNull
    private final String clientId;
    private final boolean shared;
    @NotNull
    private final List<@NotNull PublishMessage> messages;
    private final boolean retained;

    public QueueBatchedAddRequest(
            @NotNull final String clientId,
            final boolean shared,
            @NotNull final List<@NotNull PublishMessage> messages,
            final boolean retained) {
        this.shared = shared;
        this.clientId = clientId;
        this.messages = messages;
        this.retained = retained;
    }

    @NotNull
    @Override
    public String getRequestType() {
        return "QueueBatchedAddRequest";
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

    public boolean isShared() {
        return shared;
    }

    @NotNull
    public List<@NotNull PublishMessage> getMessages() {
        return messages;
    }

    public boolean isRetained() {
        return retained;
    }
}
