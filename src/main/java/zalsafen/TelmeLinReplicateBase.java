package zalsafen;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import client.ClientRef;

import message.RetainedMessage;

import request.KeyedRequest;

import telmelin.TelmeLinReplicateAddRequest;

/**
 * A delegating view of a replicate-add request. Unlike TelmeLinBase, it also exposes the
 * vector clock. Subclasses override getters to change what readers see.
 */
@SuppressWarnings("unused")
public class TelmeLinReplicateBase implements KeyedRequest {

    private final @NotNull TelmeLinReplicateAddRequest request;

    public TelmeLinReplicateBase(@NotNull final TelmeLinReplicateAddRequest request) {
        this.request = request;
    }

    @Override
    public @NotNull String getRequestType() {
        return request.getRequestType();
    }

    @Override
    public @NotNull String getRequestName() {
        return request.getRequestName();
    }

    /**
     * The bucket key of the topic: the request's key.
     */
    public @NotNull String getBucket() {
        return getRequestName();
    }

    /**
     * Names the request in the answer's log lines.
     */
    public @NotNull String getRequestId() {
        return getRequestType();
    }

    public @NotNull String getTopic() {
        return request.getTopic();
    }

    public @NotNull RetainedMessage getMessage() {
        return request.getMessage();
    }

    public long getTimestamp() {
        return request.getTimestamp();
    }

    public @NotNull ClientRef getVectorClock() {
        return request.getVectorClock();
    }

    /**
     * Returns the wrapped request itself, which bypasses any getter a subclass overrides.
     */
    public @NotNull TelmeLinReplicateAddRequest getRequest() {
        return request;
    }
}
