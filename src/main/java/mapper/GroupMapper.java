/*
 * Lets a FeedHandler serve SharedPublishAvailableRequestWrapper requests by unwrapping them with
 * getDelegate into the QueueAddRequest the handler expects, with a Void result on both sides.
 */
package mapper;

import replication.queue.QueueAddRequest;
import replication.wrapper.SharedPublishAvailableRequestWrapper;

import app.routing.FeedHandler;

import callback.ForwardingCallback;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class GroupMapper extends ForwardingCallback.SameTypeForwardingCallback<Void, SharedPublishAvailableRequestWrapper, QueueAddRequest> {

    public GroupMapper(@NotNull FeedHandler callback) {
        super(callback);
    }

    @Override
    protected @NotNull QueueAddRequest extract(@NotNull SharedPublishAvailableRequestWrapper request) {
        return request.getDelegate();
    }
}
