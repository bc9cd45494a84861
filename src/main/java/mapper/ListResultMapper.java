/*
 * Bridges an ExchangeHandler to SharedMessagesRequestV2Wrapper requests whose raw result is an
 * ImmutableList of Message2. extract unwraps the InflightMessagesRequest. onResult wraps the
 * messages with MessageWrapper.wrap into a ResultList, or fails the handler's future when no list
 * arrives.
 */
package mapper;

import clientqueue.ResultList;

import message.Message2;

import pubrel.MessageWrapper;

import app.routing.ExchangeHandler;

import callback.ForwardingCallback;

import replication.queue.InflightMessagesRequest;
import replication.wrapper.SharedMessagesRequestV2Wrapper;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

public class ListResultMapper extends ForwardingCallback<ImmutableList<Message2>, SharedMessagesRequestV2Wrapper, ResultList, InflightMessagesRequest> {

    public ListResultMapper(@NotNull ExchangeHandler callback) {
        super(callback);
    }

    @Override
    public void onResult(@Nullable ImmutableList<Message2> result) {
        if (result == null) {
            // A null list never reaches the handler's onResult; instead the handler's future is
            // completed exceptionally with IllegalStateException.
            callback.getFuture().setException(new IllegalStateException("result must not be null"));
        } else {
            callback.onResult(new ResultList(MessageWrapper.wrap(result)));
        }
    }

    @Override
    protected @NotNull InflightMessagesRequest extract(@NotNull SharedMessagesRequestV2Wrapper request) {
        return request.getDelegate();
    }
}
