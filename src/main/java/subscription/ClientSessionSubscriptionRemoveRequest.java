/*
 * Asks to remove one topic, given as a plain string rather than a Subscription, for a client,
 * under a sequence number held by AbstractSequencedRequest. The client id is its request name, and
 * no field is null-checked.
 */
package subscription;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.AbstractSequencedRequest;

public class ClientSessionSubscriptionRemoveRequest extends AbstractSequencedRequest {

    private final String clientId;
    private final String topic;

    public ClientSessionSubscriptionRemoveRequest(final long sequence,
            final String clientId,
            final String topic) {
        super(sequence);
        this.clientId = clientId;
        this.topic = topic;
    }

    @Override
    public String getRequestType() {
        return "ClientSessionSubscriptionRemoveRequest";
    }

    public String getClientId() {
        return clientId;
    }

    public String getTopic() {
        return topic;
    }

    @Override
    public @NotNull String getRequestName() {
        return clientId;
    }
}
