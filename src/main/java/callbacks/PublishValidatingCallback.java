/*
 * Countdown callback for batched subscription add-replication requests. validate fetches the
 * client's session from the session persistence and settles the result with null or calls forward.
 * forward resends the batched request through the subscription persistence with this callback as
 * its callback. withIndex makes copies that share both persistences, and createCallback returns
 * one of these copies when the base class requests a given index.
 */
package callbacks;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.clientsession.ClientSessionSubscriptionPersistence;
import callback.CountdownCallback;
import request.RequestExecution;
import session.ClientSession;
import subscription.ClientSessionSubscriptionBatchedAddReplicationRequest;
import persistence.ClientSessionPersistence;

public class PublishValidatingCallback extends CountdownCallback<ClientSessionSubscriptionBatchedAddReplicationRequest, PublishValidatingCallback> {
    private final @NotNull ClientSessionSubscriptionPersistence client;
    private final @NotNull ClientSessionPersistence validator;

    public PublishValidatingCallback(final int index,
                                     final @NotNull ClientSessionSubscriptionPersistence client,
                                     final @NotNull ClientSessionPersistence validator) {
        super(index);

        this.client = client;
        this.validator = validator;
    }

    private PublishValidatingCallback(final @NotNull PublishValidatingCallback callback, final int index) {
        super(callback, index);

        this.client = callback.client;
        this.validator = callback.validator;
    }

    @Override
    protected void validate(final @NotNull RequestExecution<Void, ClientSessionSubscriptionBatchedAddReplicationRequest> execution) {
        final ClientSessionSubscriptionBatchedAddReplicationRequest request = (ClientSessionSubscriptionBatchedAddReplicationRequest) execution.getRequest();
        final String label = execution.getLabel();

        final ClientSession session = this.validator.getSession(request.getClientId(), true, false);

        // Settles with null for a missing session, or for a clean-start session whose connected
        // node equals the execution label. Every other case, including a session that is not
        // clean-start on the same node, is forwarded.
        if (session == null || (session.isCleanStart() && session.getConnectedNode().equals(label))) {
            this.resultFuture.set(null);
        } else {
            this.forward(execution);
        }
    }

    @Override
    protected void forward(final @NotNull RequestExecution<Void, ClientSessionSubscriptionBatchedAddReplicationRequest> execution) {
        this.client.sendRequest((ClientSessionSubscriptionBatchedAddReplicationRequest) execution.getRequest(), this);
    }

    /**
     * Creates a callback for the index that keeps this one's persistences; this callback is handed
     * to the base constructor as well.
     */
    public @NotNull PublishValidatingCallback withIndex(final int index) {
        return new PublishValidatingCallback(this, index);
    }

    @Override
    public @NotNull PublishValidatingCallback createCallback(final int index) {
        return this.withIndex(index);
    }
}
