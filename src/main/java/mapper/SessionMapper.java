/*
 * Lets a PrivateDispatchHandler handle SharedSubscriptionListRequestWrapper requests. extract
 * returns the wrapped QueueBatchedAddRequest from getDelegate, and the same-type forwarding base
 * keeps Void as the result type on both sides.
 */
package mapper;

import replication.queue.QueueBatchedAddRequest;
import replication.wrapper.SharedSubscriptionListRequestWrapper;

import app.routing.PrivateDispatchHandler;

import callback.ForwardingCallback;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class SessionMapper extends ForwardingCallback.SameTypeForwardingCallback<Void, SharedSubscriptionListRequestWrapper, QueueBatchedAddRequest> {

    public SessionMapper(@NotNull PrivateDispatchHandler callback) {
        super(callback);
    }

    @Override
    protected @NotNull QueueBatchedAddRequest extract(@NotNull SharedSubscriptionListRequestWrapper request) {
        return request.getDelegate();
    }
}
