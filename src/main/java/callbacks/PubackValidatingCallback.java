/*
 * Countdown callback for single subscription remove-replication requests. validate reads the
 * client's session from the session persistence and then either completes the result with null or
 * calls forward. forward resends the request through the subscription persistence with this
 * callback attached. Copies from withIndex reuse both persistences, and createCallback returns
 * such a copy when the base class asks for one at a given index.
 */
package callbacks;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.clientsession.ClientSessionSubscriptionPersistence;
import callback.CountdownCallback;
import request.RequestExecution;
import session.ClientSession;
import subscription.ClientSessionSubscriptionRemoveReplicationRequest;
import persistence.ClientSessionPersistence;

public class PubackValidatingCallback extends CountdownCallback<ClientSessionSubscriptionRemoveReplicationRequest, PubackValidatingCallback> {
    private final @NotNull ClientSessionSubscriptionPersistence client;
    private final @NotNull ClientSessionPersistence validator;

    public PubackValidatingCallback(final int index,
                                    final @NotNull ClientSessionSubscriptionPersistence client,
                                    final @NotNull ClientSessionPersistence validator) {
        super(index);

        this.client = client;
        this.validator = validator;
    }

    private PubackValidatingCallback(final @NotNull PubackValidatingCallback callback, final int index) {
        super(callback, index);

        this.client = callback.client;
        this.validator = callback.validator;
    }

    @Override
    protected void validate(final @NotNull RequestExecution<Void, ClientSessionSubscriptionRemoveReplicationRequest> execution) {
        final ClientSessionSubscriptionRemoveReplicationRequest request = (ClientSessionSubscriptionRemoveReplicationRequest) execution.getRequest();
        final String label = execution.getLabel();

        final ClientSession session = this.validator.getSession(request.getClientId(), true, false);

        // No resend happens when there is no session for the client id, or when the session is
        // clean-start and its connected node equals the execution label. For example, a
        // clean-start session connected on a node other than the label's node goes on to forward.
        if (session == null || (session.isCleanStart() && session.getConnectedNode().equals(label))) {
            this.resultFuture.set(null);
        } else {
            this.forward(execution);
        }
    }

    @Override
    protected void forward(final @NotNull RequestExecution<Void, ClientSessionSubscriptionRemoveReplicationRequest> execution) {
        this.client.sendRequest((ClientSessionSubscriptionRemoveReplicationRequest) execution.getRequest(), this);
    }

    /**
     * Builds a new callback for the index that shares this one's persistences; this callback is
     * also passed to the base constructor.
     */
    public @NotNull PubackValidatingCallback withIndex(final int index) {
        return new PubackValidatingCallback(this, index);
    }

    @Override
    public @NotNull PubackValidatingCallback createCallback(final int index) {
        return this.withIndex(index);
    }
}
