/*
 * Asks to add one PublishMessage to a client's queue, with shared, retained and persistent flags.
 * Unlike the replication variant, it carries no packet id, connection entry or ClientRef.
 */
package replication.queue;

import publish.PublishMessage;

import request.KeyedRequest;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class QueueAddRequest implements KeyedRequest {

    @NotNull
    private final String clientId;
    private final boolean shared;
    @NotNull
    private final PublishMessage message;
    private final boolean retained;
    private final boolean persistent;

    /**
     * The parameter order is clientId, shared, message, retained, persistent. The last two are
     * adjacent booleans, so swapping them compiles without error and silently changes meaning.
     */
    public QueueAddRequest(
            @NotNull final String clientId,
            final boolean shared,
            @NotNull final PublishMessage message,
            final boolean retained,
            final boolean persistent) {
        this.shared = shared;
        this.clientId = clientId;
        this.message = message;
        this.retained = retained;
        this.persistent = persistent;
    }

    @NotNull
    @Override
    public String getRequestType() {
        return "QueueAddRequest";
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
    public PublishMessage getMessage() {
        return message;
    }

    public boolean isRetained() {
        return retained;
    }

    public boolean isPersistent() {
        return persistent;
    }
}
