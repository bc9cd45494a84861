/*
 * Countdown callback for batched subscription remove-replication requests. validate looks up the
 * client's session in the session persistence and either completes the result with null or resends
 * through forward. forward sends the request through the subscription persistence with this
 * callback. withIndex copies share both persistences with their source, and createCallback gives
 * the base class one such copy for each index it asks for.
 */
package callbacks;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.clientsession.ClientSessionSubscriptionPersistence;
import callback.CountdownCallback;
import request.RequestExecution;
import session.ClientSession;
import subscription.ClientSessionSubscriptionBatchedRemoveReplicationRequest;
import persistence.ClientSessionPersistence;

public class UnsubscribeValidatingCallback extends CountdownCallback<ClientSessionSubscriptionBatchedRemoveReplicationRequest, UnsubscribeValidatingCallback> {
    private final @NotNull ClientSessionSubscriptionPersistence client;
    private final @NotNull ClientSessionPersistence validator;

    public UnsubscribeValidatingCallback(final int index,
                                         final @NotNull ClientSessionSubscriptionPersistence client,
                                         final @NotNull ClientSessionPersistence validator) {
        super(index);

        this.client = client;
        this.validator = validator;
    }

    private UnsubscribeValidatingCallback(final @NotNull UnsubscribeValidatingCallback callback, final int index) {
        super(callback, index);

        this.client = callback.client;
        this.validator = callback.validator;
    }

    @Override
    protected void validate(final @NotNull RequestExecution<Void, ClientSessionSubscriptionBatchedRemoveReplicationRequest> execution) {
        final ClientSessionSubscriptionBatchedRemoveReplicationRequest request = (ClientSessionSubscriptionBatchedRemoveReplicationRequest) execution.getRequest();
        final String label = execution.getLabel();

        final ClientSession session = this.validator.getSession(request.getClientId(), true, false);

        // The request is dropped with a null result when the client has no session, or when its
        // session is clean-start and connected on the node the execution label names. For example,
        // a session that is not clean-start is always forwarded, whichever node it is connected
        // to.
        if (session == null || (session.isCleanStart() && session.getConnectedNode().equals(label))) {
            this.resultFuture.set(null);
        } else {
            this.forward(execution);
        }
    }

    @Override
    protected void forward(final @NotNull RequestExecution<Void, ClientSessionSubscriptionBatchedRemoveReplicationRequest> execution) {
        this.client.sendRequest((ClientSessionSubscriptionBatchedRemoveReplicationRequest) execution.getRequest(), this);
    }

    /**
     * Makes a new callback for the index that shares this one's persistences; this callback is
     * also passed to the base constructor.
     */
    public @NotNull UnsubscribeValidatingCallback withIndex(final int index) {
        return new UnsubscribeValidatingCallback(this, index);
    }

    @Override
    public @NotNull UnsubscribeValidatingCallback createCallback(final int index) {
        return this.withIndex(index);
    }
}
