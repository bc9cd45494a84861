package clientqueue;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import message.Message2;

/**
 * One entry of a client queue as it is listed, exported and replicated: the queued message, the
 * id of the subscription (or sender) it came for and its retain flag.
 */
public class SubscriptionEntry {

    private final @NotNull Message2 message;
    private final @Nullable String subscriptionId;
    private final boolean retainHandling;

    public SubscriptionEntry(final @NotNull Message2 message, final @Nullable String subscriptionId, final boolean retainHandling) {
        this.message = message;
        this.subscriptionId = subscriptionId;
        this.retainHandling = retainHandling;
    }

    public @NotNull Message2 getMessage() {
        return message;
    }

    public @Nullable String getSubscriptionId() {
        return subscriptionId;
    }

    /** The same id under the name the queue uses when it stores the entry again. */
    public @Nullable String getSenderId() {
        return subscriptionId;
    }

    public boolean isRetainHandling() {
        return retainHandling;
    }

    public boolean isRetained() {
        return retainHandling;
    }
}
