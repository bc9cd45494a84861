/*
 * Countdown callback for subscription add-replication requests that decides, for each execution,
 * whether to resend the request or settle it. validate looks up the client's session through the
 * session persistence and either completes the result with null or calls forward. forward resends
 * the request through the subscription persistence with this callback. Copies made by withIndex
 * share both persistences with their source, and createCallback lets the base class get such a
 * copy for a given index.
 */
package callbacks;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.clientsession.ClientSessionSubscriptionPersistence;
import callback.CountdownCallback;
import request.RequestExecution;
import session.ClientSession;
import subscription.ClientSessionSubscriptionAddReplicationRequest;
import persistence.ClientSessionPersistence;

public class ConnectValidatingCallback extends CountdownCallback<ClientSessionSubscriptionAddReplicationRequest, ConnectValidatingCallback> {
    private final @NotNull ClientSessionSubscriptionPersistence client;
    private final @NotNull ClientSessionPersistence validator;

    public ConnectValidatingCallback(final int index,
                                     final @NotNull ClientSessionSubscriptionPersistence client,
                                     final @NotNull ClientSessionPersistence validator) {
        super(index);

        this.client = client;
        this.validator = validator;
    }

    private ConnectValidatingCallback(final @NotNull ConnectValidatingCallback callback, final int index) {
        super(callback, index);

        this.client = callback.client;
        this.validator = callback.validator;
    }

    @Override
    protected void validate(final @NotNull RequestExecution<Void, ClientSessionSubscriptionAddReplicationRequest> execution) {
        final ClientSessionSubscriptionAddReplicationRequest request = (ClientSessionSubscriptionAddReplicationRequest) execution.getRequest();
        final String label = execution.getLabel();

        final ClientSession session = this.validator.getSession(request.getClientId(), true, false);

        // Settles with null when no session exists for the client id, or when the session is
        // clean-start and its connected node equals the execution label. For example, a
        // clean-start session connected on the node named by the label ends here, while one
        // connected on another node, or one that is not clean-start, is forwarded.
        if (session == null || (session.isCleanStart() && session.getConnectedNode().equals(label))) {
            this.resultFuture.set(null);
        } else {
            this.forward(execution);
        }
    }

    @Override
    protected void forward(final @NotNull RequestExecution<Void, ClientSessionSubscriptionAddReplicationRequest> execution) {
        this.client.sendRequest((ClientSessionSubscriptionAddReplicationRequest) execution.getRequest(), this);
    }

    /**
     * Each call builds a new callback for the given index that shares this one's persistences; the
     * base constructor also receives this callback.
     */
    public @NotNull ConnectValidatingCallback withIndex(final int index) {
        return new ConnectValidatingCallback(this, index);
    }

    @Override
    public @NotNull ConnectValidatingCallback createCallback(int index) {
        return this.withIndex(index);
    }
}
