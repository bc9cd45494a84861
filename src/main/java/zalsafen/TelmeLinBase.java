/*
 * Wraps a TelmeLinAddRequest as a KeyedRequest and forwards every getter to it, so type, name,
 * topic, message and timestamp come from the wrapped request. getBucket and getRequestId call the
 * name and type getters, so a subclass that overrides those getters changes the aliases too.
 */
package zalsafen;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import message.RetainedMessage;

import request.KeyedRequest;

import telmelin.TelmeLinAddRequest;

@SuppressWarnings("unused")
public class TelmeLinBase implements KeyedRequest {

    private final @NotNull TelmeLinAddRequest request;

    public TelmeLinBase(@NotNull final TelmeLinAddRequest request) {
        this.request = request;
    }

    @Override
    public @NotNull String getRequestType() {
        // Forwarding the wrapped request's type gives this view the same type string as the
        // request it wraps.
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

    public @NotNull TelmeLinAddRequest getRequest() {
        return request;
    }
}
