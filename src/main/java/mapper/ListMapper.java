/*
 * Bridges a ConfirmHandler, which works on NewMessagesRequest and PublishMessageList, to requests
 * wrapped in SharedIntArrayRequestWrapper and raw results given as an ImmutableList of
 * PublishMessage. extract unwraps the request, and onResult wraps the list before forwarding it.
 */
package mapper;

import publish.PublishMessage;

import replication.queue.NewMessagesRequest;
import replication.queue.PublishMessageList;
import replication.wrapper.SharedIntArrayRequestWrapper;

import app.routing.ConfirmHandler;

import callback.ForwardingCallback;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

public class ListMapper extends ForwardingCallback<ImmutableList<PublishMessage>, SharedIntArrayRequestWrapper, PublishMessageList, NewMessagesRequest> {

    public ListMapper(@NotNull ConfirmHandler callback) {
        super(callback);
    }

    @Override
    public void onResult(@Nullable ImmutableList<PublishMessage> result) {
        // There is no null check here: a null result goes into the PublishMessageList constructor
        // as it is.
        callback.onResult(new PublishMessageList(result));
    }

    @Override
    protected @NotNull NewMessagesRequest extract(@NotNull SharedIntArrayRequestWrapper request) {
        return request.getDelegate();
    }
}
