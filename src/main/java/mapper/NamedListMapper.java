/*
 * Bridges a PublishCallback to SharedMessagesRequestWrapper requests. extract unwraps the
 * SharedMessagesRequest, and onResult turns the raw ImmutableList of PublishMessage into a
 * PublishMessageList before handing it to the callback's onResult.
 */
package mapper;

import publish.PublishMessage;

import replication.queue.PublishMessageList;
import replication.queue.SharedMessagesRequest;
import replication.wrapper.SharedMessagesRequestWrapper;

import app.routing.PublishCallback;

import callback.ForwardingCallback;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

public class NamedListMapper extends ForwardingCallback<ImmutableList<PublishMessage>, SharedMessagesRequestWrapper, PublishMessageList, SharedMessagesRequest> {

    public NamedListMapper(@NotNull PublishCallback callback) {
        super(callback);
    }

    @Override
    public void onResult(@Nullable ImmutableList<PublishMessage> result) {
        // There is no null check: a null list goes straight into the PublishMessageList
        // constructor, whereas ResultMapper and ListResultMapper fail the future in that case.
        callback.onResult(new PublishMessageList(result));
    }

    @Override
    protected @NotNull SharedMessagesRequest extract(@NotNull SharedMessagesRequestWrapper request) {
        return request.getDelegate();
    }
}
