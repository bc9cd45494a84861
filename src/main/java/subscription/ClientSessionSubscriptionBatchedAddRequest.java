/*
 * Asks to add a set of subscriptions for one client under a sequence number, without a vector
 * clock. The client id keys the request, and the type string doubles as its request id.
 */
package subscription;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.client.Subscription;

import request.AbstractSequencedRequest;

import static com.google.common.base.Preconditions.checkNotNull;

public class ClientSessionSubscriptionBatchedAddRequest extends AbstractSequencedRequest {

    private final String clientId;
    private final ImmutableSet<Subscription> subscriptions;

    public ClientSessionSubscriptionBatchedAddRequest(final long sequence,
            final @NotNull String clientId,
            final @NotNull ImmutableSet<Subscription> subTopics) {
        // Java requires the superclass constructor to run first, so the sequence is stored before
        // the checks below can reject the arguments.
        super(sequence);


        // Guava checkNotNull throws NullPointerException with these messages if either argument is
        // null, so no request is built with a null id or set; an empty set passes.
        checkNotNull(clientId, "Client id must not be null");
        checkNotNull(subTopics, "Topics must not be null");

        this.clientId = clientId;
        this.subscriptions = subTopics;
    }

    @Override
    public String getRequestType() {
        return "ClientSessionSubscriptionBatchedAddRequest";
    }

    public String getClientId() {
        return clientId;
    }

    public ImmutableSet<Subscription> getSubscriptions() {
        return subscriptions;
    }

    @Override
    public @NotNull String getRequestName() {
        return clientId;
    }

    public @NotNull String getKey() {
        return getRequestName();
    }

    public @NotNull String getRequestId() {
        return getRequestType();
    }
}
