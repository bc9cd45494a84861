/*
 * Countdown callback for remove-all-subscriptions replication requests. validate checks the
 * client's current session through the session persistence and either settles the result with null
 * or hands the execution to forward. forward resends the request through the subscription
 * persistence and passes this callback along. withIndex copies share the same two persistences,
 * and createCallback exposes that copy to the base class so it can get a callback for any index.
 */
package callbacks;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.clientsession.ClientSessionSubscriptionPersistence;
import callback.CountdownCallback;
import request.RequestExecution;
import session.ClientSession;
import subscription.ClientSessionSubscriptionRemoveAllReplicationRequest;
import persistence.ClientSessionPersistence;

public class DisconnectValidatingCallback extends CountdownCallback<ClientSessionSubscriptionRemoveAllReplicationRequest, DisconnectValidatingCallback> {
    private final @NotNull ClientSessionSubscriptionPersistence client;
    private final @NotNull ClientSessionPersistence validator;

    public DisconnectValidatingCallback(final int index,
                                        final @NotNull ClientSessionSubscriptionPersistence client,
                                        final @NotNull ClientSessionPersistence validator) {
        super(index);

        this.client = client;
        this.validator = validator;
    }

    private DisconnectValidatingCallback(final @NotNull DisconnectValidatingCallback callback, final int index) {
        super(callback, index);

        this.client = callback.client;
        this.validator = callback.validator;
    }

    @Override
    protected void validate(final @NotNull RequestExecution<Void, ClientSessionSubscriptionRemoveAllReplicationRequest> execution) {
        final ClientSessionSubscriptionRemoveAllReplicationRequest request = (ClientSessionSubscriptionRemoveAllReplicationRequest) execution.getRequest();
        final String label = execution.getLabel();

        final ClientSession session = this.validator.getSession(request.getClientId(), true, false);

        // The execution is settled without resending when the client has no session, or when the
        // session is clean-start and connected to the node the execution label names. A session
        // that is not clean-start, or a clean-start session connected on a different node, is
        // forwarded instead.
        if (session == null || (session.isCleanStart() && session.getConnectedNode().equals(label))) {
            this.resultFuture.set(null);
        } else {
            this.forward(execution);
        }
    }

    @Override
    protected void forward(final @NotNull RequestExecution<Void, ClientSessionSubscriptionRemoveAllReplicationRequest> execution) {
        this.client.sendRequest((ClientSessionSubscriptionRemoveAllReplicationRequest) execution.getRequest(), this);
    }

    /**
     * Returns a fresh callback for the index that keeps this one's persistences; the base
     * constructor is handed this callback too.
     */
    public @NotNull DisconnectValidatingCallback withIndex(final int index) {
        return new DisconnectValidatingCallback(this, index);
    }

    @Override
    public @NotNull DisconnectValidatingCallback createCallback(final int index) {
        return this.withIndex(index);
    }
}
